/*
 * These tests cover what other apps hand to the app through system intents. Shares of text or
 * pictures (ACTION_SEND and ACTION_SEND_MULTIPLE) open TagNowActivity. VIEW links go through
 * ContActivity, which passes them to ConversationActivity or WebToTagActivity. A web search
 * (ACTION_WEB_SEARCH) opens PullActivity. Each test first puts its users, tags or pages on the
 * stub server, then starts the screen with a resolved intent. It checks what the screen shows or
 * what the server ends up storing. send drives a share until it is sent and reads the stored tag
 * back through TagNowTest.storedTag.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelredor.neo.Views.RichEditor;
import com.pelredor.neo.activity.ConversationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What other apps hand to the app through the system: shares, links and a web search. */
public class SystemEntryPointsTest extends AppTestCase {

	/** A picture in a sent tag, once uploaded. */
	private static final String UPLOADED = "<img src=\"http://image.example/[^\"]+\">";

	/** The loaded editor reports the content, the tags are typed and sent: the tag as the stand-in keeps it. */
	private static JSONObject send(TagNowActivity a, String html, String tags) throws Exception {
		// The shadowed WebView runs no script, so the content the activity sends is the html given
		// here, not what the shared data put into the editor.
		callBridge(a.findViewById(R.id.cont_editor), "RichEditorBridge", "onTextChange", html);
		type(a, R.id.et_tag, tags);
		shadowOf(a).clickMenuItem(R.id.action_push);
		// The activity finishing is what marks the send as done; only after that is the toast
		// checked and the store read.
		waitFor(a::isFinishing);
		assertEquals("Tag sent", lastToast());
		// The uid saved at sign-in picks whose tags are read. storedTag gives null when no tag has
		// exactly this text, and the callers' getString would then throw.
		return TagNowTest.storedTag(Integer.parseInt(app().getStr(R.string.key_user_uid)), tags);
	}

	@Test
	public void sharedTextAndPicturesAreTaggedAfterTheOlderSignIn() throws Exception {
		PeopleTest.user("sharer");
		// Nobody is signed in yet, so the share first starts LoginActivity, and the shared text
		// waits for its result.
		TagNowActivity a = start(TagNowActivity.class, resolved(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "a shared thought"), TagNowActivity.class));
		Intent login = waitForStarted(a);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// signInOn runs the login screen for this nick, and its result code is handed back to the
		// waiting share as an activity result.
		shadowOf(a).receiveResult(login, shadowOf(signInOn(login, "sharer")).getResultCode(), null);
		RichEditor editor = TagNowTest.editor(a, null);
		assertEquals("a shared thought", editor.getHtml());
		assertEquals("a shared thought", send(a, "a shared thought", "shared").getString("cont"));

		// A PNG with a caption, then two pictures: each goes into the editor and is sent with the tag
		// (which then deletes the files it sent).
		File png = png("cat.png");
		a = start(TagNowActivity.class, resolved(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)).putExtra(Intent.EXTRA_TEXT, "my cat"), TagNowActivity.class));
		editor = TagNowTest.editor(a, null);
		assertEquals("my cat", editor.getHtml());
		assertTrue(shadowOf(editor).getLastEvaluatedJavascript().startsWith("RE.insertImage(\"file://" + png + "\""));
		assertTrue(send(a, "<p>my cat</p><img src=\"file://" + png + "\">", "cat").getString("cont").matches("<p>my cat</p>" + UPLOADED));
		png = png("bird.png");
		File jpg = picture(new File(app().getCacheDir(), "dog.jpg"));
		a = start(TagNowActivity.class, resolved(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(png), Uri.fromFile(jpg)))), TagNowActivity.class));
		editor = TagNowTest.editor(a, null);
		// With two streams, the last script run inserts the second one, the JPEG.
		assertTrue(shadowOf(editor).getLastEvaluatedJavascript().startsWith("RE.insertImage(\"file://" + jpg + "\""));
		String pets = send(a, "<img src=\"file://" + png + "\"><img src=\"file://" + jpg + "\">", "pets").getString("cont");
		// No EXTRA_TEXT was given, so the content is the two uploaded pictures alone.
		assertTrue(pets, pets.matches(UPLOADED + UPLOADED));
	}

	/** ContActivity made by the system for a VIEW of the link, as a browser or another app opens it; the screen it hands on to. */
	private static Intent opened(String link) {
		// BROWSABLE is the category a browser adds when it hands a link on.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ContActivity page = Robolectric.buildActivity(ContActivity.class, resolved(view, ContActivity.class)).create().get();
		// ContActivity finishes in onCreate and starts exactly one screen; the second nextStarted
		// giving null shows there is no other.
		assertTrue(page.isFinishing());
		Intent next = nextStarted(page);
		assertNull(nextStarted(page));
		return next;
	}

	@Test
	public void aTagLinkOpensTheTagAndAnotherLinkIsMadeATag() throws Exception {
		String tid = OldTagScreensTest.tag(PeopleTest.user("linker"), "lighthouse");
		signInOn(new Intent().putExtra(LoginActivity.NEEDRESULT, true), "linker");
		// The app's own scheme carries the tag id through as the tid extra.
		assertEquals(tid, opened("pelredor://tag/" + tid).getStringExtra("tid"));
		Intent tag = opened("http://pelredor.com/tag/" + tid);
		assertEquals(ConversationActivity.class.getName(), tag.getComponent().getClassName());
		ConversationActivity conversation = start(ConversationActivity.class, tag);
		waitFor(() -> text(conversation, R.id.tag).equals("lighthouse"));

		// Registers the page's html on the stub server, so crawling that address gets it.
		post("http://stub.example/pages", "url=http://news.example/lighthouse&html="
				+ URLEncoder.encode("<html><head><title>Lighthouse</title></head><body><p>A lamp at night</p></body></html>", "UTF-8"));
		Intent crawl = opened("http://news.example/lighthouse");
		assertEquals(WebToTagActivity.class.getName(), crawl.getComponent().getClassName());
		WebToTagActivity page = start(WebToTagActivity.class, crawl);
		waitFor(page::isFinishing);
		Intent tagNow = nextStarted(page);
		assertEquals(TagNowActivity.class.getName(), tagNow.getComponent().getClassName());
		// The page title becomes an h1 ahead of the body's paragraph in the clip.
		assertTrue(tagNow.getStringExtra("clip").startsWith("<h1>Lighthouse</h1><p>A lamp at night</p>"));
	}

	@Test
	public void aWebSearchShowsTheCloudAndListsOfItsWords() throws Exception {
		JSONObject me = PeopleTest.user("searcher");
		OldTagScreensTest.tag(me, "loquat,yuzu,honey");
		// Both tags hold loquat, but only the first also holds yuzu.
		OldTagScreensTest.tag(me, "loquat,lime");
		signInOn(new Intent().putExtra(LoginActivity.NEEDRESULT, true), "searcher");
		PullActivity page = start(PullActivity.class, resolved(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "loquat,yuzu"), PullActivity.class));
		waitFor(() -> OldPullContentTest.rows(page, 6) == 1); // mine, with the cloud of the words that come with both
		assertEquals("loquat,yuzu,honey", OldTagScreensTest.row(OldPullContentTest.pullList(page, 6), 0, R.id.tv_title));
		// The cloud view's private nodes list is read by reflection, taking each node's word
		// field.
		List<Object> nodes = ReflectionHelpers.getField(page.findViewById(R.id.cloudview), "nodes");
		List<String> cloud = new ArrayList<>();
		for (Object node : nodes) cloud.add(ReflectionHelpers.getField(node, "word"));
		// honey comes only with the tag that holds both searched words.
		assertTrue(cloud.toString(), cloud.contains("honey"));

		// No words: nothing is asked, and the title and lists stay empty.
		PullActivity none = start(PullActivity.class, resolved(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, " "), PullActivity.class));
		// Gives the activity time to send any request before the test checks that nothing
		// happened.
		settle(500);
		assertEquals("", text(none, R.id.pull_title));
		// The loading view is hidden, since no request was started.
		assertEquals(View.GONE, none.findViewById(R.id.loading).getVisibility());
		assertEquals(0, OldPullContentTest.rows(none, 6));
	}
}
