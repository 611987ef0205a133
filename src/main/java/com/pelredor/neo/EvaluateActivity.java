/*
 * Screen with a web view, a URL field and a button. The button runs a fixed HTML fragment through
 * HtmlSanitizer and logs the result, and the handler turns REQUEST_FAIL and REQUEST_DBLOG messages
 * into short tips.
 */
package com.pelredor.neo;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.Utils.HtmlSanitizer;

public class EvaluateActivity extends BaseActivity {
	private WebView wv;

	private EditText et_url;
	public static final int REQUEST_DBLOG = 103;
	private final static int REQUEST_SUCCESS = 100;
	private final static int REQUEST_FAIL = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate);
		app = (App) getApplicationContext();

		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setUseWideViewPort(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient() {
		});
		// The saved notification preference is compared with the first three entries of the
		// preference array, so that array must hold at least three items or indexing throws.
		String key = app.getStr(R.string.preference_key_way_to_notifiy);
		String[] keys = app.getResources()
				.getStringArray(R.array.preference_list_way_to_notify);
		if (key.equals(keys[0])) {

		} else if (key.equals(keys[1])) {

		} else if (key.equals(keys[2])) {

		}

		et_url = (EditText) findViewById(R.id.et_url);
		findViewById(R.id.btn).setOnClickListener(this);
		final TextView view = (TextView) findViewById(R.id.tv);

		// Any other code, including REQUEST_SUCCESS, passes through the switch with no effect.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REQUEST_FAIL:
					app.Tip("fail");
					break;
				case REQUEST_DBLOG:
					app.Tip("dblog is created!");
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.btn:
				removeString();
				break;
		}
	}

	/**
	 * The input is a fixed paragraph plus an img that has only data-src and inline style. The
	 * sanitized string is written to the error log under an empty tag.
	 */
	private void removeString() {
		String s = "<p>abcd</p><p><img style=\"border-width: initial; border-style: initial; border-color: currentcolor; width: auto !important; visibility: visible !important; box-sizing: border-box !important;\" width=\"auto\" data-src=\"183923-09\"></p>";
		s = HtmlSanitizer.getInstance().sanitize(s);
		Log.e("", s);
	}

	/**
	 * Turns the HTML typed into et_url into plain text, so "&lt;b&gt;" comes back as "<b>". API 24
	 * and later use the flag form in compact mode, and older releases use the single-argument
	 * form.
	 */
	private String decodeStr() {
		String s = et_url.getText().toString();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			s = Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT).toString();
		} else {
			s = Html.fromHtml(s).toString();
		}
		return s;
	}
}
