/*
 * Network replies reach requsetOnSuccess, told apart by the REQUEST_* codes, and crawler and
 * uploader events reach their callback methods. Each of them only posts a message, under its own
 * code, to the handler, and the views change only in handleMessage. dblog_bean is the state they
 * share: it stays null until the first dblog reply parses, and the menu, isMine and the edit path
 * all read it. A load runs in a fixed order: the dblog reply, then the content when have_content
 * is set, then the comments. In crawl mode the chain is init, GRABBER_READY, grabPage,
 * PAGE_GRABBED, uploadPage, onUploadFinish, and then the ordinary load under the new id.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelredor.neo.Adapter.DblogCommentAdapter;
import com.pelredor.neo.Dialogs.CommentDialog;
import com.pelredor.neo.Dialogs.ConfirmDialog;
import com.pelredor.neo.Dialogs.DialogInput;
import com.pelredor.neo.Models.Comment;
import com.pelredor.neo.Models.CoverImage;
import com.pelredor.neo.Models.Dbg;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.ImageTagManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.Utils.WebPageCrawller;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one dblog. Opened with the int extra "dblog_id", it loads the dblog (rapi dblogs/<id>:
 * author, time, tags) and, when it has content, its html from the dblogs storage
 * (WebUtils.get_dblog_content_url) into a WebView, and its comments (comments/dblogs/<id>) below.
 * Its menu comments (CommentDialog), forwards (DialogInput), favours, shows the key points
 * (KeyPointsActivity) and, on the reader's own dblog, edits (CreateDblogActivity; the tags of a
 * forward in DialogInput) and deletes it. A comment's button deletes one's own comment or replies
 * to another's (DblogCommentAdapter). Opened by the editor with "is_auto_crawl" and "clip" (a text
 * holding the link of a supported site), it first crawls that page with WebPageCrawller, uploads it
 * as a new dblog of the signed-in user through DblogUploadManager and then shows that dblog.
 */
public class DblogActivity extends BaseActivity implements WebPageCrawller.CrawllerEvents,
		DblogUploadManager.OnUploadFinish, CommentDialog.OnDialogClickListener, DialogInput.OnInputComplete,
		DblogCommentAdapter.OnItemClickListener, ConfirmDialog.OnDialogClickListener {

	/**
	 * REQUEST_LOAD_DBLOG to REQUEST_DELETE_DBLOG tag network requests so requsetOnSuccess can tell
	 * replies apart; REQUEST_EDIT is only the result code of the editor started with
	 * startActivityForResult.
	 */
	private static final int REQUEST_LOAD_DBLOG = 100;
	private static final int REQUEST_LOAD_CONTENT = 101;
	private static final int REQUEST_LOAD_COMMENTS = 102;
	private static final int REQUEST_DELETE_COMMENT = 103;
	private static final int REQUEST_FAV = 104;
	private static final int REQUEST_DELETE_DBLOG = 105;
	private static final int REQUEST_EDIT = 106;

	/** Handler codes; they must not reuse BaseActivity's overlay codes 1 to 7. */
	private static final int SHOW_DBLOG = 10;
	private static final int SHOW_CONTENT = 11;
	private static final int GRABBER_READY = 12;
	private static final int PAGE_GRABBED = 13;
	private static final int LOAD_FAILED = 14;
	private static final int SHOW_COMMENTS = 15;
	private static final int FAV_CHANGED = 16;
	private static final int DBLOG_DELETED = 17;

	/**
	 * Set from the intent, or in crawl mode only by onUploadFinish; a missing extra leaves -1, and
	 * the request then goes to "dblogs/-1".
	 */
	private int dblog_id = -1;
	/**
	 * Null until a dblog reply parses; while it is null onPrepareOptionsMenu shows no items, so
	 * the edit item, which dereferences it, can only be chosen after a load.
	 */
	private Dbg.DblogBean dblog_bean;
	/**
	 * Taken from the load reply and flipped on FAV_CHANGED; it picks delete or post for the fav
	 * request and the fav item's title.
	 */
	private boolean faved;
	/**
	 * Stays "" until SHOW_CONTENT, so the key points screen and the editor get an empty text when
	 * the dblog has no content or it has not arrived yet.
	 */
	private String content = "";
	private String clip;
	private DblogUploadManager dblog_upload_manager;
	/**
	 * This list is given to the adapter, so SHOW_COMMENTS changes it in place and then notifies
	 * the adapter.
	 */
	private List<Comment.CommentBean> comments = new ArrayList<>();
	private DblogCommentAdapter comment_adapter;

	private TextView tv_author;
	private TextView tv_time;
	private TextView tv_tags;
	private WebView wv_content;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dblog);
		showUpButton().setTitle(R.string.page_title_dblog);

		tv_author = (TextView) findViewById(R.id.tv_author);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_tags = (TextView) findViewById(R.id.tv_tags);
		wv_content = (WebView) findViewById(R.id.wv_content);
		// Matches the "utf-8" passed to loadDataWithBaseURL for the dblog's html.
		wv_content.getSettings().setDefaultTextEncodingName("utf-8");
		RecyclerView list = (RecyclerView) findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		comment_adapter = new DblogCommentAdapter(this, comments);
		comment_adapter.setOnItemClickListener(this);
		list.setAdapter(comment_adapter);

		// Replies and crawler events arrive on other threads; every view change goes through here.
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case SHOW_DBLOG:
						showDblog();
						break;
					case SHOW_CONTENT:
						// The raw html is kept before ImageTagManager rewrites it for display, so
						// the key points screen and the editor get the stored text.
						content = (String) msg.obj;
						wv_content.loadDataWithBaseURL(null,
								ImageTagManager.addSrcForInlinePictures(content),
								"text/html", "utf-8", null);
						break;
					case SHOW_COMMENTS:
						// A refill, not an append: each comments reply replaces the whole shown
						// list.
						comments.clear();
						comments.addAll((List<Comment.CommentBean>) msg.obj);
						comment_adapter.notifyDataSetChanged();
						break;
					case FAV_CHANGED:
						// The local flag is flipped rather than reloaded; invalidateOptionsMenu
						// then retitles the fav item through onPrepareOptionsMenu.
						faved = !faved;
						invalidateOptionsMenu();
						break;
					case DBLOG_DELETED:
						// The broadcast goes out before finish so that lists of dblogs can reload
						// without the deleted one.
						sendBroadcast(new Intent("dblog_was_changed"));
						finish();
						break;
					case GRABBER_READY:
						// An unsupported site or page is told by the crawler itself.
						if (!WebPageCrawller.getInstance(DblogActivity.this).grabPage(clip))
							finish();
						break;
					case PAGE_GRABBED:
						uploadPage((WebPageCrawller.SiteBean) msg.obj);
						break;
					case LOAD_FAILED:
						// arg1 0: the failure has been told already.
						if (msg.arg1 != 0)
							Tip(msg.arg1);
						finish();
						break;
				}
			}
		};

		// In crawl mode dblog_id is not read from the intent; the dblog is only loaded once the
		// upload has finished.
		if (getIntent().getBooleanExtra("is_auto_crawl", false)) {
			clip = getIntent().getStringExtra("clip");
			// The request id 0 comes back in OnGrabberReady, which posts GRABBER_READY and so
			// starts the grab of clip.
			WebPageCrawller.getInstance(this).init(this, 0);
		} else {
			dblog_id = getIntent().getIntExtra("dblog_id", -1);
			loadDblog();
		}
	}

	private void loadDblog() {
		// The reply is handled under REQUEST_LOAD_DBLOG, which also starts the content and comment
		// requests, so a reload after an edit or a tag change refreshes the whole screen.
		send("get", "dblogs/" + dblog_id, REQUEST_LOAD_DBLOG);
	}

	private void loadContent() {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "static";
		params.method = "get";
		// The address depends only on the id, which is why caching is turned off below.
		params.url = WebUtils.get_dblog_content_url(String.valueOf(dblog_id));
		// An edited dblog keeps its address, so a cached copy would be stale.
		params.no_cache = true;
		params.request_code = REQUEST_LOAD_CONTENT;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	/**
	 * Every rapi call of this screen goes through here with an empty body; only the method, the
	 * path and the code differ.
	 */
	private void send(String method, String url, int request_code) {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = method;
		params.url = url;
		params.data = "";
		params.request_code = request_code;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	private void showDblog() {
		// Without user info the author view keeps its layout text; the time is created_at in
		// seconds, formatted by StringTools.
		if (dblog_bean.user_info_bean != null)
			tv_author.setText(dblog_bean.user_info_bean.nick_name);
		tv_time.setText(StringTools.secondsToTimeStr(dblog_bean.created_at));
		tv_tags.setText(StringTools.list2string(dblog_bean.tags));
		// After the first load this makes the menu appear, since dblog_bean is no longer null.
		invalidateOptionsMenu();
	}

	private boolean isMine() {
		// False before a load; otherwise the dblog's user_id is compared with the signed-in user's
		// stored id.
		return dblog_bean != null && dblog_bean.user_id == app.getInt(R.string.key_user_id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs on every invalidateOptionsMenu; clearing first keeps the items from being
		// inflated twice.
		menu.clear();
		// Returning true with an empty menu keeps the bar with no items until the dblog has
		// loaded.
		if (dblog_bean == null)
			return true;
		getMenuInflater().inflate(R.menu.menu_dblog, menu);
		menu.findItem(R.id.action_fav).setTitle(faved ? R.string.menu_cancel_fav : R.string.info_fav);
		menu.findItem(R.id.action_edit).setVisible(isMine());
		menu.findItem(R.id.action_delete).setVisible(isMine());
		return true;
	}

	/** Uploads a crawled page as a new dblog: its content and the tags that the crawler found. */
	private void uploadPage(WebPageCrawller.SiteBean site) {
		// A null site from the crawler means the page could not be fetched: tip and close.
		if (site == null) {
			Tip(R.string.tip_fail_to_fetch_page);
			finish();
			return;
		}
		DblogUploadManager.UploadDblogBean dblog = new DblogUploadManager.UploadDblogBean();
		dblog.content = site.content;
		// The tags are copied into a list of the upload bean's own.
		dblog.tags = new ArrayList<String>(site.pre_tags);
		dblog.source_url = site.url;
		ArrayList<DblogUploadManager.UploadDblogBean> dblogs = new ArrayList<>();
		dblogs.add(dblog);
		dblog_upload_manager = new DblogUploadManager(this, "config_messages/activity_tagnow.json");
		// The manager reports back through onCoverImageCandidatesReady and onUploadFinish below.
		dblog_upload_manager.setOnUploadFinish(this);
		// No cover is asked for: a crawled page's pictures stay on their site.
		dblog_upload_manager.prepareToCreate(dblogs, false, false);
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		switch (request_code) {
			case REQUEST_LOAD_DBLOG:
				// The error markers are checked before any JSON parsing; arg1 carries the tip's
				// string id, and LOAD_FAILED shows it and closes the screen.
				if (WebUtils.KEY_ERROR_NOT_EXIST.equals(result)) {
					handler.obtainMessage(LOAD_FAILED, R.string.tip_dblog_not_exist, 0).sendToTarget();
					return false;
				}
				if (WebUtils.KEY_ERROR_NO_RIGHT.equals(result)) {
					handler.obtainMessage(LOAD_FAILED, R.string.tip_no_right_to_read_the_dblog, 0).sendToTarget();
					return false;
				}
				Dbg.DbgBean dbg_bean = null;
				try {
					dbg_bean = Dbg.json2bean(new JSONObject(result));
				} catch (JSONException e) {
					// WebUtils has told the error already.
					e.printStackTrace();
				}
				// arg1 0 makes LOAD_FAILED close the screen without a second tip.
				if (dbg_bean == null || dbg_bean.dblog_bean == null) {
					handler.obtainMessage(LOAD_FAILED, 0, 0).sendToTarget();
					return false;
				}
				dblog_bean = dbg_bean.dblog_bean;
				// The fav state comes from the envelope bean, not from the dblog bean.
				faved = dbg_bean.faved;
				// dblog_bean is assigned before the message is posted, so showDblog always sees
				// the new bean.
				handler.sendEmptyMessage(SHOW_DBLOG);
				if (dblog_bean.have_content)
					loadContent();
				// onCommentSent doubles as the comment loader, so the comments load after every
				// dblog load.
				onCommentSent();
				break;
			case REQUEST_LOAD_CONTENT:
				// An empty reply leaves the WebView blank and content "".
				if (!TextUtils.isEmpty(result))
					handler.obtainMessage(SHOW_CONTENT, result).sendToTarget();
				break;
			case REQUEST_LOAD_COMMENTS:
				try {
					// Comments whose json2bean gives null are dropped; a parse error posts nothing
					// and the old list stays.
					JSONArray arr = new JSONArray(result);
					List<Comment.CommentBean> list = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						Comment.CommentBean c = Comment.json2bean(arr.getJSONObject(i));
						if (c != null)
							list.add(c);
					}
					handler.obtainMessage(SHOW_COMMENTS, list).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_DELETE_COMMENT:
				// Whatever the reply, the list is fetched again, so a removed comment disappears
				// only from the new list.
				onCommentSent();
				break;
			case REQUEST_FAV:
				// Only an all-digit reply counts as done, such as "1"; any other reply, or "",
				// leaves the flag as it was.
				if (result.matches("\\d+"))
					handler.sendEmptyMessage(FAV_CHANGED);
				break;
			case REQUEST_DELETE_DBLOG:
				if (result.matches("\\d+"))
					handler.sendEmptyMessage(DBLOG_DELETED);
				break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle args = new Bundle();
		switch (item.getItemId()) {
			case R.id.action_comment:
				// A comment on the dblog takes dblog_id, while a reply to a comment passes
				// comment_id instead (onCommentOnComment).
				args.putInt("dblog_id", dblog_id);
				showCommentDialog(args);
				return true;
			case R.id.action_forward:
				args.putInt("type", DialogInput.TYPE_FORWARD_DBLOG);
				args.putString("title", getString(R.string.btn_forward));
				args.putString("checkbox_message", getString(R.string.info_make_private));
				showInputDialog(args);
				return true;
			case R.id.action_fav:
				// faved true sends delete and false sends post to the same path; the flag flips
				// only on a digit reply.
				send(faved ? "delete" : "post", "favs/dblogs/" + dblog_id, REQUEST_FAV);
				return true;
			case R.id.action_key_points:
				Intent intent = new Intent(this, KeyPointsActivity.class);
				intent.putExtra("type", KeyPointsActivity.TYPE_DBLOG);
				intent.putExtra("dblog_id", dblog_id);
				// content is "" here if the html has not arrived or the dblog has none.
				intent.putExtra("content", content);
				startActivity(intent);
				return true;
			case R.id.action_edit:
				if (dblog_bean.forwardable_id != -1) {
					// A forward has no text of its own: only its tags are edited.
					args.putInt("type", DialogInput.TYPE_EDIT_FORWARDED_DBLOG);
					args.putString("title", getString(R.string.icon_edit));
					showInputDialog(args);
				} else {
					Intent edit = new Intent(this, CreateDblogActivity.class);
					edit.putExtra("dblog_id", dblog_id);
					edit.putStringArrayListExtra("tags", new ArrayList<String>(dblog_bean.tags));
					edit.putExtra("content", content);
					edit.putExtra("hidden", dblog_bean.hidden);
					// When the editor returns RESULT_OK, onActivityResult reloads the dblog.
					startActivityForResult(edit, REQUEST_EDIT);
				}
				return true;
			case R.id.action_delete:
				ConfirmDialog confirm = new ConfirmDialog();
				// No "id" or "dialog_id" is set, so ConfirmDialog reports 0 for both, and
				// onConfirm ignores them.
				args.putString("title", getString(R.string.dialog_title_confirm_del_dblog));
				confirm.setArguments(args);
				confirm.setOnDialogClickListener(this);
				confirm.show(getSupportFragmentManager(), ConfirmDialog.TAG);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showCommentDialog(Bundle args) {
		CommentDialog dialog = new CommentDialog();
		dialog.setArguments(args);
		dialog.setOnDialogClickListener(this);
		dialog.show(getSupportFragmentManager(), CommentDialog.TAG);
	}

	private void showInputDialog(Bundle args) {
		DialogInput dialog = new DialogInput();
		dialog.setArguments(args);
		// The same bean goes to the dialog for both a forward and a tag edit of a forward.
		dialog.setDblogBean(dblog_bean);
		dialog.setOnInputComplete(this);
		dialog.show(getSupportFragmentManager(), "DialogInput");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result reloads; a cancelled edit leaves the screen as it was.
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK)
			loadDblog();
	}

	@Override
	public void onCommentSent() {
		send("get", "comments/dblogs/" + dblog_id, REQUEST_LOAD_COMMENTS);
	}

	@Override
	public void onDeleteComment(Comment.CommentBean item) {
		// The deletion is addressed by the comment's _id; its reply triggers a list reload under
		// REQUEST_DELETE_COMMENT.
		send("delete", "comments/" + item._id, REQUEST_DELETE_COMMENT);
	}

	@Override
	public void onCommentOnComment(Comment.CommentBean item) {
		Bundle args = new Bundle();
		args.putInt("comment_id", item._id);
		showCommentDialog(args);
	}

	@Override
	public void onInputComplete(int type, String value) {
		if (type == DialogInput.TYPE_FORWARD_DBLOG) {
			// The forward is a new dblog of the reader's: it is shown next.
			Intent intent = new Intent(this, DblogActivity.class);
			// The value is the new dblog's id as text; Integer.parseInt throws on anything that is
			// not a decimal int.
			intent.putExtra("dblog_id", Integer.parseInt(value));
			startActivity(intent);
		} else {
			// The other type here is the tag edit of a forward, so the dblog is reloaded to show
			// the new tags.
			loadDblog();
		}
	}

	@Override
	public void onConfirm(int id, int dialog_id) {
		// This screen asks only one question, so both ids are ignored.
		send("delete", "dblogs/" + dblog_id, REQUEST_DELETE_DBLOG);
	}

	@Override
	public void onCancel(int id, int dialog_id) {
	}

	@Override
	public void OnGrabberReady(int request_id) {
		// The crawler callbacks only post messages; the grab itself starts in handleMessage.
		handler.sendEmptyMessage(GRABBER_READY);
	}

	@Override
	public void OnGrabbingFinish(WebPageCrawller.SiteBean site_bean) {
		handler.obtainMessage(PAGE_GRABBED, site_bean).sendToTarget();
	}

	@Override
	public void onCoverImageCandidatesReady(ArrayList<CoverImage> arr, DblogUploadManager.UploadDblogBean dblog) {
		// Any candidates are ignored and null is set as the cover, in line with the false flags
		// passed to prepareToCreate.
		dblog_upload_manager.setCoverImage(null);
	}

	@Override
	public void onUploadFinish(DblogUploadManager.UploadDblogBean dblog, boolean is_finish_all) {
		// With one dblog queued, the call with is_finish_all set is the one that carries the new
		// dblog.
		if (is_finish_all) {
			// Lists that show the user's dblogs reload, as after the editor's own upload.
			sendBroadcast(new Intent("dblog_was_changed"));
			// The new _id turns crawl mode into the ordinary view: loadDblog follows the same path
			// as an opened dblog.
			dblog_id = dblog._id;
			loadDblog();
		}
	}
}
