/*
 * Loads an article in two requests and shows each result as it arrives. The rapi reply, parsed by
 * Artcl, fills the title and site and shows the digest as html. Only then is the content fetched
 * from the static storage, replacing the digest. requsetOnSuccess does no view work itself; it
 * posts message codes to the handler, which changes the views or closes the screen. The field
 * content always holds the html on screen, and the menu passes it to the next screen.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelredor.neo.Models.Artcl;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one article, whose id comes in the int extra "article_id": its title and site (rapi
 * articles/<id>, read by Artcl), its digest until its content (from the articles storage) is
 * loaded, and a tap on the site opens the original page. Its menu shows the article's key points
 * (KeyPointsActivity) and quotes it in a new dblog (CreateDblogActivity, with its title and content).
 */
public class ArticleActivity extends BaseActivity {

	/**
	 * Request codes that tell requsetOnSuccess which of the two replies it has.
	 */
	private static final int REQUEST_LOAD_ARTICLE = 100;
	private static final int REQUEST_LOAD_CONTENT = 101;

	/** Handler codes; they must not reuse BaseActivity's overlay codes 1 to 7. */
	private static final int SHOW_ARTICLE = 10;
	private static final int SHOW_CONTENT = 11;
	/**
	 * arg1 carries a string resource to show as a tip before closing, or 0 to close without one.
	 */
	private static final int LOAD_FAILED = 12;

	private int article_id;
	/**
	 * Null until the article reply is parsed; the menu and the site link check it.
	 */
	private Artcl.ArticleBean article;
	/** The article's html as shown: its digest, then its content. */
	private String content;

	private TextView tv_title;
	private TextView tv_site;
	private WebView wv_content;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		showUpButton().setTitle(R.string.page_title_article);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_site = (TextView) findViewById(R.id.tv_site);
		tv_site.setOnClickListener(this);
		wv_content = (WebView) findViewById(R.id.wv_content);
		wv_content.getSettings().setDefaultTextEncodingName("utf-8");

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case SHOW_ARTICLE:
						tv_title.setText(article.title);
						tv_site.setText(article.site_name);
						// The digest is html-escaped and wrapped in a paragraph, so a digest a<b
						// shows as <p>a&lt;b</p>; an empty digest gives an empty page.
						showHtml(content = TextUtils.isEmpty(article.digest) ? ""
								: "<p>" + TextUtils.htmlEncode(article.digest) + "</p>");
						break;
					case SHOW_CONTENT:
						showHtml(content = (String) msg.obj);
						break;
					case LOAD_FAILED:
						// A zero arg1, sent when the reply could not be read, closes the screen
						// with no tip.
						if (msg.arg1 != 0)
							Tip(msg.arg1);
						finish();
						break;
				}
			}
		};

		// Falls back to -1 when the extra is missing; the request is then sent for articles/-1.
		article_id = getIntent().getIntExtra("article_id", -1);
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = "get";
		params.url = "articles/" + article_id;
		params.request_code = REQUEST_LOAD_ARTICLE;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	private void showHtml(String html) {
		wv_content.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	private void loadContent() {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "static";
		params.method = "get";
		// The content is read from the static storage, keyed by the article id rather than fetched
		// through rapi.
		params.url = WebUtils.get_qiniu_url(String.valueOf(article_id), WebUtils.QINIU_ARTICLES_CONTENT, -1);
		params.request_code = REQUEST_LOAD_CONTENT;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		switch (request_code) {
			case REQUEST_LOAD_ARTICLE:
				// A missing article closes the screen with a tip, and false reports the reply as
				// an error.
				if (WebUtils.KEY_ERROR_NOT_EXIST.equals(result)) {
					handler.obtainMessage(LOAD_FAILED, R.string.tip_article_not_exist, 0).sendToTarget();
					return false;
				}
				Artcl.ArtclBean artcl = null;
				try {
					JSONObject json = new JSONObject(result);
					// A reply with no article, or a null one, leaves artcl null and ends in the
					// same close as a parse error.
					if (json.has("article") && !json.isNull("article"))
						artcl = Artcl.json2bean(json);
				} catch (JSONException e) {
					// WebUtils has told the error already.
					e.printStackTrace();
				}
				if (artcl == null) {
					handler.obtainMessage(LOAD_FAILED, 0, 0).sendToTarget();
					return false;
				}
				// article must be set before SHOW_ARTICLE is sent, because the handler reads its
				// fields.
				article = artcl.article_bean;
				handler.sendEmptyMessage(SHOW_ARTICLE);
				// The content is requested only after the article is shown, so its html later
				// replaces the digest.
				loadContent();
				break;
			case REQUEST_LOAD_CONTENT:
				// An empty content reply keeps the digest on screen.
				if (!TextUtils.isEmpty(result))
					handler.obtainMessage(SHOW_CONTENT, result).sendToTarget();
				break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_article, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Before the article loads, every item goes to the default handling, so BaseActivity's up
		// button still closes the screen.
		if (article == null) return super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.action_key_points:
				intent = new Intent(this, KeyPointsActivity.class);
				intent.putExtra("type", KeyPointsActivity.TYPE_ARTICLE);
				break;
			case R.id.action_quote:
				intent = new Intent(this, CreateDblogActivity.class);
				intent.putExtra("title", article.title);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Both target screens get the id and whichever html is on screen, digest or content.
		intent.putExtra("article_id", article_id);
		intent.putExtra("content", content);
		startActivity(intent);
		return true;
	}

	@Override
	public void onClick(View v) {
		// The tap does nothing until the article is loaded with a non-empty url.
		if (v.getId() == R.id.tv_site && article != null && !TextUtils.isEmpty(article.url)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.url)));
		}
	}
}
