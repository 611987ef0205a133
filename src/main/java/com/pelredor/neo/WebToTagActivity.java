package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelredor.neo.utils.AsyncCrawl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Turns a web page into a tag: reads the page of a link (typed or pasted, or given in the "url"
 * extra, which starts the reading at once), takes its title and text, and hands them to
 * TagNowActivity as the content of a new tag, with the link to the page at its end.
 */
public class WebToTagActivity extends BaseActivity {

	/** Handler codes; they must not reuse BaseActivity's overlay codes 1 to 7. */
	private static final int PAGE_READ = 10;
	private static final int PAGE_FAILED = 11;

	private EditText et_url;
	private View btn_fetch;
	private ProgressBar pbar;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_to_tag);
		setTitle(R.string.page_title_web_to_tag);
		showUpButton();

		et_url = (EditText) findViewById(R.id.et_url);
		btn_fetch = findViewById(R.id.btn_fetch);
		btn_fetch.setOnClickListener(this);
		pbar = (ProgressBar) findViewById(R.id.pbar);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case PAGE_READ:
						Intent intent = new Intent(WebToTagActivity.this, TagNowActivity.class);
						intent.putExtra("clip", (String) msg.obj);
						startActivity(intent);
						finish();
						break;
					case PAGE_FAILED:
						setReading(false);
						Tip(R.string.tip_fail_to_fetch_page);
						break;
				}
			}
		};

		String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(url)) {
			et_url.setText(url);
			readPage();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_fetch)
			readPage();
	}

	private void setReading(boolean is_reading) {
		pbar.setVisibility(is_reading ? View.VISIBLE : View.GONE);
		btn_fetch.setEnabled(!is_reading);
	}

	private void readPage() {
		// The field may hold a whole pasted paragraph; the first link in it is read.
		final String url = AsyncCrawl.extractUrl(et_url.getText().toString(), this);
		if (url.equals("")) {
			Tip(R.string.tip_invalid_url);
			return;
		}
		setReading(true);
		new Thread() {
			@Override
			public void run() {
				try {
					Document doc = Jsoup.connect(url).followRedirects(true).timeout(15000).get();
					handler.obtainMessage(PAGE_READ, toHtml(doc, url)).sendToTarget();
				} catch (Exception e) {
					// an error status, a time-out, or no html page
					e.printStackTrace();
					handler.sendEmptyMessage(PAGE_FAILED);
				}
			}
		}.start();
	}

	/**
	 * The title as a heading, the page's paragraphs (its whole text when it has none) and the
	 * link, all as escaped text.
	 */
	private static String toHtml(Document doc, String url) {
		StringBuilder html = new StringBuilder();
		if (!TextUtils.isEmpty(doc.title().trim()))
			html.append("<h1>").append(TextUtils.htmlEncode(doc.title().trim())).append("</h1>");
		boolean has_paragraph = false;
		for (Element p : doc.select("p")) {
			String text = p.text().trim();
			if (text.length() > 0) {
				html.append("<p>").append(TextUtils.htmlEncode(text)).append("</p>");
				has_paragraph = true;
			}
		}
		if (!has_paragraph && doc.body() != null && doc.body().text().trim().length() > 0)
			html.append("<p>").append(TextUtils.htmlEncode(doc.body().text().trim())).append("</p>");
		String link = TextUtils.htmlEncode(url);
		html.append("<p><a href=\"").append(link).append("\">").append(link).append("</a></p>");
		return html.toString();
	}
}
