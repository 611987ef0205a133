/*
 * Tests the older tag screens: the user's own and another user's tag lists with their open, edit
 * and tag-now actions, the related-tags editor, ContActivity for a bare web page or a shared link,
 * and WebToTagActivity turning a fetched page into a tag. The static helpers are shared with the
 * other older-screen tests. signIn creates a user with password secret1 and points the tag, image
 * and cloud API preferences at the test servers. tag posts a public tag and returns its id.
 * answer, row and list drive dialogs and read rows.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The older tag screens: tag lists, custom tags, the pull cloud, a content. */
public class OldTagScreensTest extends AppTestCase {

	/** A new user signed in as the older sign-in leaves it. */
	static JSONObject signIn(String nick) throws Exception {
		// The password is the one modifyPassword later types as the old password.
		JSONObject user = new JSONObject(post("http://stub.example/users", "nick=" + nick + "&password=secret1"));
		app().setStr(R.string.key_user_token, user.getString("token"));
		app().setStr(R.string.key_user_uid, user.getString("id"));
		app().setStr(R.string.key_user_nick, nick);
		// These three preferences send the older screens' requests to the test servers.
		app().setStr(R.string.key_api_tag, "http://api.sample.example/");
		app().setStr(R.string.key_api_img, "http://image.example/");
		app().setStr(R.string.key_api_cloud, "http://api.sample.example/");
		return user;
	}

	static String tag(JSONObject author, String words) throws Exception {
		// The body is a public tag that is neither forwarded nor tied to a content, with the words
		// wrapped in a paragraph as its content. The server's answer gives its _id.
		return new JSONObject(post("http://stub.example/old/tags", new JSONObject().put("uid", author.getInt("id")).put("tag", words)
				.put("cont", "<p>on " + words + "</p>").put("pub", true).put("cms", 0).put("img", new JSONArray())
				.put("type", new JSONObject().put("isfwd", false).put("iscms", false)).toString())).getString("_id");
	}

	static ListView list(android.app.Activity a) {
		return a.findViewById(android.R.id.list);
	}

	@Test
	public void ownTagsListAndOpen() throws Exception {
		JSONObject me = signIn("lOwn");
		tag(me, "apples");
		String pears = tag(me, "pears");
		TagsListActivity page = start(TagsListActivity.class, new Intent());
		waitFor(() -> list(page).getAdapter() != null && list(page).getAdapter().getCount() == 2);
		assertEquals("My tags", String.valueOf(page.getSupportActionBar().getTitle()));
		ListView l = list(page);
		// Newest first: pears, posted second, is row 0.
		assertEquals("pears", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.tv_title)).getText().toString());
		// Clicking a row opens ConversationActivity on that tag's id.
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		Intent open = nextStarted(page);
		assertEquals(com.pelredor.neo.activity.ConversationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(pears, open.getStringExtra("tid"));

		// A long press shows the row's bar: edit opens the tag in the tag-now screen, to load.
		View item = l.getAdapter().getView(0, null, l);
		// The listener is called with the same row object whose opbar is checked next, so the
		// visibility change shows on it.
		l.getOnItemLongClickListener().onItemLongClick(l, item, 0, 0);
		assertEquals(View.VISIBLE, item.findViewById(R.id.opbar).getVisibility());
		item.findViewById(R.id.btn_edit).performClick();
		Intent edit = nextStarted(page);
		assertEquals(TagNowActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(pears, edit.getStringExtra("tid"));
		assertTrue(edit.getBooleanExtra("needload", false));

		// The tag-now item offers a web page or writing; writing leaves this screen.
		shadowOf(page).clickMenuItem(R.id.action_tagnow);
		// ll_write is one of the choices the menu item shows. Clicking it both starts
		// TagNowActivity and finishes the list.
		page.findViewById(R.id.ll_write).performClick();
		assertEquals(TagNowActivity.class.getName(), nextStarted(page).getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void anotherUsersTags() throws Exception {
		signIn("lViewer");
		JSONObject ta = PeopleTest.user("lTa");
		tag(ta, "rivers");
		tag(ta, "hills");
		// With the quid and nick extras, the list shows that user's tags under a title that starts
		// with the nick.
		TagsListActivity page = start(TagsListActivity.class, new Intent().putExtra("quid", ta.getString("id")).putExtra("nick", "lTa"));
		waitFor(() -> list(page).getAdapter() != null && list(page).getAdapter().getCount() == 2);
		assertTrue(String.valueOf(page.getSupportActionBar().getTitle()).startsWith("lTa"));
	}

	/** Answers the dialog that is showing: types into its field (if any) and presses OK. */
	static void answer(String text) {
		// Only the latest dialog is answered. A null text suits dialogs without a field, such as
		// confirmations. Idling the main looper afterwards runs pending main-thread work, so
		// toasts and list changes show before the next assertion.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (text != null) ((EditText) d.findViewById(R.id.et)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String row(ListView l, int position, int id) {
		// Builds the row fresh with a null convertView and reads the text of the view with the
		// given id.
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
	}

	@Test
	public void customTagsAddEditDeleteReset() throws Exception {
		JSONObject me = signIn("lCustom");
		// The core and related extras seed the list: one leading row plus apple and pear gives 1 +
		// 2.
		CustomTagsActivity page = start(CustomTagsActivity.class, new Intent().putExtra("core", "fruit").putExtra("related", "apple,pear"));
		ListView l = (ListView) page.findViewById(R.id.lv_tags);
		// The related tags the test server stores for this user and core word, read back as JSON.
		String stored = "http://stub.example/old/reltags?uid=" + me.getString("id") + "&word=fruit";
		assertEquals(1 + 2, l.getAdapter().getCount());

		page.findViewById(R.id.tv_add).performClick();
		answer("a,b"); // a comma is refused
		assertEquals("A tag cannot hold a comma", lastToast());
		page.findViewById(R.id.tv_add).performClick();
		// A blank entry counts as empty, so the next add still starts from two tags.
		answer("  "); // an empty tag sends nothing
		page.findViewById(R.id.tv_add).performClick();
		answer("plum");
		// plum is appended after pear, making 3 tags.
		waitFor(() -> l.getAdapter().getCount() == 1 + 3);
		assertEquals("[\"apple\",\"pear\",\"plum\"]", read(stored));
		// Once a change is saved, the screen's result is RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

		// Row 2 is pear because row 0 is the leading row. The edit replaces it in place, on the
		// server too.
		l.getAdapter().getView(2, null, l).findViewById(R.id.tv_edit).performClick(); // pear
		answer("peach");
		waitFor(() -> row(l, 2, R.id.tv_tag).equals("peach"));
		// Deleting apple needs a confirmation with no field, hence answer(null).
		l.getAdapter().getView(1, null, l).findViewById(R.id.tv_del).performClick(); // apple
		answer(null);
		waitFor(() -> l.getAdapter().getCount() == 1 + 2);
		assertEquals("[\"peach\",\"plum\"]", read(stored));

		// Reset asks for confirmation, then clears the stored list, which the server then reads
		// back as null, and the screen finishes.
		shadowOf(page).clickMenuItem(R.id.action_recover);
		answer(null);
		waitFor(page::isFinishing);
		assertEquals("The related tags are reset", lastToast());
		assertEquals("null", read(stored));
	}

	@Test
	public void contentPageOnlyAndSharedLink() throws Exception {
		signIn("lPage");
		// With title and url extras, only the web page is shown, loaded into the WebView.
		ContActivity page = start(ContActivity.class, new Intent().putExtra("title", "A page").putExtra("url", "http://site.example/page"));
		android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webView);
		assertEquals("http://site.example/page", shadowOf(web).getLastLoadedUrl());
		// The link menu item opens the page in another app through ACTION_VIEW.
		shadowOf(page).clickMenuItem(R.id.action_link);
		Intent open = nextStarted(page);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://site.example/page", open.getDataString());

		// A link shared to the screen is made a tag of.
		ContActivity shared = Robolectric.buildActivity(ContActivity.class,
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://site.example/news?id=1"))).create().get();
		// A VIEW intent carrying the link as data is handed on to WebToTagActivity, and the screen
		// finishes during create.
		Intent toTag = nextStarted(shared);
		assertEquals(WebToTagActivity.class.getName(), toTag.getComponent().getClassName());
		assertEquals("http://site.example/news?id=1", toTag.getStringExtra("url"));
		assertTrue(shared.isFinishing());
	}

	@Test
	public void webPageMadeATag() throws Exception {
		signIn("lWeb");
		// The test server is given this page's HTML under its URL, so the fetch below finds it.
		post("http://stub.example/pages", "url=" + java.net.URLEncoder.encode("http://site.example/trip", "UTF-8")
				+ "&html=" + java.net.URLEncoder.encode("<html><head><title>Trip</title></head><body><p>By the sea</p></body></html>", "UTF-8"));
		TagsListActivity list = start(TagsListActivity.class, new Intent());
		shadowOf(list).clickMenuItem(R.id.action_tagnow);
		list.findViewById(R.id.ll_webpage).performClick();
		WebToTagActivity page = start(WebToTagActivity.class, nextStarted(list));
		page.findViewById(R.id.btn_fetch).performClick(); // no link
		assertEquals("No link found", lastToast());
		((EditText) page.findViewById(R.id.et_url)).setText("see http://site.example/trip");
		// The link is picked out of the surrounding text.
		page.findViewById(R.id.btn_fetch).performClick();
		waitFor(page::isFinishing);
		Intent tagNow = nextStarted(page);
		assertEquals(TagNowActivity.class.getName(), tagNow.getComponent().getClassName());
		// The clip is built from the page: its title as an h1, its body paragraphs, then a
		// paragraph linking to the page's own URL.
		assertEquals("<h1>Trip</h1><p>By the sea</p><p><a href=\"http://site.example/trip\">http://site.example/trip</a></p>", tagNow.getStringExtra("clip"));
	}
}
