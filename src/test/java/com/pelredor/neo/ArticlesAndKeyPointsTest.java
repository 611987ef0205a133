/*
 * Drives the article screens from the list to the quoting editor. Two articles are posted, and the
 * recommended list, hosted in a bare activity, opens the first row. The article screen's menu is
 * then checked: it opens key points with the same article id, and an editor whose body is the
 * article as a heading plus its content. A dblog's key points page is fed through its JavaScript
 * bridge, and the Base64 parameters it loads are decoded and compared. The last test loads an
 * image into the viewer, presses the evaluate screen's button and checks the image markup it logs.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelredor.neo.Fragments.ArticlesListFragment;

import com.pelredor.neo.Views.RichEditor;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ArticlesAndKeyPointsTest extends DblogTestCase {

	/**
	 * Posts one article as form fields, and the title is reused in the url and digest, so titles
	 * here carry no spaces or ampersands. In the content a '+' stands for a space, which is why
	 * the web view check further on expects "Hills rise".
	 */
	private static String article(String title, String tags, String content) throws Exception {
		return post("http://stub.example/articles", "title=" + title + "&site_name=news.example&url=http://news.example/" + title
				+ "&digest=About+" + title + "&tags=" + tags + "&content=" + content);
	}

	@Test
	public void recommendedArticlesOpenOne() throws Exception {
		signIn("lou");
		article("Rivers", "water", "<p>Rivers+run</p>");
		article("Hills", "walks", "<p>Hills+rise</p>");
		// A bare screen hosts the recommended articles, as the home's pager does.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Bundle args = new Bundle();
		args.putInt("fragment_type", ArticlesListFragment.TYPE_RECOMMEND);
		ArticlesListFragment f = ArticlesListFragment.newInstance(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		f.setUserVisibleHint(true);
		RecyclerView rv = f.getView().findViewById(R.id.list);
		waitFor(() -> rv.getAdapter().getItemCount() >= 2);
		settle(100);
		// Row 0 is Hills, the article posted last, so the opened screen must show that title.
		rv.findViewHolderForAdapterPosition(0).itemView.performClick();

		ArticleActivity a = start(ArticleActivity.class, nextStarted(host));
		waitFor(() -> "Hills".equals(((TextView) a.findViewById(R.id.tv_title)).getText().toString()));
		WebView wv = a.findViewById(R.id.wv_content);
		waitFor(() -> "<p>Hills rise</p>".equals(shadowOf(wv).getLastLoadDataWithBaseURL().data));
		// Its menu: the key points, and a new dblog that quotes it.
		shadowOf(a).clickMenuItem(R.id.action_key_points);
		Intent points = nextStarted(a);
		assertEquals(KeyPointsActivity.TYPE_ARTICLE, points.getIntExtra("type", -1));
		assertEquals(a.getIntent().getIntExtra("article_id", -1), points.getIntExtra("article_id", -2));
		shadowOf(a).clickMenuItem(R.id.action_quote);
		CreateDblogActivity quote = start(CreateDblogActivity.class, nextStarted(a));
		RichEditor editor = quote.findViewById(R.id.rich_editor);
		// Reports the editor page as loaded so the screen takes the quoted article from its
		// intent; the settle gives it time to place the heading and body.
		shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor/rich_editor.html");
		settle(300);
		assertEquals("<h1>Hills</h1><div><p>Hills rise</p></div>", editor.getHtml());
	}

	@Test
	public void keyPointsOfADblog() throws Exception {
		signIn("max");
		int id = publish(session, "hike,lake", false);
		String ned = otherUser("ned").getString("session");
		publish(ned, "hike,boots", false);
		publish(ned, "lake", false);
		article("Shores", "lake,pines", "<p>Shores</p>");
		KeyPointsActivity k = start(KeyPointsActivity.class, new Intent().putExtra("type", KeyPointsActivity.TYPE_DBLOG)
				.putExtra("dblog_id", id).putExtra("content", "<p>A lake trip</p>"));
		WebView wv = k.findViewById(R.id.wv);
		// The page's ready call over the jsObject bridge is what makes the screen answer with a
		// set_params(...) URL.
		callBridge(wv, "jsObject", "ready");
		waitFor(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:set_params("));
		// Splitting on double quotes puts the first quoted argument at index 1 and the second at
		// index 3; both are Base64 text.
		String[] params = shadowOf(wv).getLastLoadedUrl().split("\"");
		JSONArray points = new JSONArray(new String(Base64.decode(params[1], Base64.DEFAULT), "UTF-8"));
		// Points follow the dblog's tags in order, hike then lake, each paired with the other tags
		// seen beside it in ned's hike,boots dblog and the lake,pines article.
		assertEquals("{\"tag\":\"hike\",\"correlated_tags\":[\"boots\"]}", points.getJSONObject(0).toString());
		assertEquals("{\"tag\":\"lake\",\"correlated_tags\":[\"pines\"]}", points.getJSONObject(1).toString());
		// The second parameter is the intent's content with its HTML tags removed.
		assertEquals("A lake trip", new String(Base64.decode(params[3], Base64.DEFAULT), "UTF-8"));
	}

	@Test
	public void imageViewerAndSanitizer() throws Exception {
		ImageWebviewActivity i = start(ImageWebviewActivity.class, new Intent().putExtra("image_url", "http://inline-pictures.example/1-2"));
		WebView wv = i.findViewById(R.id.webView);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("<img src=\"http://inline-pictures.example/1-2\""));

		EvaluateActivity e = start(EvaluateActivity.class, new Intent());
		e.findViewById(R.id.btn).performClick();
		// The evaluate button's output is taken from the newest log entry.
		String out = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg;
		assertTrue(out.contains("<img style=\"") && out.contains("data-src=\"183923-09\""));
	}
}
