package com.pelredor.neo;

import android.os.Bundle;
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
		showUpButton();

		WebView wv = (WebView) findViewById(R.id.wv);
		// Links inside the protocol open here too, not in a browser.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(PROTOCOL_URL);
	}
}
