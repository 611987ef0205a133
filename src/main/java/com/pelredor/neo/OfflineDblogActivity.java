/*
 * Displays one locally stored dblog in a bundled HTML page and lets the user edit or delete it.
 * When offlineDblog.html calls jsObject.ready, the handler replays the launch intent through
 * onNewIntent. That looks the dblog up by id in OfflineDblogManager and passes its tags, content
 * and creation time to the page. Deleting goes through a confirmation dialog and broadcasts
 * KEY_REFRESH_LIST so the offline list reloads. Editing hands the id to CreateDblogActivity and
 * closes this screen.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelredor.neo.Dialogs.ConfirmDialog;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.OfflineDblogManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.Views.IconDrawable;

import java.io.UnsupportedEncodingException;

public class OfflineDblogActivity extends BaseActivity implements ConfirmDialog.OnDialogClickListener {
	private WebView wv;
	private int dblog_id = -1;
	public static final int WEBVIEW_READY = 100;
	private FragmentManager fm;
	private Handler handler;

	private DblogUploadManager.UploadDblogBean dblog_bean;

	private ConfirmDialog delete_dblog_dialog;
	private final static int DIALOG_DELETE_DBLOG = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_dblog);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		fm = getSupportFragmentManager();

		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setUseWideViewPort(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new JsObject(), "jsObject");
		wv.setWebChromeClient(new WebChromeClient() {
		});
		wv.loadUrl("file:///android_asset/offlineDblog.html");

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case WEBVIEW_READY:
						// Replaying the launch intent through onNewIntent sends the first load and
						// later intents down one path. It runs only after the page has signalled
						// it can accept set_params.
						onNewIntent(getIntent());
						break;
					default:
						break;
				}
			}
		};

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		dblog_id = intent.getIntExtra("dblog_id", -1);
		// An id of -1 means the extra was absent, so nothing is loaded and dblog_bean keeps its
		// previous value.
		if (dblog_id != -1) {
			dblog_bean = OfflineDblogManager.getInstance(this).getOfflineDblog(dblog_id);
			setWebviewContent(dblog_bean);
		}
	}

	/**
	 * Tags are joined into one string with double quotes escaped as &quot;, and content is used as
	 * is. Both are Base64-encoded without line breaks to fit the quoted arguments. created_at is a
	 * bare literal, and the last argument is always false.
	 */
	private void setWebviewContent(DblogUploadManager.UploadDblogBean dblog_bean) {
		try {
			String tags_string = android.util.Base64.encodeToString(
					StringTools.list2string(dblog_bean.tags)
							.replaceAll("\"", "&quot;")
							.getBytes("utf-8"),
					android.util.Base64.NO_WRAP);
			String content = android.util.Base64.encodeToString(dblog_bean.content.getBytes("UTF-8"), Base64.NO_WRAP);
			String command_str = "javascript:set_params(\"" + tags_string + "\",\"" +
					content + "\"," + dblog_bean.created_at + ","
					+ "false" + ")";

			wv.loadUrl(command_str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_delete:
				// Built once and reused, with DIALOG_DELETE_DBLOG as its id and this activity as
				// listener.
				if (delete_dblog_dialog == null) {
					delete_dblog_dialog = new ConfirmDialog();
					Bundle args = new Bundle();
					args.putString("title", getString(R.string.dialog_title_confirm_del_dblog));
					args.putInt("dialog_id", DIALOG_DELETE_DBLOG);
					delete_dblog_dialog.setArguments(args);
					delete_dblog_dialog.setOnDialogClickListener(this);
				}
				delete_dblog_dialog.show(fm, ConfirmDialog.TAG);
				break;
			case R.id.action_edit:
				if (dblog_bean == null) {
					break;
				}
				intent = new Intent(this, CreateDblogActivity.class);
				intent.putExtra("offline", true);
				intent.putExtra("dblog_id", dblog_id);
				intent.putExtra("hidden", dblog_bean.hidden);
				startActivity(intent);
				// Finishing here means leaving the editor does not return to this viewer.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first keeps repeated preparation from stacking duplicate items. Both icons are
		// drawn from string resources at size 20 in white.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_offline_dblog, menu);
		MenuItem edit = menu.findItem(R.id.action_edit);
		edit.setIcon(new IconDrawable(this, R.string.icon_edit, 20, Color.WHITE));
		MenuItem delete = menu.findItem(R.id.action_delete);
		delete.setIcon(new IconDrawable(this, R.string.icon_delete, 20, Color.WHITE));
		return true;
	}

	@Override
	public void onConfirm(int id, int dialog_id) {
		// Ids go unchecked because this is the only dialog this class shows. The current dblog_id
		// is deleted, and the broadcast tells any registered list to refresh before the screen
		// closes.
		OfflineDblogManager.getInstance(this).deleteOfflineDblog(this.dblog_id);
		Intent intent=new Intent();
		intent.setAction(OfflineDblogsListActivity.KEY_REFRESH_LIST);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onCancel(int id, int dialog_id) {

	}

	public final class JsObject {
		@JavascriptInterface
		public void ready() {
			handler.sendEmptyMessage(WEBVIEW_READY);
		}
	}
}
