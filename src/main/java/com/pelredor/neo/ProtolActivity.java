package com.pelredor.neo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The user protocol (terms of use), the page that the app keeps on its site, shown in a WebView.
 */
public class ProtolActivity extends BaseActivity {

	/** The protocol page, as the registration screen opens it. */
	private static final String PROTOCOL_URL = "http://www.appsite.example/register/protocol";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protol);
		setTitle(R.string.page_title_protocol);
		ActionBar action_bar = getSupportActionBar();
		if (action_bar != null)
			action_bar.setDisplayHomeAsUpEnabled(true);

		WebView wv = (WebView) findViewById(R.id.wv);
		// Links inside the protocol open here too, not in a browser.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(PROTOCOL_URL);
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
