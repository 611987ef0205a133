/*
 * Shows key points for a dblog or article by pairing a bundled HTML page with a server request.
 * Once keypoints.html loads, its script calls jsObject.ready, which posts WEBVIEW_READY, and the
 * handler then sends the request. A successful reply returns as a REQUEST_GET_POINTS message, and
 * its JSON is pushed into the page along with the activity's content. The request therefore waits
 * until the page can take data, and every WebView call is made from the handler.
 */
package com.pelredor.neo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;

public class KeyPointsActivity extends BaseActivity {
	private WebView wv;

	/**
	 * REQUEST_GET_POINTS and WEBVIEW_READY share the handler's what values, so they must stay
	 * distinct.
	 */
	public final static int REQUEST_GET_POINTS = 101;

	public final static int TYPE_DBLOG = 0;
	public final static int TYPE_ARTICLE = 1;
	public final static int TYPE_FREE = 2;

	private int dblog_id = -1;
	private int article_id = -1;
	private int type;
	private String content;

	public static final int WEBVIEW_READY = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key_points);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Type defaults to TYPE_DBLOG, and both ids default to -1 when their extra is missing.
		type = getIntent().getIntExtra("type", TYPE_DBLOG);
		dblog_id = getIntent().getIntExtra("dblog_id", -1);
		article_id = getIntent().getIntExtra("article_id", -1);
		content = getIntent().getStringExtra("content");

		overlay_message = new OverlayMessage(this, this);
		overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
		overlay_message.createInfoModel("config_messages/activity_keypoints.json");

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every message goes to handleWebMessage first, before the switch acts on its own
				// codes.
				handleWebMessage(msg);

				switch (msg.what) {
					case WEBVIEW_READY:
						sendRequest();
						break;
					case REQUEST_GET_POINTS:
						setMap(msg.obj.toString());
						break;
					default:
						break;
				}

			}
		};

		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setUseWideViewPort(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new JsObject(), "jsObject");
		wv.setWebChromeClient(new WebChromeClient() {
		});
		wv.loadUrl("file:///android_asset/keypoints.html");

	}

	@Override
	protected void onPause() {
		super.onPause();
		wv.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wv.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wv.onResume();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The path comes from type: TYPE_DBLOG with id 42 gives points/dblogs/42, and TYPE_ARTICLE
	 * with id 7 gives points/articles/7. The loading overlay uses the same request code.
	 */
	private void sendRequest() {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "mindapi";
		params.method = "get";
		params.request_code = REQUEST_GET_POINTS;
		switch (type) {
			case TYPE_DBLOG:
				params.url = "points/dblogs/" + dblog_id;
				break;
			case TYPE_ARTICLE:
				params.url = "points/articles/" + article_id;
				break;
		}
		WebUtils.getInstance(this).sendRequest(params, this);
		overlay_manager.showLoading(params.request_code);
	}

	/**
	 * The JSON reply and the HTML-stripped content are both Base64-encoded without line breaks.
	 * The strings then hold no quotes or newlines and fit inside the double-quoted set_params
	 * call.
	 */
	private void setMap(String json_str) {
		try {
			String content_64 = android.util.Base64.encodeToString(
					StringTools.removeHtml(content).getBytes("utf-8"),
					android.util.Base64.NO_WRAP);
			String command = "javascript:set_params(\"" + android.util.Base64.encodeToString(json_str.getBytes("utf-8"),
					android.util.Base64.NO_WRAP) + "\",\"" + content_64 + "\")";
			wv.loadUrl(command);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		return super.requestOnError(call, e);
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		boolean result_flag;
		// A reply the base class rejects posts what 2 and returns false. An accepted reply is
		// posted with what and arg1 set to request_code and the body in obj, so REQUEST_GET_POINTS
		// reaches setMap on the handler's thread.
		if (!super.requsetOnSuccess(call, result, api, request_code)) {
			handler.sendEmptyMessage(2);
			result_flag = false;
		} else {
			Message msg = handler.obtainMessage();
			msg.what = request_code;
			msg.arg1 = request_code;
			msg.obj = result;
			msg.sendToTarget();
			result_flag = true;
		}
		return result_flag;
	}

	public final class JsObject {
		/**
		 * Page script calls this on a WebView-owned thread, so it only posts a message and leaves
		 * the work to the handler.
		 */
		@JavascriptInterface
		public void ready() {
			handler.sendEmptyMessage(WEBVIEW_READY);
		}
	}
}
