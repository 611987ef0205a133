/*
 * Hosts one compose screen for three actions chosen by the "type" extra: a reply to a comment, a
 * reply to a tag, or a forward. onCreate reads the extras and builds the views, and its Handler
 * takes results from the at dialog and the face dialog and appends them to the text through
 * validStrLength, which caps the text at 200 characters. The send button picks a sender by type;
 * each sender shows dialog 0 while the request runs, then stores the returned time and the sent
 * words through app and finishes. Leaving with unsent text asks for confirmation first.
 */
package com.pelredor.neo.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dialog.AtDialog;
import com.pelredor.neo.dialog.FaceDialog;
import com.pelredor.neo.utils.At;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Tag;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyActivity extends BaseActivity implements TextWatcher {

	/**
	 * Values of the "type" extra; they choose the title, the hint and which sender the send button
	 * calls.
	 */
	public static final String TAG = "ReplyActivity";
	public static final String FOR_COMMENT = "comment";
	public static final String FOR_TAG = "tag";
	public static final String FOR_FORWARD = "forward";

	/**
	 * Ids built in onCreateDialog here; other ids such as 0, 1 and 2 are passed on to the base
	 * activity.
	 */
	private static final int DIALOG_AT = 1001;
	private static final int DIALOG_FACE = 1002;

	final int TO_TAG_COMMENT = 0;
	final int TO_CONTENT_COMMENT = 1;

	ImageView btn_addAt;
	TextView textCount;
	EditText replyWords;

	/**
	 * Compared with equals in several places, so the "type" extra must be present.
	 */
	String type;
	String tid;
	String reid;
	String originComm;
	/**
	 * Sent to the server as the "type" parameter of a comment reply.
	 */
	int commentType;
	/**
	 * Appended to the reply title and to the stored reply text; stays empty when the extra is
	 * absent.
	 */
	String target = "";

	/**
	 * Comma-separated names picked in the at dialog, passed back into AtDialog so it can show the
	 * current picks.
	 */
	String atStr = "";
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_reply);

		// The extras bundle must exist. For comment replies "words" must also be present, or the
		// length check below throws.
		Bundle b = getIntent().getExtras();
		type = b.getString("type");
		tid = b.getString("tid");
		if (b.containsKey("target")) {
			target = b.getString("target");
		}
		if (type.equals(ReplyActivity.FOR_COMMENT)) {
			reid = b.getString("reid");
			commentType = b.getInt("commentType");
			originComm = b.getString("words");
			// A 150-character comment becomes its first 100 characters plus "...", which is then
			// used as the hint.
			if (originComm.length() > 100) {
				originComm = originComm.substring(0, 100) + "...";
			}
		}
		// Runs after the extras are read, because setView uses type, originComm and target.
		setView();
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				// Result from the at dialog; the name list in obj is used only when arg1 is 1.
				case 200:
					if (msg.arg1 == 1) {
						atStr = msg.obj.toString();

						if (!atStr.equals("")) {
							btn_addAt.setImageResource(R.drawable.btn_at_hv);
							// For example, "a,b" becomes "@a,@b " before it is appended.
							String atWords = atStr.replaceAll(",", ",@");
							atWords = "@" + atWords + " ";
							validStrLength(atWords);
						} else {
							btn_addAt.setImageResource(R.drawable.btn_at);
						}
					}
					// Removing the dialog rather than dismissing it makes the next showDialog
					// build a new AtDialog with the current atStr.
					removeDialog(DIALOG_AT);
					break;
				// Result from the face dialog; obj holds the text to append.
				case 300:
					String s = msg.obj.toString();
					validStrLength(s);
					removeDialog(DIALOG_FACE);	
					break;
				}
			}
		};
	}

	private void validStrLength(String s) {
		s = replyWords.getText().toString().trim() + s;
		if (s.length() > 200) {
			Utils.getInstance().makeToast(R.string.feedback_words_exceeds_for_face);
		} else {
			replyWords.setText(s);
			// Puts the cursor at the end so typing continues after the inserted text.
			replyWords.setSelection(s.length());
		}
	}

	private void setView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView title = ((TextView) findViewById(R.id.bar_title));
		if (type.equals(ReplyActivity.FOR_FORWARD)) {
			title.setText(getString(R.string.page_title_forward));
		} else {
			title.setText(getString(R.string.page_title_reply) + target);
		}
		textCount = (TextView) findViewById(R.id.numCount);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.bar_title_sub).setVisibility(View.GONE);
		Button rightBtn = ((Button) findViewById(R.id.btn_right_text));
		rightBtn.setText(getString(R.string.btn_send));
		rightBtn.setOnClickListener(this);

		replyWords = (EditText) findViewById(R.id.replyWords);
		if (type.equals(ReplyActivity.FOR_FORWARD)) {
			replyWords.setHint(R.string.info_words_for_forward);
		} else
			if (type.equals(ReplyActivity.FOR_COMMENT)) {
			replyWords.setHint(originComm);
		}
		replyWords.addTextChangedListener(this);

		btn_addAt = (ImageView) findViewById(R.id.btn_at);
		btn_addAt.setOnClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_at:
			showDialog(DIALOG_AT);
			break;
		case R.id.btn_face:
			showDialog(DIALOG_FACE);
			break;
		case R.id.btn_back:
			checkBeforeFinish();
			break;
		case R.id.btn_right_text:
			// A type matching none of the three constants sends nothing.
			if (type.equals(ReplyActivity.FOR_FORWARD)) {
				sendForward();
			} else if (type.equals(ReplyActivity.FOR_TAG)) {
				sendReplyForTag();
			} else if (type.equals(ReplyActivity.FOR_COMMENT)) {
				sendReplyForComment();
			}
			break;
		}
	}

	/**
	 * Returns true and shows message dialog 1 when the trimmed text is empty; strId has to be set
	 * before showDialog so that dialog shows the right message.
	 */
	private boolean isWordsEmpty() {
		boolean yes = false;

		if (replyWords.getText().toString().trim().equals("")) {
			strId = R.string.feedback_no_words;
			showDialog(1);
			yes = true;
		}
		return yes;
	}

	/**
	 * Posts to comment/comment with tid, commentType, reid and the trimmed words, plus an "at"
	 * list made from dialog picks and inline mentions.
	 */
	private void sendReplyForComment() {
		if (!isWordsEmpty()) {
			final String words = replyWords.getText().toString().trim();
			RequestParams p = new RequestParams();
			p.put("tid", tid);
			p.put("type", commentType + "");
			p.put("reid", reid);
			p.put("words", words);
			// Users mentioned inline in the text are merged after the ones picked in the at
			// dialog. atAll keeps the merged list for this request.
			String atInWords = At.getAtUsers(replyWords.getText().toString().trim());
			String atAll = atStr;
			if (atInWords != "") {
				if (atStr != "")
					atInWords = atStr + "," + atInWords;
				atAll = atInWords;
			}
			if (!atAll.equals(""))
				p.put("at", atAll);
			MLog.v(TAG, "tid=" + tid + " reid=" + reid + " commentType=" + commentType);
			// Progress dialog; both callbacks remove it.
			showDialog(0);
			Web.executePost(Web.getBaseUrl() + "comment/comment", p, new Web.CallBack() {

				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					Utils.getInstance().makeToast(R.string.feedback_reply_success);
					try {
						// If either key is missing, both values fall back to "0" and "", even when
						// "time" was already stored.
						app.setSpString(R.string.key_last_comment_time, json.getString("time"));
						app.setSpString(R.string.key_transfer_last_cmsid, json.getString("cmsid"));
					} catch (JSONException e) {
						app.setSpString(R.string.key_last_comment_time, "0");
						app.setSpString(R.string.key_transfer_last_cmsid, "");
						e.printStackTrace();
					}

					String prefix = getString(R.string.attach_answer);
					// Takes the first two characters of the attach_answer string, then target,
					// then its third character, then the reply text. The string needs at least
					// three characters or substring throws.
					String backwords = prefix.substring(0,2)+ target + prefix.substring(2,3) + replyWords.getText().toString().trim();
					updateCommList(backwords);
					removeDialog(0);
					finish();
				}

				@Override
				public void onFail(String reason) {
					// Only the progress dialog goes; the activity and its text stay, so the user
					// can send again.
					removeDialog(0);
				}
			});
		}
	}

	/**
	 * An empty text is allowed here and is replaced by a default phrase, so isWordsEmpty is not
	 * called. Only the at-dialog names are sent, with no parsing of inline mentions.
	 */
	private void sendForward() {
		String words = replyWords.getText().toString().trim();
		if (words.equals("")) {
			words = getString(R.string.info_forward_default);
		}
		RequestParams p = new RequestParams();
		p.put("tid", tid);
		p.put("words", words);
		if (!atStr.equals(""))
			p.put("at", atStr);
		MLog.v(TAG, "tid=" + tid + " words=" + words);
		// A final copy so the callback can store the words that were actually sent.
		final String backwords = words;
		showDialog(0);
		Tag.forwardTag(p, new Tag.ForwardCallBack() {

			@Override
			public void callBack(JSONObject json) {
				MLog.v(TAG, "forward success!");
				removeDialog(0);
				Utils.getInstance().makeToast(R.string.feedback_forward_success);
				try {
					app.setSpString(R.string.key_last_comment_time, json.getString("time"));
				} catch (JSONException e) {
					app.setSpString(R.string.key_last_comment_time, "0");
					e.printStackTrace();
				}
				// Sets the new-comment flag and content directly instead of calling
				// updateCommList.
				app.setSpBoolean(R.string.key_has_new_comment, true);
				app.setSpString(R.string.key_last_comment_content, backwords);
				finish();
			}

			@Override
			public void callBackOnFail() {
				MLog.v(TAG, "forward fail!");
				removeDialog(0);
			}
		});
	}

	/**
	 * Same steps as sendReplyForComment, but posts only tid, words and "at" to comment/tag.
	 */
	private void sendReplyForTag() {
		if (!isWordsEmpty()) {
			RequestParams p = new RequestParams();
			p.put("tid", tid);
			p.put("words", replyWords.getText().toString().trim());
			String atInWords = At.getAtUsers(replyWords.getText().toString().trim());
			String atAll = atStr;
			if (atInWords != "") {
				if (atStr != "")
					atInWords = atStr + "," + atInWords;
				atAll = atInWords;
			}
			if (!atAll.equals(""))
				p.put("at", atAll);
			showDialog(0);
			Web.executePost(Web.getBaseUrl() + "comment/tag", p, new Web.CallBack() {

				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					removeDialog(0);
					Utils.getInstance().makeToast(R.string.feedback_reply_success);
					MLog.e("", "json=" + json);
					try {
						app.setSpString(R.string.key_last_comment_time, json.getString("time"));
						app.setSpString(R.string.key_transfer_last_cmsid, json.getString("cmsid"));
					} catch (JSONException e) {
						app.setSpString(R.string.key_last_comment_time, "0");
						app.setSpString(R.string.key_transfer_last_cmsid, "");
						e.printStackTrace();
					}
					// The field still holds the sent text because finish runs only afterwards.
					updateCommList(replyWords.getText().toString().trim());
					finish();
				}

				@Override
				public void onFail(String reason) {
					removeDialog(0);
				}
			});
		}
	}

	/**
	 * Shows the success toast and records that a new comment exists along with its text.
	 */
	private void updateCommList(String words) {
		Utils.getInstance().makeToast(R.string.feedback_reply_success);
		app.setSpBoolean(R.string.key_has_new_comment, true);
		app.setSpString(R.string.key_last_comment_content, words);
	}

	/**
	 * Takes over only the back key, so a non-empty draft goes through the quit confirmation. Other
	 * keys return false without being handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean yes = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			yes = true;
			checkBeforeFinish();
		}
		return yes;
	}

	/**
	 * Finishes at once when the trimmed text is empty; otherwise asks first.
	 */
	private void checkBeforeFinish() {
		if (!replyWords.getText().toString().trim().equals("")) {
			setQuitDialog();
		} else {
			finish();
		}
	}

	/**
	 * Sets the message and OK action that dialog 2 reads, then shows it.
	 */
	private void setQuitDialog() {
		strId = R.string.feedback_confirm_to_quit_reply;
		oklistener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				dismissDialog(2);
			}
		};
		showDialog(2);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Counts the untrimmed length, so the counter can exceed the trimmed length that
	 * validStrLength checks against 200.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		textCount.setText(replyWords.getText().toString().length() + "/200");
	}

	/**
	 * Builds the at dialog with the current picks and the face dialog. Both get the Handler, which
	 * receives their results as messages 200 and 300.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_AT:
			dialog = new AtDialog(ReplyActivity.this, handler, atStr);
			break;
		case DIALOG_FACE:
			dialog = new FaceDialog(ReplyActivity.this, handler);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

}
