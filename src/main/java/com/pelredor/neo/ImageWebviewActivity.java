/*
 * Full-screen viewer that shows one image, whose address arrives in the image_url extra, inside a
 * zoomable WebView. The address is wrapped in a generated HTML page and loaded as data, while a
 * progress bar tracks loading. Pinch zoom stays on, but the on-screen zoom buttons are hidden:
 * newer releases use a settings call and older ones use reflection.
 */
package com.pelredor.neo;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;

public class ImageWebviewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are set before super.onCreate and setContentView, so the first layout is
		// already full-screen.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra("image_url");

		setContentView(R.layout.activity_image_webview);

		WebView mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setBackgroundColor(Color.parseColor("#DDE7F0"));
		final ProgressBar pbar = (ProgressBar) findViewById(R.id.progressBar);

		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		// Only API 12 and above take this branch. API 11 and lower use the reflection path.
		if (Build.VERSION.SDK_INT > 11) {
			setting.setDisplayZoomControls(false);
		} else {
			setZoomControlGone(mWebView);
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Every progress update shows the bar. It is hidden only by onPageFinished or
				// onReceivedError, so it stays up until loading ends either way.
				pbar.setVisibility(View.VISIBLE);
				pbar.setProgress(newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				pbar.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});

		// A missing or empty extra leaves the view blank. The base URL is null, so a relative src
		// has nothing to resolve against.
		if (url != null && !url.equalsIgnoreCase("")) {
			mWebView.loadDataWithBaseURL(null, getHTML(url),
					"text/html", "utf-8", null);
		}
	}

	/**
	 * The URL is HTML-escaped so that quotes or ampersands cannot end the src attribute early. A
	 * full-size single-cell table with a centred cell keeps the image centred.
	 */
	private String getHTML(String url) {
		return "<html>" +
				"<head>" +
				"<style>*{padding:0 !important;margin:0;-webkit-tap-highlight-color:rgba(0, 0, 0, 0);}html{background:rgba(243, 246, 249, 0.01);text-align:center;}" +
				"img{vertical-align:middle;}</style>" +
				"</head>" +
				"<body>" +
				"<table style=\"width: 100%;height:100%;margin:0px;padding:0px;\">" +
				"<td align=\"center\">" +
				"<img src=\"" + TextUtils.htmlEncode(url) + "\" width=\"100%\"/>" +
				"</td>" +
				"</table>" +
				"</body>" +
				"</html>";
	}

	/**
	 * Puts a new controller, with its zoom controls already hidden, into the WebView's private
	 * mZoomButtonsController field. If the field is absent or cannot be set, the exception is
	 * printed and the default controls remain.
	 */
	public void setZoomControlGone(View view) {
		Class classType;
		Field field;
		try {
			classType = WebView.class;
			field = classType.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
}
