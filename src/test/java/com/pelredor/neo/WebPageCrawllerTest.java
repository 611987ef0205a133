package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Views.RichEditor;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

/**
 * This test follows a link pasted into CreateDblogActivity until it becomes a dblog of the page. A
 * selectors row gives the site's rules, the stub server serves the page's html, and another user's
 * published tag makes serene a tag the server knows. Once the editor page loads, the clip's link
 * starts an automatic crawl. DblogActivity then makes the dblog, whose tags and content are read
 * back from the server.
 */
public class WebPageCrawllerTest extends DblogTestCase {

	@Test
	public void aLinkInTheEditorBecomesADblogOfThePage() throws Exception {
		signIn("ola");
		// pam publishes serene, so the server knows the tag that the page text holds.
		publish(otherUser("pam").getString("session"), "serene", false);
		// A site's rules, as UpdateService keeps them from the server's selector list.
		DBManager.getInstance(app()).insertData("selectors", new String[]{"site_id", "site_name", "channel_id", "link_pattern",
				"link_prefix", "home_page", "title_pattern", "author_pattern", "content_pattern", "extra_pattern", "tags_pattern",
				"source", "priority", "wrapper", "wrapper_style", "user_agent", "is_keep_title", "remove_eles", "img_prefix", "img_src"},
				new Object[]{7, "News", "news", "http://news\\.example/trains/\\d+", "http://news\\.example", "http://news.example/",
						"h1.t", "div.by", "div.c", "", "", "News", 1, "", "", "", 0, ".ad", "http://news.example", "data-original"},
				new String[]{"int", "string", "string", "string", "string", "string", "string", "string", "string", "string",
						"string", "string", "int", "string", "string", "string", "int", "string", "string", "string"});
		// The page has an ad block and an image with a relative data-original path, both handled
		// by the selector row.
		post("http://stub.example/pages", "url=http://news.example/trains/1&html=" + URLEncoder.encode("<html><body>"
				+ "<h1 class=\"t\">Slow travel</h1><div class=\"by\">Lea</div><div class=\"c\"><p>Trains are serene.</p>"
				+ "<img data-original=\"/img/1.png\"><div class=\"ad\">Buy now</div></div></body></html>", "UTF-8"));

		CreateDblogActivity editor = start(CreateDblogActivity.class, new Intent().putExtra("clip", "see http://news.example/trains/1 now"));
		RichEditor re = editor.findViewById(R.id.rich_editor);
		// The editor page's load is fired by hand, and only then does the clip's link start the
		// crawl.
		shadowOf(re).getWebViewClient().onPageFinished(re, "file:///android_asset/editor/rich_editor.html");
		Intent crawl = waitForStarted(editor);
		// The crawl intent is flagged as automatic.
		assertTrue(crawl.getBooleanExtra("is_auto_crawl", false));

		DblogActivity d = start(DblogActivity.class, crawl);
		// Waits until the dblog's tags are shown, which means it has been made.
		waitFor(() -> ((TextView) d.findViewById(R.id.tv_tags)).getText().toString().contains("serene"));
		JSONObject dblog = ((JSONObject) api(session, "GET", "dblogs", null)).getJSONArray("dblogs").getJSONObject(0);
		// Its tags: a short paragraph of the page ("Lea") and a tag known to the server that the text holds.
		assertEquals(new HashSet<>(Arrays.asList("Lea", "serene")), new HashSet<>(Arrays.asList(
				dblog.getJSONArray("tags").getString(0), dblog.getJSONArray("tags").getString(1))));
		// Whitespace between tags is removed, so the html can be compared as one string.
		String content = read("http://dblogs.example/" + dblog.getInt("_id")).replaceAll(">\\s+<", "><").trim();
		assertTrue(content.startsWith("<h1>Slow travel</h1><p>Lea</p><p>Trains are serene.</p>"));
		assertTrue(content.contains("<img src=\"http://news.example/img/1.png\">"));
		// A Source link to the crawled page is added.
		assertTrue(content.contains("<a href=\"http://news.example/trains/1\">Source</a>"));
		// The .ad element listed in remove_eles is dropped.
		assertFalse(content.contains("Buy now"));
	}
}
