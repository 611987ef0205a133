/*
 * Composes a tag post or a comment (tag text, optional content, up to five images, @mentions, a
 * privacy flag and an optional HTML style) and sends it to the server. Clicks, dialogs and the
 * keyboard listener all report back through one Handler, whose message codes change the shared
 * slot arrays, `atStr` and the image panel. Images live on external storage per slot: the original
 * is written when added, and on submit `AsyncBm` makes a resized, rotated copy. `uploadSingleImg`
 * then posts that copy and chains to the next filled slot until all are sent, and finally
 * `sendTagInfo` posts the text with the joined server image names. While the content is typed, a
 * draft is kept in preferences, and it can be recovered the next time the screen opens.
 */
package com.pelredor.neo.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dialog.AtDialog;
import com.pelredor.neo.dialog.ConfirmDialog;
import com.pelredor.neo.dialog.FaceDialog;
import com.pelredor.neo.dialog.ImageAddDialog;
import com.pelredor.neo.dialog.ImageEditDialog;
import com.pelredor.neo.utils.At;
import com.pelredor.neo.utils.Geo;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.KeyLinearLayout;
import com.pelredor.neo.view.MyImageView;
import com.pelredor.neo.view.OnKeyStatusListener;
import com.pelredor.neo.view.SlidingLayoutRight;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachActivity extends BaseActivity implements TextWatcher {
	private static final String TAG = AttachActivity.class.getName();

	/**
	 * Original image per slot under pelredor/pelredor_upload; index i matches imgvs[i]. Restore,
	 * the edit dialog and AsyncBm all read the original back from this path.
	 */
	private static final String[] originFiles = { "origin_01.jpg",
			"origin_02.jpg", "origin_03.jpg", "origin_04.jpg", "origin_05.jpg" };
	/**
	 * Per-slot copies that AsyncBm writes at upload size with the rotation applied; these are the
	 * files actually posted.
	 */
	private static final String[] upFiles = { "upload_01.jpg", "upload_02.jpg",
			"upload_03.jpg", "upload_04.jpg", "upload_05.jpg" };
	/**
	 * Selectors for alterBtnState, which picks the normal or highlighted icon for the image or
	 * mention button.
	 */
	private static final int BTN_ADD_IMG = 0;
	private static final int BTN_ADD_AT = 1;
	/**
	 * Parallel per-slot arrays with indices 0..4. imgAngles holds the rotation in whole degrees,
	 * hasImg marks a filled slot, and isSmallImg is set when both sides of the source bitmap are
	 * at most 640.
	 */
	private MyImageView[] imgvs = new MyImageView[5];
	private int[] imgAngles = new int[5];
	private boolean[] hasImg = new boolean[5];
	private boolean[] isSmallImg = new boolean[5];
	private EditText inputTag, inputReason;
	private TextView txtCount;
	private ImageView btn_add_img, btn_add_at, btn_magic;
	/**
	 * isComment sends to comment/content with cid instead of tag/add; isEdit sends the send button
	 * to submitEditedTag.
	 */
	private boolean isComment, isEdit;
	private String cid, tid;
	/**
	 * Set for ACTION_SEND intents; a successful add then only toasts and finishes instead of
	 * opening DiscoverActivity.
	 */
	boolean isFromOutSideShare;
	// Params need for passing
	private String serverFiles = "", atStr = "";
	private boolean isPrivate;
	// switch image layout
	boolean isImgOpen;
	private View layout_img;
	/**
	 * currentImg is the slot that dialogs and activity results act on. During the n-th upload of a
	 * submit (1-based), totalUpload equals n-1, and uploadIndicator is the slot being processed.
	 */
	private int currentImg = 0, totalUpload = 0, uploadIndicator = 0;
	/**
	 * Cleared when a submit starts and set again on success, failure or OOM, so repeated taps do
	 * not start a second upload chain.
	 */
	private boolean canClick = true;
	/**
	 * DIALOG_ADD_IMG and DIALOG_IMGEDIT also serve as request codes, for the camera and the
	 * gallery pick respectively.
	 */
	private static final int DIALOG_ADD_IMG = 1001;
	private static final int DIALOG_IMGEDIT = 1002;
	private static final int DIALOG_AT = 1003;
	private static final int DIALOG_FACE = 1004;
	private static final int DIALOG_RECOVER = 1005;
	private static final int DIALOG_CHECK = 1006;
	private static final int TIMER = 1005;
	private OnKeyStatusListener keylistener;
	private Handler handler;
	/**
	 * Filter button ids in order, so position f is filter id f in setFilter.
	 */
	private static final int[] filtersid = {
			R.id.btn_filter00, R.id.btn_filter01, R.id.btn_filter02,
			R.id.btn_filter03, R.id.btn_filter04, R.id.btn_filter05,
			R.id.btn_filter06, R.id.btn_filter07, R.id.btn_filter08,
			R.id.btn_filter09, R.id.btn_filter10, R.id.btn_filter11 };
	private WebView wv;
	/**
	 * -1 means no style: the content is sent as plain trimmed text.
	 */
	private int mfilter = -1;
	/**
	 * Indexed by filter id 0..5 together with txtColors; id 2, for example, gives background
	 * #eff028 with text #997f1e.
	 */
	final String[] bgColors = { "#d15656", "#b57d9c", "#eff028", "#009b77",
			"#375B75", "#FDFAF5" };
	final String[] txtColors = { "#f5b3b4", "#f0ece7", "#997f1e", "#fff9f7",
			"#049DD6", "#818179" };
	/**
	 * Drop-cap template. setFilter replaces bgcolor, textcolor, first (the first character) and
	 * others (the rest) in that order.
	 */
	final String firstLargeCode = "<span style='display:block;background:bgcolor;display:block;padding:0;margin:0'>"
			+ "<span style='color:textcolor;line-height:16px;text-align:left;font-size:14px;padding:30px 5px;margin:0;word-wrap:break-word;word-break:break-all;display:block'>"
			+ "<span style='float:left;color:textcolor;text-align:center;line-height:30px;width:30px;font-size:28px;font-weight:bold;padding:1px;display:block'>first</span>others"
			+ "</span>" + "</span>";

	/**
	 * A daemon timer whose task posts TIMER to the handler, so navigation after a successful add
	 * runs on the UI thread; onDestroy cancels it.
	 */
	final Timer timer = new Timer(true);
	final TimerTask task = new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(TIMER);
		}
	};

	public AttachActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_attach);
		// Stores the location string in preferences; sendTagInfo adds it as latlng only when it is
		// non-empty.
		Geo.getInstance().update(new Geo.CallBack() {
			@Override
			public void setData(String latLng) {
				app.setSpString(R.string.key_user_latlng, latLng);
			}
		});

		// Single dispatcher for UI events. Codes 1 and 2 come from the keyboard listener; 100, 101
		// and 102 clear, replace or rotate the current slot; 200 updates mentions; 300 inserts a
		// face string; 1000 adds an image; TIMER navigates away after an add.
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					switch (msg.what) {
					case 1:
						if (isImgOpen) {
							layout_img.setVisibility(View.GONE);
						}
						break;
					case 2:
						if (isImgOpen) {
							layout_img.setVisibility(View.VISIBLE);
						}
						break;
					case 100:
						clearImg();
						alterBtnState(BTN_ADD_IMG);
						// removeDialog drops the cached dialog, so the next showDialog builds a
						// fresh one for whichever slot is current then.
						removeDialog(DIALOG_IMGEDIT);
						break;
					case 101:
						showDialog(DIALOG_ADD_IMG);
						removeDialog(DIALOG_IMGEDIT);
						break;
					case 102:
						// The angle is truncated to int for saving and for AsyncBm, while the view
						// is rotated by the exact float.
						imgAngles[currentImg] = (int) b.getFloat("angle");
						imgvs[currentImg].setRotate(b.getFloat("angle"));
						alterBtnState(BTN_ADD_IMG);
						removeDialog(DIALOG_IMGEDIT);
						break;
					case 200:
						// arg1 of 1 carries a new mention string in obj; any other value keeps
						// atStr but still refreshes the icon.
						if (msg.arg1 == 1) {
							atStr = msg.obj.toString();
						}
						alterBtnState(BTN_ADD_AT);
						removeDialog(DIALOG_AT);
						break;
					case 300:
						String s = msg.obj.toString();
						// The face text is appended after the trimmed content; if the result would
						// pass the 10000 limit shown by the counter, nothing is inserted.
						s = inputReason.getText().toString().trim() + s;
						if (s.length() > 10000) {
							Utils.getInstance().makeToast(
									R.string.feedback_words_exceeds_for_face);
						} else {
							inputReason.setText(s);
							inputReason.setSelection(s.length());
						}
						removeDialog(DIALOG_FACE);
						break;
					case 1000:
						// arg1 equal to DIALOG_ADD_IMG picks the camera; any other value picks the
						// gallery.
						boolean isCam = (msg.arg1 == DIALOG_ADD_IMG);
						if (this != null) {
							removeDialog(DIALOG_ADD_IMG);
						}
						addImage(isCam);
						break;
					case TIMER:
						// Opens DiscoverActivity with type 2, isFromNewPelredor and the tid
						// returned by tag/add, then finishes this screen.
						inputTag.setText("");
						Intent intent = new Intent(AttachActivity.this,
								DiscoverActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type", 2);
						bundle.putBoolean("isFromNewPelredor", true);
						bundle.putString("tid", tid);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
		setView();
		analyseData(getIntent());
		// The flag is written before the tutorial is shown, so it appears at most once per
		// install.
		if (!app.getSpBoolean(R.string.key_read_help_posttag)) {
			app.setSpBoolean(R.string.key_read_help_posttag, true);
			bmid = R.drawable.tutorial_posttag;
			showDialog(4);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so a pending navigation task cannot fire after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	private void alterBtnState(int id) {
		if (id == BTN_ADD_AT) {
			if (atStr.equals("")) {
				btn_add_at.setImageResource(R.drawable.btn_at);
			} else {
				btn_add_at.setImageResource(R.drawable.btn_at_hv);
			}
		} else if (id == BTN_ADD_IMG) {
			if (getTotalUploadImg() == 0) {
				btn_add_img.setImageResource(R.drawable.btn_add_img);
			} else {
				btn_add_img.setImageResource(R.drawable.btn_add_img_hv);
			}
		}
	}

	/**
	 * Resets only the current slot and leaves its file on disk. hasImg becoming false is what
	 * excludes the slot from counting and uploads.
	 */
	private void clearImg() {
		imgAngles[currentImg] = 0;
		hasImg[currentImg] = false;
		isSmallImg[currentImg] = false;
		imgvs[currentImg].setImageResource(R.drawable.btn_select_img);
		totalUpload = 0; // it's important to clear these two while deleting
		uploadIndicator = 0;
	}

	/**
	 * Resets every thumbnail and both counters after a finished upload chain; hasImg and imgAngles
	 * keep their values.
	 */
	private void clearAllImgs() {
		for (int i = 0; i < 5; i++) {
			imgvs[i].setImageResource(R.drawable.btn_select_img);
		}
		totalUpload = 0;
		uploadIndicator = 0;
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);

		layout_img.setVisibility(b.getInt("layout_state"));
		currentImg = b.getInt("currentImg");
		imgAngles = b.getIntArray("imgAngles");
		hasImg = b.getBooleanArray("hasImg");
		isSmallImg = b.getBooleanArray("isSmallImg");
		mfilter = b.getInt("mfilter");

		int len = hasImg.length;
		for (int i = 0; i < len; i++) {
			if (hasImg[i]) {
				String originPath = Environment.getExternalStorageDirectory()
						+ "/pelredor/pelredor_upload/" + originFiles[i];
				Bitmap tempPic = BitmapFactory.decodeFile(originPath);
				setDisplayImg(tempPic, i, false);
			}
		}

		atStr = b.getString("atStr");
		alterBtnState(BTN_ADD_IMG);
		alterBtnState(BTN_ADD_AT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("layout_state", layout_img.getVisibility());
		outState.putInt("currentImg", currentImg);
		outState.putIntArray("imgAngles", imgAngles);

		outState.putBooleanArray("hasImg", hasImg);
		outState.putBooleanArray("isSmallImg", isSmallImg);

		outState.putString("atStr", atStr);
		outState.putInt("mfilter", mfilter);
	}

	/**
	 * Offers draft recovery first, then configures the screen from the intent extras. Branches are
	 * checked in order: forContent, forWebPage, fromReadHelper, isEdit, a null action (tag
	 * prefill), then ACTION_SEND.
	 */
	private void analyseData(Intent intent) {
		if (!app.getSpString(R.string.key_my_last_pelredor).equals("")) {
			showDialog(DIALOG_RECOVER);
		}

		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("forContent")) {
				cid = intent.getExtras().getString("cid");
				isComment = true;
				TextView title = (TextView) findViewById(R.id.bar_title);
				title.setText(getString(R.string.page_title_add_comment));
			} else if (intent.getExtras().containsKey("forWebPage")) {
				inputReason.setText(intent.getExtras().getString("reason")
						+ " " + intent.getExtras().getString("url"));
			} else if (intent.getExtras().containsKey("fromReadHelper")) {
				inputTag.setText(intent.getExtras().getString("tag"));
				inputReason.setText(intent.getExtras().getString("reason"));
				if (intent.getExtras().containsKey("cid")) {
					cid = intent.getExtras().getString("cid");
					isComment = true;
				}
			} else if (intent.getExtras().containsKey("isEdit")) {
				isEdit = true;
				getEditData(intent);
			} else if (intent.getAction() == null) {
				Bundle b = getIntent().getExtras();
				if (b.containsKey("tag")) {
					inputTag.setText(b.getString("tag"));
				}
			} else if (intent != null
					&& intent.getAction().equals(Intent.ACTION_SEND)) {
				isFromOutSideShare = true;
				// A failed auto-login finishes the activity; a successful one needs no action
				// here.
				Utils.getInstance().autoLogin(new Utils.AfterLogin() {
					@Override
					public void loginCallBack(JSONObject json) {

					}

					@Override
					public void loginFailCallBack() {
						finish();
					}
				});

				// For a shared image, the stream is loaded into slot 0, and the bitmap is taken
				// back from the view's drawable. It is saved as the slot's origin file at quality
				// 60, shown as a thumbnail, and the image panel is opened.
				if (intent.getType().equals("image/jpeg")
						|| intent.getType().equals("image/*")) {
					Bundle extras = intent.getExtras();
					if (extras.containsKey(Intent.EXTRA_STREAM)) {
						currentImg = 0;
						Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
						imgvs[currentImg].setImageURI(uri);
						Bitmap tempPic = ((BitmapDrawable) imgvs[currentImg]
								.getDrawable()).getBitmap();

						String dir = Environment.getExternalStorageDirectory()
								+ "/pelredor/pelredor_upload";
						Img.bitmapToFile(dir, originFiles[currentImg], tempPic,
								60);
						setDisplayImg(tempPic, currentImg, true);
						openImgOper();
						// Shared text sent along with the image becomes the content.
						String text = (String) extras
								.getCharSequence(Intent.EXTRA_TEXT);
						if (text != null) {
							inputReason.setText(text);
						}
					}
				} else if (intent.getType().equals("text/plain")) {
					String text = (String) intent.getExtras()
							.getCharSequence(Intent.EXTRA_TEXT);
					inputReason.setText(text);
				}
			}
		}
	}

	/**
	 * Prefills from the edit extras. The mention and image buttons are hidden because tag/edit
	 * sends neither field.
	 */
	private void getEditData(Intent intent) {
		Bundle b = intent.getExtras();
		inputTag.setText(b.getString("tag"));
		tid = b.getString("tid");
		inputReason.setText(b.getString("reason"));
		isPrivate = b.getBoolean("isPrivate");
		((ImageView) findViewById(R.id.btn_privacy))
				.setImageResource(isPrivate ? R.drawable.btn_lock
						: R.drawable.btn_unlock);
		btn_add_at.setVisibility(View.GONE);
		btn_add_img.setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.page_title_edit_tag));
	}

	/**
	 * Wires every clickable view to this activity's onClick, attaches the keyboard listener, binds
	 * the five image slots and sets up the WebView used for the style preview.
	 */
	private void setView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.page_title_attach));
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		Button rightBtn = (Button) findViewById(R.id.btn_right_text);
		rightBtn.setText(getString(R.string.btn_send));
		rightBtn.setOnClickListener(this);

		inputTag = (EditText) findViewById(R.id.inputTag);
		inputReason = (EditText) findViewById(R.id.inputReason);
		inputReason.addTextChangedListener(this);

		findViewById(R.id.btn_privacy).setOnClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(this);
		btn_add_at = (ImageView) findViewById(R.id.btn_at);
		btn_add_at.setOnClickListener(this);
		btn_add_img = (ImageView) findViewById(R.id.btn_add_img);
		btn_add_img.setOnClickListener(this);
		btn_magic = (ImageView) findViewById(R.id.btn_magic);
		btn_magic.setOnClickListener(this);
		txtCount = (TextView) findViewById(R.id.numCount);

		layout_img = findViewById(R.id.layout_img);
		if (keylistener == null) {
			keylistener = new OnKeyStatusListener() {
				@Override
				public void OnKeyStatus(int state) {
					Message msg = new Message();
					// States other than show or hide send a message with what 0, which the handler
					// ignores.
					if (state == KEYBOARD_STATE_SHOW) {
						msg.what = 1;
					} else if (state == KEYBOARD_STATE_HIDE) {
						msg.what = 2;
					}
					handler.sendMessage(msg);
				}
			};
		}
		((KeyLinearLayout) findViewById(R.id.layout_keyliner))
				.setOnKeyStatusListener(keylistener);

		int[] imgid = { R.id.img0, R.id.img1, R.id.img2, R.id.img3, R.id.img4 };
		for (int i = 0; i < imgid.length; i++) {
			imgvs[i] = (MyImageView) findViewById(imgid[i]);
			imgvs[i].setOnClickListener(this);
		}

		findViewById(R.id.btn_filter_ok).setOnClickListener(this);
		findViewById(R.id.btn_filter_cancel).setOnClickListener(this);
		int flen = filtersid.length;
		for (int f = 0; f < flen; f++) {
			findViewById(filtersid[f]).setOnClickListener(this);
		}
		wv = (WebView) findViewById(R.id.wv);
		wv.setBackgroundColor(getResources().getColor(R.color.bg_webview_filter));
		WebSettings webSettings = wv.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
	}

	/**
	 * Only the trimmed tag is required; the content, images and mentions are optional.
	 */
	private boolean isReady() {
		boolean ready = false;
		if (inputTag.getText().toString().trim().equals("")) {
			Utils.getInstance().makeToast(R.string.feedback_no_tag);
		} else {
			ready = true;
		}
		return ready;
	}

	/**
	 * Builds the request. cont comes from setFilter, so it is styled HTML when a filter is chosen
	 * and plain trimmed text otherwise. Mentions found in the tag and content text are merged into
	 * atStr with those picked in the dialog. The request goes to comment/content (with cid) or
	 * tag/add.
	 */
	private void sendTagInfo() {
		RequestParams p = new RequestParams();
		p.put("tag", inputTag.getText().toString().trim());
		if (isPrivate) {
			p.put("private", "true");
		} else {
			p.put("private", "false");
		}
		if (!inputReason.getText().toString().trim().equals("")) {
			p.put("cont", setFilter(mfilter));
		}
		if (!serverFiles.equals("")) {
			p.put("image", serverFiles);
		}
		if (!app.getSpString(R.string.key_user_latlng).equals("")) {
			p.put("latlng", app.getSpString(R.string.key_user_latlng));
		}
		addAt(inputTag.getText().toString().trim());
		addAt(inputReason.getText().toString());
		if (!atStr.equals("")) {
			p.put("at", atStr);
		}
		if (!isComment) {
			showDialog(0);
			Web.executePost(Web.getBaseUrl() + "tag/add", p,
					new Web.CallBack() {
						@Override
						public void setData(JSONObject json,
								AsyncHttpClient client) {
							// The saved draft is cleared only after the server accepts the post.
							app.setSpString(R.string.key_my_last_pelredor, "");
							Utils.getInstance().updateTotalTagsSum(1);
							canClick = true;
							if (isFromOutSideShare) {
								Utils.getInstance().makeToast(
										R.string.feedback_succeed_share_to_pelredor);
								removeDialog(0);
								finish();
							} else {
								try {
									tid = json.getString("tid");
									// The TIMER task is scheduled 10 ms later only when isLeave is
									// false; a tid missing from the reply finishes the screen
									// instead.
									if (!isLeave)
										timer.schedule(task, 10);
								} catch (JSONException e) {
									e.printStackTrace();
									finish();
								}
								removeDialog(0);
							}
						}

						@Override
						public void onFail(String arg1) {
							removeDialog(0);
							canClick = true;
						}
					});
		} else {
			p.put("cid", cid);
			showDialog(0);
			Web.executePost(Web.getBaseUrl() + "comment/content", p,
					new Web.CallBack() {
						@Override
						public void setData(JSONObject json,
								AsyncHttpClient client) {
							app.setSpString(R.string.key_my_last_pelredor, "");
							Utils.getInstance().updateTotalTagsSum(1);
							canClick = true;
							app.setSpBoolean(R.string.key_has_new_sent, true);
							app.setSpBoolean(R.string.key_has_new_comment, true);
							app.setSpBoolean(R.string.key_has_new_cloud_my, true);
							Utils.getInstance().makeToast(
									R.string.feedback_succeed_add_comment);
							removeDialog(0);
							finish();
						}

						@Override
						public void onFail(String arg1) {
							removeDialog(0);
							canClick = true;
						}
					});
		}
	}

	/**
	 * Merges mentions without duplicates. Example: with atStr "ann,bob" and mentions "bob,cy",
	 * ",ann,bob," already contains ",bob,", so only cy is appended, giving "ann,bob,cy".
	 */
	private void addAt(String s) {
		String atUsers = At.getAtUsers(s);
		if (!atUsers.equals("-1") && !atUsers.equals("")) {
			String[] users = atUsers.split(",");
			int len = users.length;
			for (int i = 0; i < len; i++) {
				// Names are skipped when they already occur as a whole entry in atStr. Each name
				// is matched against the comma-separated entries. "-1" from
				// At.getAtUsers means there are no mentions.
				if (!("," + atStr + ",").contains("," + users[i] + ",")) {
					if (atStr.equals("")) {
						atStr = users[i];
					} else {
						atStr = atStr + "," + users[i];
					}
				}
			}
		}
	}

	/**
	 * Counts filled slots; hasImg {true,false,true,false,false} gives 2.
	 */
	private int getTotalUploadImg() {
		int t = 0;
		for (int i = 0, len = hasImg.length; i < len; i++) {
			if (hasImg[i]) {
				t++;
			}
		}
		return t;
	}

	/**
	 * Moves uploadIndicator to the first filled slot at or after its current value. Example: with
	 * slots 0 and 2 filled, after the first upload the indicator is 1, and this moves it to 2.
	 */
	private void setUploadIndicator() {
		if (getTotalUploadImg() != 0) {
			for (int i = uploadIndicator, len = hasImg.length; i < len; i++) {
				if (hasImg[i]) {
					uploadIndicator = i;
					break;
				}
			}
		}
	}

	/**
	 * With no images the post is sent at once. Otherwise serverFiles is reset and AsyncBm starts
	 * at the first filled slot. Each upload success then starts the next slot, and the last one
	 * calls sendTagInfo.
	 */
	private void submitNewTag() {
		if (canClick && isReady()) {
			canClick = false; // Prevent multi click
			totalUpload = 0;
			uploadIndicator = 0;
			if (getTotalUploadImg() == 0) {
				sendTagInfo();
			} else {
				serverFiles = "";
				if (getTotalUploadImg() > 0) {
					setUploadIndicator();
					new AsyncBm().execute(new Integer[] { uploadIndicator });
				}
			}
		}
	}

	/**
	 * Posts the prepared file as a multipart image with type 2. On success the returned name is
	 * appended to serverFiles, and the chain either continues or ends with sendTagInfo.
	 */
	private void uploadSingleImg(int id, final File f) {
		if (f != null) {
			RequestParams r = new RequestParams();
			try {
				InputStream is = new FileInputStream(f);
				r.put("image", is, f.getName(), "image/jpeg");
				r.put("type", "2");
				Web.uploadImg(Web.getBaseUrl() + "img/upload", r, "tag",
						new Web.CallBack() {
							@Override
							public void setData(JSONObject json,
									AsyncHttpClient client) {
								canClick = true;
								String insertStr;
								try {
									insertStr = json.getString("img");
									if (serverFiles.equals("")) {
										serverFiles = insertStr;
									} else {
										serverFiles = serverFiles + ","
												+ insertStr;
									}
									// More uploads remain while totalUpload is below count minus
									// one. With three images: 0<2 continue, 1<2 continue, 2<2 send
									// the post.
									if (totalUpload < getTotalUploadImg() - 1) {
										totalUpload++;
										uploadIndicator++;

										setUploadIndicator();
										new AsyncBm()
												.execute(new Integer[] { uploadIndicator });
									} else {
										clearAllImgs();
										Utils.getInstance().makeToast(
												R.string.feedback_finish_upload_img);
										removeDialog(3);
										sendTagInfo();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									displayUploadImgFail();
								}
							}

							@Override
							public void onFail(String arg1) {
								displayUploadImgFail();
							}
						});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				displayUploadImgFail();
			}
		} else {
			displayUploadImgFail();
		}
	}

	/**
	 * Puts the 1-based number of the failing image after the first character of the localized
	 * message; with totalUpload 1 the number inserted is 2.
	 */
	private void displayUploadImgFail() {
		canClick = true;
		String s = app.getString(R.string.web_error_upload_img_fail);
		s = s.substring(0, 1) + (totalUpload + 1) + s.substring(1);
		Utils.getInstance().makeToast(s);
		removeDialog(3);
	}

	/**
	 * The camera writes straight to the current slot's origin file through EXTRA_OUTPUT, so the
	 * result needs no copy. The gallery returns a picture that onActivityResult saves into the
	 * slot.
	 */
	private void addImage(boolean isCam) {
		if (isCam) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					File dir = new File(Environment
							.getExternalStorageDirectory()
							+ "/pelredor/pelredor_upload");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(dir, originFiles[currentImg]);
					Uri u = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, DIALOG_ADD_IMG);
				} catch (ActivityNotFoundException e) {
					Utils.getInstance().makeToast(R.string.feedback_no_sdcard);
				}
			} else {
				Utils.getInstance().makeToast(R.string.feedback_no_sdcard);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, DIALOG_IMGEDIT);
		}
	}

	/**
	 * Closing the keyboard on open leads to a hide message (what 2), which keeps the panel visible
	 * while isImgOpen is true.
	 */
	private void openImgOper() {
		if (isImgOpen) {
			layout_img.setVisibility(View.GONE);
		} else {
			layout_img.setVisibility(View.VISIBLE);
			closeKeyboard();
		}
		isImgOpen = !isImgOpen;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_filter_ok:
			btn_magic.setImageResource(R.drawable.btn_magic_hv);
			switchLayer();
			break;

		case R.id.btn_filter_cancel:
			btn_magic.setImageResource(R.drawable.btn_magic);
			mfilter = -1;
			switchLayer();
			break;
		case R.id.btn_filter00:
			setFilter(0);
			break;
		case R.id.btn_filter01:
			setFilter(1);
			break;
		case R.id.btn_filter02:
			setFilter(2);
			break;
		case R.id.btn_filter03:
			setFilter(3);
			break;
		case R.id.btn_filter04:
			setFilter(4);
			break;
		case R.id.btn_filter05:
			setFilter(5);
			break;
		case R.id.btn_filter06:
			setFilter(6);
			break;
		case R.id.btn_filter07:
			setFilter(7);
			break;
		case R.id.btn_filter08:
			setFilter(8);
			break;
		case R.id.btn_filter09:
			setFilter(9);
			break;
		case R.id.btn_filter10:
			setFilter(10);
			break;
		case R.id.btn_filter11:
			setFilter(11);
			break;
		case R.id.btn_back:
			checkBeforeFinish();
			break;
		case R.id.btn_right_text:
			if (!isEdit) {
				submitNewTag();
			} else {
				submitEditedTag();
			}
			break;
		case R.id.btn_privacy:
			isPrivate = !isPrivate;
			if (isPrivate) {
				Utils.getInstance().makeToast(R.string.info_make_private);
			} else {
				Utils.getInstance().makeToast(R.string.info_make_public);
			}
			((ImageView) v)
					.setImageResource(isPrivate ? R.drawable.btn_lock
							: R.drawable.btn_unlock);
			break;
		case R.id.btn_face:
			showDialog(DIALOG_FACE);
			break;
		case R.id.btn_at:
			showDialog(DIALOG_AT);
			break;
		case R.id.btn_add_img:
			openImgOper();
			break;
		case R.id.btn_magic:
			if (inputReason.getText().toString().trim().equals("")) {
				Utils.getInstance().makeToast(
						R.string.feedback_no_content_for_pelredor_yet);
			} else {
				// Opening the style panel with no filter chosen starts at filter 0.
				if (mfilter == -1) {
					mfilter = 0;
				}
				switchLayer();
			}
			break;
		default:
			browseImg(v.getId());
			break;
		}
		super.onClick(v);
	}

	/**
	 * Edits send tid, tag, private and content (note the key is content, not cont) to tag/edit;
	 * images and mentions are not part of an edit.
	 */
	private void submitEditedTag() {
		if (isReady()) {
			RequestParams p = new RequestParams();
			p.put("tid", tid);
			p.put("tag", inputTag.getText().toString().trim());
			if (isPrivate) {
				p.put("private", "true");
			} else {
				p.put("private", "false");
			}
			if (!inputReason.getText().toString().trim().equals("")) {
				p.put("content", setFilter(mfilter));
			}

			showDialog(0);
			Web.executePost(Web.getBaseUrl() + "tag/edit", p,
					new Web.CallBack() {
						@Override
						public void setData(JSONObject json,
								AsyncHttpClient client) {
							removeDialog(0);
							app.setSpBoolean(R.string.key_has_new_sent, true);
							app.setSpBoolean(R.string.key_has_new_edit, true);
							app.setSpString(R.string.key_my_last_pelredor, "");
							Utils.getInstance().makeToast(
									R.string.feedback_succeed_edit_tag);
							finish();
						}

						@Override
						public void onFail(String arg1) {
							removeDialog(0);
						}
					});
		}
	}

	/**
	 * Sets currentImg before opening a dialog, so the handler messages and activity results that
	 * follow target this slot. A filled slot opens the editor, an empty one the add dialog.
	 */
	private void browseImg(int id) {
		int len = imgvs.length;
		for (int i = 0; i < len; i++) {
			if (id == imgvs[i].getId()) {
				currentImg = i;
				if (hasImg[currentImg]) {
					showDialog(DIALOG_IMGEDIT);
				} else {
					showDialog(DIALOG_ADD_IMG);
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ADD_IMG:
			dialog = new ImageAddDialog(this, R.style.Dialog2, handler);
			break;
		case DIALOG_IMGEDIT:
			dialog = new ImageEditDialog(this, handler);
			break;
		case DIALOG_AT:
			dialog = new AtDialog(this, handler, atStr);
			break;
		case DIALOG_FACE:
			dialog = new FaceDialog(this, handler);
			break;
		case DIALOG_RECOVER:
			dialog = new ConfirmDialog(this, R.string.dialog_info_has_existing_pelredor,
					recover_ok, recover_cancel);
			break;
		case DIALOG_CHECK:
			dialog = new ConfirmDialog(this, R.string.feedback_confirm_to_save_draft,
					check_ok, check_cancel);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Restores the tag and content from the saved JSON. A parse error leaves the fields as they
	 * are but still closes the dialog; setting the content also saves the draft again through
	 * afterTextChanged.
	 */
	View.OnClickListener recover_ok = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject json = new JSONObject(app
								.getSpString(R.string.key_my_last_pelredor));
						inputTag.setText(json.getString("tag"));
						inputReason.setText(json.getString("cont"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					removeDialog(DIALOG_RECOVER);
				}
			};
	View.OnClickListener recover_cancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.setSpString(R.string.key_my_last_pelredor, "");
					removeDialog(DIALOG_RECOVER);
				}
			};
			
	/**
	 * Saves a draft holding the tag and the trimmed content, then leaves.
	 */
	View.OnClickListener check_ok = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject draft = new JSONObject();
					try {
						draft.put("tag", inputTag.getText().toString());
						draft.put("cont", inputReason.getText().toString().trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					app.setSpString(R.string.key_my_last_pelredor, draft.toString());
					removeDialog(DIALOG_CHECK);
					finish();
				}
			};

	/**
	 * Discards the draft and leaves.
	 */
	View.OnClickListener check_cancel = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.setSpString(R.string.key_my_last_pelredor, "");
					removeDialog(DIALOG_CHECK);
					finish();
				}
			};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_IMGEDIT) {
			String origin = Environment.getExternalStorageDirectory()
					+ "/pelredor/pelredor_upload/" + originFiles[currentImg];
			((ImageEditDialog) dialog).setImageData(origin,
					imgAngles[currentImg]);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		txtCount.setText(inputReason.getText().toString().length() + "/10000");
		if (!inputReason.getText().toString().trim().equals("")) {
			JSONObject draft = new JSONObject();
			try {
				draft.put("tag", inputTag.getText().toString());
				draft.put("cont", inputReason.getText().toString().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			app.setSpString(R.string.key_my_last_pelredor, draft.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK; cancelled results go straight to super.
		if (resultCode == -1) {
			switch (requestCode) {
			// The camera already wrote the origin file, so it is only decoded at preview size and
			// shown, not saved again.
			case DIALOG_ADD_IMG: {
				String originPath = Environment.getExternalStorageDirectory()
						+ "/pelredor/pelredor_upload/" + originFiles[currentImg];
				Bitmap tempPic = Img.resizeBitmapForPreview(originPath, 1280);
				setDisplayImg(tempPic, currentImg, true);
				break;
			}
			case DIALOG_IMGEDIT:
				if (data != null) {
					Bitmap tempPic = null;
					try {
						// The path comes from the intent's URI form. A path containing /mnt is
						// decoded as a file, anything else through the content URI. If either
						// throws, the bitmap in the "data" extra is used.
						String path = Uri.parse(data.toURI()).getPath();
						if (path.contains("/mnt")) {
							tempPic = Img.resizeBitmapForPreview(path, 1280);
						} else {
							tempPic = Img.getBmFromURI(data.getData(), 1280);
						}
					} catch (Exception e) {
						try {
							tempPic = (Bitmap) data.getExtras().getParcelable(
									"data");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						e.printStackTrace();
					}
					if (tempPic != null) {
						String dir = Environment.getExternalStorageDirectory()
								+ "/pelredor/pelredor_upload";
						Img.bitmapToFile(dir, originFiles[currentImg], tempPic,
								60);
						setDisplayImg(tempPic, currentImg, true);
					}
					break;
				}
				// A gallery result with no data returns here without calling super.
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Recycles tempPic at the end, so callers must not use it afterwards. isSmallImg is measured
	 * on the full bitmap before it is reduced to the 80 thumbnail.
	 */
	private void setDisplayImg(Bitmap tempPic, int id, boolean isNew) {
		isSmallImg[id] = (tempPic.getWidth() <= 640 && tempPic.getHeight() <= 640) ? true
				: false;
		Bitmap bm = Img.resizeBm(tempPic, 80);
		if (isNew) {
			imgvs[id].setImageBitmap(bm);
			imgAngles[id] = 0;
			hasImg[id] = true;
		} else {
			imgvs[id].setImageBitmap(Img.rotate(bm, imgAngles[id]));
		}
		alterBtnState(BTN_ADD_IMG);

		tempPic.recycle();
		System.gc();
	}

	/**
	 * After the toggle, an open panel re-renders the preview with mfilter, and the inputs and send
	 * button stay disabled while the panel is open.
	 */
	private void switchLayer() {
		SlidingLayoutRight slr = (SlidingLayoutRight) findViewById(R.id.root_layout);
		slr.switchMenu();
		if (slr.getMenuStatus()) {
			setFilter(mfilter);
		}
		setClickStatus(!slr.getMenuStatus());
	}

	private void setClickStatus(boolean clickable) {
		inputReason.setEnabled(clickable);
		inputTag.setEnabled(clickable);
		findViewById(R.id.btn_right_text).setEnabled(clickable);
		closeKeyboard();
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			// 2 is InputMethodManager.HIDE_NOT_ALWAYS.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			SlidingLayoutRight slr = (SlidingLayoutRight) findViewById(R.id.root_layout);
			if (slr.getMenuStatus()) {
				switchLayer();
			} else {
				checkBeforeFinish();
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Leaves at once only when the tag, the content (untrimmed) and all slots are empty; otherwise
	 * asks whether to save a draft.
	 */
	private void checkBeforeFinish() {
		if (inputTag.getText().toString().equals("")
				&& inputReason.getText().toString().equals("")
				&& getTotalUploadImg() == 0) {
			finish();
		} else {
			showDialog(DIALOG_CHECK);
		}
	}

	/**
	 * Returns the text to send and, for id >= 0, also highlights that button, stores mfilter and
	 * loads the HTML into the preview. Empty content returns "" with no side effects, and -1
	 * returns the plain trimmed text.
	 */
	private String setFilter(int id) {
		String styleStr = "";
		String reason = inputReason.getText().toString().trim();
		if (!reason.equals("")) {
			if (id >= 0) {
				int[] ivs = { R.id.btn_filter00, R.id.btn_filter01,
						R.id.btn_filter02, R.id.btn_filter03, R.id.btn_filter04,
						R.id.btn_filter05, R.id.btn_filter06, R.id.btn_filter07,
						R.id.btn_filter08, R.id.btn_filter09, R.id.btn_filter10,
						R.id.btn_filter11, };
				int len = ivs.length;
				for (int i = 0; i < len; i++) {
					if (i == id) {
						((ImageView) findViewById(ivs[i]))
								.setBackgroundColor(getResources().getColor(
										R.color.trans_03));
					} else {
						((ImageView) findViewById(ivs[i]))
								.setBackgroundColor(getResources().getColor(
										R.color.trans));
					}
				}
				mfilter = id;
				
				// Newlines become <br/> before styling; ids 10 and 11 split on this marker again
				// to give one band per line.
				reason = reason.replaceAll("\n", "<br/>");
				String fChar = reason.substring(0, 1);
				String restStr = reason.substring(1);

				// Only ids 0..5 are wrapped in html/body; the other styles are bare spans.
				if (id >= 0 && id <= 5) {
					String styleStr1 = firstLargeCode.replace("bgcolor",
							bgColors[id]);
					styleStr1 = styleStr1.replace("textcolor", txtColors[id])
							.replace("first", fChar).replace("others", restStr);
					styleStr = "<html><body style='margin:0;padding:0'>"
							+ styleStr1 + "</body></html>";
				} else if (id == 6) {
					styleStr = "<span style='background:#5c616b;width:100%;padding-top:100px;padding-bottom:100px;margin:0;text-align:center;color:#eeeeee;display:block'>"
							+ reason + "</span>";
				} else if (id == 7) {
					styleStr = "<span style='background:#5c616b;width:100%;padding-top:50px;padding-bottom:50px;margin:0;text-align:center;display:block'>"
							+ "<span style='width:1em;color:#eeeeee;display:block;margin:0 auto;padding:0'>"
							+ reason + "</span>" + "</span>";
				} else if (id == 8) {
					styleStr = "<span style='background:#5c616b;width:100%;margin:0;text-align:center;display:block'>"
							+ "<span style='width:1em;color:#eeeeee;display:block;margin:0;float:right;padding-top:50px;padding-bottom:50px;'>"
							+ reason
							+ "</span>"
							+ "<span style='clear:both;position:relative;color:#5c616b;display:block'></span>"
							+ "</span>";
				} else if (id == 9) {
					styleStr = "<span style='background:#5c616b;width:100%;margin:0;text-align:right;display:block'>"
							+ "<span style='max-width:80%;color:#eeeeee;display:block;margin:0;float:right;padding-top:50px;padding-bottom:50px;'>"
							+ reason
							+ "</span>"
							+ "<span style='clear:both;position:relative;color:#5c616b;display:block'></span>"
							+ "</span>";
				} else if (id == 10) {
					String[] colorStrs = { "#c02942", "#d95b43", "#ecd078",
							"#53777a", "#244954" };
					String[] tempStrs = reason.split("<br/>");
					int tlen = tempStrs.length;
					// Line colours cycle by index, so four lines under id 11 use colours 0, 1, 2,
					// 0.
					for (int ti = 0; ti < tlen; ti++) {
						styleStr += "<span style='display:block;background:"
								+ colorStrs[ti % colorStrs.length]
								+ ";color:#ffffff;"
								+ "border-left:5px solid #333;padding-left:10px;padding-top:10px;padding-bottom:10px'>"
								+ tempStrs[ti] + "</span>";

					}
				} else if (id == 11) {
					String[] colorStrs = { "#1a292e", "#53969c", "#ecd078" };
					String[] tempStrs = reason.split("<br/>");
					int tlen = tempStrs.length;
					for (int ti = 0; ti < tlen; ti++) {
						styleStr += "<span style='display:block;background:"
								+ colorStrs[ti % colorStrs.length]
								+ ";color:#ffffff;"
								+ "border-left:5px solid #333;padding-left:10px;padding-top:10px;padding-bottom:10px'>"
								+ tempStrs[ti] + "</span>";

					}
				}
				wv.loadDataWithBaseURL(null, styleStr, "text/html", "utf-8", null);
			} else {
				styleStr = reason;
			}
		}
		return styleStr;
	}

	/**
	 * Makes the upload copy of one slot off the UI thread: decode at a reduced size, scale to
	 * 1280, rotate by the slot's angle and save to upFiles at quality 60. onPostExecute then hands
	 * the file to uploadSingleImg or reports an oversized image.
	 */
	private class AsyncBm extends AsyncTask<Integer, String, Integer> {
		private int id;
		private File f;

		private static final int SUCCESS = 0;
		private static final int OOM = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown only for the first image of a chain; later slots reuse
			// it until it is removed.
			if (totalUpload == 0) {
				loadingInfo = R.string.loading_upload_img;
				showDialog(3);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case SUCCESS:
				uploadSingleImg(id, f);
				break;
			case OOM:
				Utils.getInstance().makeToast(R.string.feedback_image_size_too_large);
				canClick = true;
				removeDialog(3);
				break;
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			id = params[0];
			int reqWidth = 1280;
			String origin = Environment.getExternalStorageDirectory()
					+ "/pelredor/pelredor_upload/" + originFiles[id];

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap uploadBm = BitmapFactory.decodeFile(origin, options);
			// Sample size from width alone: 4000/1280 is 3.125, giving 3; 2000 gives 1 and 1000
			// gives 0, which is clamped to 1.
			int ratio = (int) (Math.floor(options.outWidth) / reqWidth);
			if (ratio > 1) {
				options.inSampleSize = ratio;
			} else {
				options.inSampleSize = 1;
			}
			options.inJustDecodeBounds = false;
			options.inInputShareable = true;
			options.inPurgeable = true;

			try {
				uploadBm = BitmapFactory.decodeFile(origin, options);
				uploadBm = Img.resizeBm(uploadBm, reqWidth);
				uploadBm = Img.rotate(uploadBm, imgAngles[id]);
				String dir = Environment.getExternalStorageDirectory()
						+ "/pelredor/pelredor_upload";
				f = Img
						.bitmapToFile(dir, upFiles[id], uploadBm,
								60);
				uploadBm.recycle();
				System.gc();
				return SUCCESS;
			} catch (OutOfMemoryError e) { // bitmap too large !
				e.printStackTrace();
				if (uploadBm != null) {
					uploadBm.recycle();
				}
				System.gc();
				return OOM;
			}
		}
	}
}
