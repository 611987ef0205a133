/*
 * These tests cover TagNowActivity against the stub server: writing a tag with a picture and a
 * mention, editing one's own tag, refusing an empty or another's tag, and suggesting tags for
 * content. signIn skips the login screen and writes the token, uid, expiry and API bases straight
 * into the app's settings. editor fires the editor page's load by hand and can report content
 * through the JS bridge. storedTag reads a user's tags back from the stub store.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.pelredor.neo.Views.RichEditor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class TagNowTest extends AppTestCase {

	/** Signs a new user in as the older sign-in does; its id. */
	static int signIn(String nick) throws Exception {
		// The stub creates the user and answers with JSON holding its token and id.
		JSONObject user = new JSONObject(post("http://stub.example/users", "nick=" + nick + "&password=secret1"));
		app().setStr(R.string.key_user_token, user.getString("token"));
		app().setStr(R.string.key_user_uid, String.valueOf(user.getInt("id")));
		// 3600000 ms is one hour, so the token does not expire during the test.
		app().setLong(R.string.key_user_expire, System.currentTimeMillis() + 3600000);
		app().setStr(R.string.key_api_tag, "http://api.sample.example/");
		app().setStr(R.string.key_api_img, "http://image.example/");
		app().setStr(R.string.key_api_cloud, "http://api.sample.example/");
		return user.getInt("id");
	}

	/** The editor's page has loaded; it then reports its content as the user writes. */
	static RichEditor editor(Activity a, String html) throws Exception {
		RichEditor editor = a.findViewById(R.id.cont_editor);
		// The shadowed WebView loads no page, so its page-finished callback is called by hand.
		shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor/rich_editor.html");
		// With null html, no content is reported.
		if (html != null) callBridge(editor, "RichEditorBridge", "onTextChange", html);
		return editor;
	}

	static JSONObject storedTag(int uid, String tag) throws Exception {
		JSONArray tags = new JSONArray(read("http://stub.example/old/tags?uid=" + uid));
		// Returns the first tag whose text equals tag exactly, or null when none does.
		for (int i = 0; i < tags.length(); i++) if (tags.getJSONObject(i).getString("tag").equals(tag)) return tags.getJSONObject(i);
		return null;
	}

	@Test
	public void writesTagWithImage() throws Exception {
		int uid = signIn("ann");
		TagNowActivity a = start(TagNowActivity.class, new Intent().putExtra("sbhide", false));
		editor(a, null);
		// The name holds '(', ')' and '+', and the inserted script must still contain the path
		// unchanged.
		File jpg = File.createTempFile("trip(1)+", ".jpg");
		// Writes an 800×600 black RGB JPEG with ImageIO, so the file is a real picture.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		a.findViewById(R.id.bar_img).performClick();
		// The image button starts a picker; its result is fed back with the file's URI.
		shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		assertTrue(shadowOf((RichEditor) a.findViewById(R.id.cont_editor)).getLastEvaluatedJavascript().contains("file://" + jpg.getPath()));
		editor(a, "<p>First day with @ann</p><img src=\"file://" + jpg.getPath() + "\" alt=\"trip\">");
		((EditText) a.findViewById(R.id.et_tag)).setText("travel，food");
		// The tags were typed with a full-width comma, but the tag is stored and looked up with a
		// plain one.
		shadowOf(a).clickMenuItem(R.id.action_push);
		waitFor(() -> "Tag sent".equals(lastToast()));
		JSONObject tag = storedTag(uid, "travel,food");
		// The upload replaces only the src; the alt attribute stays.
		assertTrue(tag.getString("cont").matches("<p>First day with @ann</p><img src=\"http://image.example/[^\"]+\" alt=\"trip\">"));
		assertEquals(1, tag.getJSONArray("img").length());
		// The @ann mention becomes an entry of the at list with nick ann.
		assertEquals("ann", tag.getJSONArray("at").getJSONObject(0).getString("nn"));
		// No privacy choice was made, and the stored tag is public.
		assertTrue(tag.getBoolean("pub"));
		assertEquals(TagsListActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals("travel,food", app().getStr(R.string.key_recent_tags));
		assertTrue(jpg.exists()); // the picked picture is the user's own
	}

	@Test
	public void editsOwnTag() throws Exception {
		int uid = signIn("bea");
		// Puts a tag straight into the stub store as a JSON body; _id is its id.
		String tid = new JSONObject(post("http://stub.example/old/tags", "{\"uid\":" + uid + ",\"tag\":\"old\",\"cont\":\"<p>notes</p>\",\"pub\":true}")).getString("_id");
		// The tid, tag, cont and pub extras open the activity on an existing tag, titled "Edit
		// tag".
		TagNowActivity a = start(TagNowActivity.class, new Intent().putExtra("tid", tid).putExtra("tag", "old").putExtra("cont", "<p>notes</p>").putExtra("pub", true));
		assertEquals("Edit tag", a.getSupportActionBar().getTitle().toString());
		editor(a, null);
		settle(600);
		EditText tags = a.findViewById(R.id.et_tag);
		assertEquals("old", tags.getText().toString());
		tags.append(",new");
		// action_priv makes the tag private, so it is stored with pub false.
		shadowOf(a).clickMenuItem(R.id.action_priv);
		shadowOf(a).clickMenuItem(R.id.action_push);
		waitFor(() -> "Tag updated".equals(lastToast()));
		assertTrue(a.isFinishing());
		JSONObject tag = storedTag(uid, "old,new");
		// The editor reported no change, so the content stays as it was.
		assertEquals("<p>notes</p>", tag.getString("cont"));
		assertEquals(false, tag.getBoolean("pub"));
	}

	@Test
	public void refusesEmptyTagAndOthersTag() throws Exception {
		int bob = signIn("bob");
		String tid = new JSONObject(post("http://stub.example/old/tags", "{\"uid\":" + bob + ",\"tag\":\"bobs\",\"cont\":\"\"}")).getString("_id");
		// Signing in cid overwrites bob's settings, so cid now edits a tag bob owns.
		signIn("cid");
		TagNowActivity a = start(TagNowActivity.class, new Intent().putExtra("sbhide", false));
		editor(a, "<p>no tags</p>");
		shadowOf(a).clickMenuItem(R.id.action_push);
		// The refusal of an empty tag field is shown at once, with no wait for the server.
		assertEquals("Write at least one tag", lastToast());
		a = start(TagNowActivity.class, new Intent().putExtra("tid", tid).putExtra("tag", "bobs").putExtra("cont", ""));
		editor(a, null);
		settle(600);
		shadowOf(a).clickMenuItem(R.id.action_push);
		waitFor(() -> "Not your tag".equals(lastToast()));
		assertEquals("Tag not updated", a.getSupportActionBar().getTitle().toString());
		// bob's tag is still stored unchanged.
		assertEquals("bobs", storedTag(bob, "bobs").getString("tag"));
	}

	@Test
	public void suggestsTagsOfContent() throws Exception {
		int dan = signIn("dan");
		for (String t : new String[] {"travel,food", "travel,food,sea", "travel"})
			post("http://stub.example/old/tags", "{\"uid\":" + dan + ",\"tag\":\"" + t + "\",\"cont\":\"\",\"type\":{\"cms\":{\"cid\":\"c7\"}}}");
		TagNowActivity a = start(TagNowActivity.class, new Intent().putExtra("cid", "c7").putExtra("title", "Trip").putExtra("cont", "<p>by sea</p>"));
		RichEditor editor = editor(a, null);
		EditText tags = a.findViewById(R.id.et_tag);
		// The suggestion is travel,food,sea, which holds each word of the three tags on c7.
		waitFor(() -> "travel,food,sea".equals(tags.getText().toString()));
		settle(600);
		// The title passed in is put ahead of the content as an h1.
		assertEquals("<h1>Trip</h1><p>by sea</p>", editor.getHtml());
	}
}
