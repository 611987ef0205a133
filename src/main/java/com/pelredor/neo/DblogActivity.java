package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelredor.neo.Models.CoverImage;
import com.pelredor.neo.Models.Dbg;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.ImageTagManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.Utils.WebPageCrawller;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one dblog. Opened with the int extra "dblog_id", it loads the dblog (rapi dblogs/<id>:
 * author, time, tags) and, when it has content, its html from the dblogs storage
 * (WebUtils.get_dblog_content_url) into a WebView. Opened by the editor with "is_auto_crawl" and
 * "clip" (a text holding the link of a supported site), it first crawls that page with
 * WebPageCrawller, uploads it as a new dblog of the signed-in user through DblogUploadManager and
 * then shows that dblog.
 */
public class DblogActivity extends BaseActivity implements WebPageCrawller.CrawllerEvents,
		DblogUploadManager.OnUploadFinish {

	private static final int REQUEST_LOAD_DBLOG = 100;
	private static final int REQUEST_LOAD_CONTENT = 101;

	/** Handler codes; they must not reuse BaseActivity's overlay codes 1 to 7. */
	private static final int SHOW_DBLOG = 10;
	private static final int SHOW_CONTENT = 11;
	private static final int GRABBER_READY = 12;
	private static final int PAGE_GRABBED = 13;
	private static final int LOAD_FAILED = 14;

	private int dblog_id = -1;
	private Dbg.DblogBean dblog_bean;
	private String clip;
	private DblogUploadManager dblog_upload_manager;

	private TextView tv_author;
	private TextView tv_time;
	private TextView tv_tags;
	private WebView wv_content;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dblog);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.page_title_dblog);

		tv_author = (TextView) findViewById(R.id.tv_author);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_tags = (TextView) findViewById(R.id.tv_tags);
		wv_content = (WebView) findViewById(R.id.wv_content);
		wv_content.getSettings().setDefaultTextEncodingName("utf-8");

		// Replies and crawler events arrive on other threads; every view change goes through here.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case SHOW_DBLOG:
						showDblog();
						break;
					case SHOW_CONTENT:
						wv_content.loadDataWithBaseURL(null,
								ImageTagManager.addSrcForInlinePictures((String) msg.obj),
								"text/html", "utf-8", null);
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

		if (getIntent().getBooleanExtra("is_auto_crawl", false)) {
			clip = getIntent().getStringExtra("clip");
			WebPageCrawller.getInstance(this).init(this, 0);
		} else {
			dblog_id = getIntent().getIntExtra("dblog_id", -1);
			loadDblog();
		}
	}

	private void loadDblog() {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = "get";
		params.url = "dblogs/" + dblog_id;
		params.request_code = REQUEST_LOAD_DBLOG;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	private void loadContent() {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "static";
		params.method = "get";
		params.url = WebUtils.get_dblog_content_url(String.valueOf(dblog_id));
		// An edited dblog keeps its address, so a cached copy would be stale.
		params.no_cache = true;
		params.request_code = REQUEST_LOAD_CONTENT;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	private void showDblog() {
		if (dblog_bean.user_info_bean != null)
			tv_author.setText(dblog_bean.user_info_bean.nick_name);
		tv_time.setText(StringTools.secondsToTimeStr(dblog_bean.created_at));
		tv_tags.setText(StringTools.list2string(dblog_bean.tags));
	}

	/** Uploads a crawled page as a new dblog: its content and the tags that the crawler found. */
	private void uploadPage(WebPageCrawller.SiteBean site) {
		if (site == null) {
			Tip(R.string.tip_fail_to_fetch_page);
			finish();
			return;
		}
		DblogUploadManager.UploadDblogBean dblog = new DblogUploadManager.UploadDblogBean();
		dblog.content = site.content;
		dblog.tags = new ArrayList<String>(site.pre_tags);
		dblog.source_url = site.url;
		ArrayList<DblogUploadManager.UploadDblogBean> dblogs = new ArrayList<>();
		dblogs.add(dblog);
		dblog_upload_manager = new DblogUploadManager(this, "config_messages/activity_tagnow.json");
		dblog_upload_manager.setOnUploadFinish(this);
		// No cover is asked for: a crawled page's pictures stay on their site.
		dblog_upload_manager.prepareToCreate(dblogs, false, false);
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		switch (request_code) {
			case REQUEST_LOAD_DBLOG:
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
				if (dbg_bean == null || dbg_bean.dblog_bean == null) {
					handler.obtainMessage(LOAD_FAILED, 0, 0).sendToTarget();
					return false;
				}
				dblog_bean = dbg_bean.dblog_bean;
				handler.sendEmptyMessage(SHOW_DBLOG);
				if (dblog_bean.have_content)
					loadContent();
				break;
			case REQUEST_LOAD_CONTENT:
				if (!TextUtils.isEmpty(result))
					handler.obtainMessage(SHOW_CONTENT, result).sendToTarget();
				break;
		}
		return true;
	}

	@Override
	public void OnGrabberReady(int request_id) {
		handler.sendEmptyMessage(GRABBER_READY);
	}

	@Override
	public void OnGrabbingFinish(WebPageCrawller.SiteBean site_bean) {
		handler.obtainMessage(PAGE_GRABBED, site_bean).sendToTarget();
	}

	@Override
	public void onCoverImageCandidatesReady(ArrayList<CoverImage> arr, DblogUploadManager.UploadDblogBean dblog) {
		dblog_upload_manager.setCoverImage(null);
	}

	@Override
	public void onUploadFinish(DblogUploadManager.UploadDblogBean dblog, boolean is_finish_all) {
		if (is_finish_all) {
			// Lists that show the user's dblogs reload, as after the editor's own upload.
			sendBroadcast(new Intent("dblog_was_changed"));
			dblog_id = dblog._id;
			loadDblog();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
