/*
 * Drives the older content, conversation, reply, attach and gallery screens under Robolectric.
 * Each test seeds users, contents and tags by posting JSON to stub.example, starts a screen with
 * id extras, clicks its views, then checks toasts, dialogs, started intents and what the API
 * returns afterwards. The static helpers return server ids that the tests pass on as "cid" or
 * "tid" extras, and row and rows read list rows past any header views. Most tests call signIn
 * first, so the stored user data and the token header are in place before a screen loads anything.
 */
package com.pelredor.neo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.neo.activity.AttachActivity;
import com.pelredor.neo.activity.ContentActivity;
import com.pelredor.neo.activity.ContentCommentActivity;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.activity.GalleryActivity;
import com.pelredor.neo.activity.ReplyActivity;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The older content, conversation, reply, attach and gallery screens against the stand-in. */
public class OldContentTest extends AppTestCase {
	/**
	 * Base of the API the screens and read-back calls use; seeding goes to stub.example paths
	 * instead.
	 */
	private static final String API = "http://api.sample.example/";

	/** A user made on the server, its nick name made unique: {"id","session","token","nick"}. */
	private static JSONObject user(String name) throws Exception {
		// The remainder is below 1679616, which is 36^4, so the base-36 suffix has one to four
		// characters (remainder 1295 gives "zz"); several users named alike in one run thus get
		// distinct nicks.
		String nick = name + Long.toString(System.nanoTime() % 1679616, 36);
		// Email and password follow from the nick, and the reply gets "nick" put on it because
		// signIn rebuilds the login email from it.
		return new JSONObject(post("http://stub.example/users", "email=" + nick + "@site.example&nick=" + nick + "&password=secret1")).put("nick", nick);
	}

	/** A user signed in as the older sign-in keeps it (Utils.setUserData, the token header); the user. */
	private static JSONObject signIn(String name) throws Exception {
		JSONObject u = user(name);
		// The older login takes the password as an MD5 hash in "pswd", so the "secret1" used at
		// creation is hashed here.
		JSONObject reply = new JSONObject(post(API + "account/login", "email=" + u.getString("nick") + "@site.example&pswd=" + Str.makeMD5("secret1")));
		// Both steps are needed: the stored user data supplies the token preference that later
		// reads use, and the header makes the screens' Web client calls carry the session.
		Utils.getInstance().setUserData(reply);
		Web.getClient().addHeader(Constant.TOKEN, reply.getString("tokenid"));
		return u;
	}

	/** A tag of the user, written on the server: its id. */
	private static String tag(JSONObject author, String json) throws Exception {
		// The caller's JSON may add "type", "img" or "pub"; "uid" ties the tag to the author, so a
		// tag of the signed-in user counts as their own.
		JSONObject t = new JSONObject(json).put("uid", author.getInt("id"));
		return new JSONObject(post("http://stub.example/old/tags", t.toString())).getString("_id");
	}

	/** A content "Rain" with the text, written on the server: its id. */
	private static String content(String text) throws Exception {
		// The fixed title "Rain" is what share texts such as "[Rain]It rains." start with.
		return new JSONObject(post("http://stub.example/old/contents", new JSONObject().put("title", "Rain").put("cont", text)
				.put("url", "http://news.example/rain").put("puber", "News").toString())).getString("_id");
	}

	/** Row i (after the header) of a list, as its adapter makes it. */
	private static View row(ListView list, int i) {
		// Adapter positions count header views, so the header count is added and row(list, 0) is
		// the first data row; a null convert view makes the adapter build a fresh view.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// No adapter yet gives -1, so a waitFor on a count keeps polling instead of throwing;
		// otherwise, for example, 4 adapter items with one header and one footer give 2 rows.
		return a == null ? -1 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * A count of "(0)" shows the content has loaded; a like raises it to "(1)", and the share
	 * button starts a chooser whose wrapped text has no <p> markup and ends with the content link.
	 */
	@Test
	public void contentIsFavouredSharedAndListsItsTags() throws Exception {
		signIn("ann");
		JSONObject bob = user("bob");
		String cid = content("<p>It rains.</p>");
		// Marks each tag as made on the content cid, which is why the content screen shows "Tags
		// (2)".
		String cms = "\"type\":{\"isfwd\":false,\"iscms\":true,\"cms\":{\"cid\":\"" + cid + "\",\"title\":\"Rain\"}}";
		tag(bob, "{\"tag\":\"wet\",\"cont\":\"so wet\"," + cms + "}");
		String second = tag(bob, "{\"tag\":\"grey\",\"cont\":\"so grey\"," + cms + "}");
		ContentActivity a = start(ContentActivity.class, new Intent().putExtra("cid", cid));
		waitFor(() -> text(a, R.id.favSum).equals("(0)"));
		assertEquals("Tags (2)", text(a, R.id.btn_right_text));
		a.findViewById(R.id.btn_like).performClick();
		waitFor(() -> text(a, R.id.favSum).equals("(1)"));
		assertEquals("Added to your favourites", lastToast());
		a.findViewById(R.id.btn_share).performClick();
		// The started intent is a chooser, so the actual send intent is read from its
		// EXTRA_INTENT.
		Intent share = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Rain]It rains."));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/cont/" + cid));

		a.findViewById(R.id.btn_right_text).performClick();
		ContentCommentActivity list = start(ContentCommentActivity.class, nextStarted(a));
		ListView lv = list.findViewById(R.id.commentlist);
		waitFor(() -> rows(lv) == 2);
		// The tag written second is shown first.
		assertEquals("grey", ((TextView) row(lv, 0).findViewById(R.id.tag)).getText().toString());
		// The click position includes the header count, matching how ListView numbers its items.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		assertEquals(second, nextStarted(list).getStringExtra("tid"));
		list.findViewById(R.id.btn_right1).performClick();
		// The write button opens AttachActivity for the same content, passing its cid on.
		Intent write = nextStarted(list);
		assertEquals(AttachActivity.class.getName(), write.getComponent().getClassName());
		assertEquals(cid, write.getStringExtra("cid"));
	}

	/**
	 * Bob's tag with two pictures gets a comment from bob and one from the signed-in user; the
	 * screen shows author, reply count and picture count, follows, opens the gallery, deletes the
	 * user's own comment and shares through the menu.
	 */
	@Test
	public void conversationShowsTagFollowsDeletesOwnCommentOpensPicturesShares() throws Exception {
		signIn("ann");
		JSONObject bob = user("bob");
		String tid = tag(bob, "{\"tag\":\"sunset\",\"cont\":\"Red sky\",\"img\":[\"pic/ori/a1.jpg\",\"pic/ori/a2.jpg\"]}");
		post(API + "comment/tag", "token=" + bob.getString("token") + "&tid=" + tid + "&words=first");
		// The signed-in user's token is read from the preference that setUserData filled.
		post(API + "comment/tag", "token=" + app().getSpString(R.string.key_user_token) + "&tid=" + tid + "&words=mine");
		ConversationActivity c = start(ConversationActivity.class, new Intent().putExtra("tid", tid));
		ListView talk = c.findViewById(R.id.talkList);
		waitFor(() -> rows(talk) == 2);
		assertEquals(bob.getString("nick"), text(c, R.id.author));
		assertEquals(" (2)", text(c, R.id.replyNum));
		assertEquals("All 2 pictures", text(c, R.id.tv_togallery));

		c.findViewById(R.id.btn_like).performClick();
		waitFor(() -> text(c, R.id.favNum).equals("(1)"));
		c.findViewById(R.id.btn_follow_user).performClick();
		waitFor(() -> c.findViewById(R.id.recommendCont).getVisibility() == View.GONE);
		assertEquals(app().getString(R.string.feedback_succeed_follow), lastToast());

		c.findViewById(R.id.attachedImg).performClick();
		assertArrayEquals(new String[] {"http://image.example/pic/640/a1.jpg", "http://image.example/pic/640/a2.jpg"},
				nextStarted(c).getStringArrayExtra("urls"));

		// Row 0 is the user's own "mine", which comes after bob's "first"; its reply button opens
		// a confirm dialog, and after OK only "first" is left.
		row(talk, 0).findViewById(R.id.replyBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> rows(talk) == 1);
		assertEquals("first", ((TextView) row(talk, 0).findViewById(R.id.replyWords)).getText().toString());

		// Registers an app that answers a plain-text SEND, so the menu's share item has a target
		// to offer.
		android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
		mail.activityInfo = new android.content.pm.ActivityInfo();
		mail.activityInfo.packageName = mail.activityInfo.name = "mail.example";
		shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		c.findViewById(R.id.btn_more).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_menu)).performItemClick(null, 0, 0);
		// Runs the queued main-thread work so the share start is recorded before nextStarted reads
		// it.
		settle(0);
		Intent share = nextStarted(c).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[sunset]Red sky (from Pelredor) http://www.tagsite.example/tag/" + tid, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Sending empty text only shows a dialog; then an @ pick and a face fill the text, and the
	 * sent comment keeps the mention in its "at" list.
	 */
	@Test
	public void replyToTagWithMentionAfterEmptyIsRefused() throws Exception {
		signIn("ann");
		JSONObject bob = user("bob");
		String carl = user("carl").getString("nick"), tid = tag(bob, "{\"tag\":\"sunset\"}");
		// The stored follow list feeds the @ grid; carl is its only entry, so grid item 0 is carl.
		app().setSpString(R.string.key_user_all_my_follow, "{\"focus\":[{\"nn\":\"" + carl + "\"}]}");
		ReplyActivity r = start(ReplyActivity.class, new Intent().putExtra("type", "tag").putExtra("tid", tid));
		r.findViewById(R.id.btn_right_text).performClick();
		assertEquals("Write something first", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString());

		r.findViewById(R.id.btn_at).performClick();
		Dialog at = ShadowDialog.getLatestDialog();
		((AdapterView<?>) at.findViewById(R.id.userGrid)).performItemClick(null, 0, 0);
		at.findViewById(R.id.btn_ok).performClick();
		settle(0);
		EditText words = r.findViewById(R.id.replyWords);
		assertEquals("@" + carl + " ", words.getText().toString());
		r.findViewById(R.id.btn_face).performClick();
		((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.faceList)).performItemClick(null, 0, 0);
		settle(0);
		words.append(" look");
		r.findViewById(R.id.btn_right_text).performClick();
		// The screen finishes once the send is done, so its comment can be read back from the
		// server.
		waitFor(r::isFinishing);
		JSONObject comment = new JSONObject(read(API + "comment/tlist?tid=" + tid)).getJSONArray("comments").getJSONObject(0);
		// The saved text has the first face expression directly after the nick, with no space
		// between them.
		assertEquals("@" + carl + com.pelredor.neo.utils.Face.expressions[0] + " look", comment.getString("cont"));
		assertEquals(carl, comment.getJSONArray("at").getJSONObject(0).getString("nn"));
	}

	/**
	 * Replying to a comment hints its words and saves a reply of type 2 addressed to bob;
	 * forwarding from the conversation and from ReplyActivity each raise the target tag's forward
	 * count.
	 */
	@Test
	public void replyToCommentAndForwards() throws Exception {
		signIn("ann");
		JSONObject bob = user("bob");
		String tid = tag(bob, "{\"tag\":\"sunset\"}"), other = tag(bob, "{\"tag\":\"dawn\"}");
		post(API + "comment/tag", "token=" + bob.getString("token") + "&tid=" + tid + "&words=first");
		ConversationActivity c = start(ConversationActivity.class, new Intent().putExtra("tid", tid));
		ListView talk = c.findViewById(R.id.talkList);
		waitFor(() -> rows(talk) == 1);
		row(talk, 0).findViewById(R.id.replyBtn).performClick();
		ReplyActivity r = start(ReplyActivity.class, nextStarted(c));
		assertEquals("first", ((EditText) r.findViewById(R.id.replyWords)).getHint().toString());
		((EditText) r.findViewById(R.id.replyWords)).setText("thanks");
		r.findViewById(R.id.btn_right_text).performClick();
		waitFor(r::isFinishing);
		// The last sent comment is kept with a hook-arrow mark and "@nick:" in front of the words
		// typed.
		assertEquals("\u21a9@" + bob.getString("nick") + ":thanks", app().getSpString(R.string.key_last_comment_content));
		JSONObject reply = new JSONObject(read(API + "comment/tlist?tid=" + tid)).getJSONArray("comments").getJSONObject(0);
		assertEquals(2, reply.getInt("type"));
		assertEquals(bob.getString("nick"), reply.getJSONObject("to").getString("nn"));

		c.findViewById(R.id.btn_forward).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(c::isFinishing);
		assertEquals("Forwarded", lastToast());
		String token = "&token=" + app().getSpString(R.string.key_user_token);
		ConversationActivity again = start(ConversationActivity.class, new Intent().putExtra("tid", tid));
		waitFor(() -> text(again, R.id.replyNum).length() > 0);
		// Once the tag has been forwarded, the reopened conversation hides its forward buttons.
		assertEquals(View.GONE, again.findViewById(R.id.cont_forward_btns).getVisibility());

		// A forward sent with no text is stored as the comment "Forwarded".
		ReplyActivity f = start(ReplyActivity.class, new Intent().putExtra("type", "forward").putExtra("tid", other));
		f.findViewById(R.id.btn_right_text).performClick();
		waitFor(f::isFinishing);
		JSONObject dawn = new JSONObject(read(API + "tag/display?tid=" + other + token));
		assertEquals("1", dawn.getJSONObject("tag").getString("fwd"));
		assertEquals("Forwarded", dawn.getJSONArray("comments").getJSONObject(0).getString("cont"));
	}

	/**
	 * On the user's own private tag the follow and forward parts are hidden and the private mark
	 * shows; menu item 1, after its confirm dialog, deletes the tag, so the API then answers "No
	 * such tag".
	 */
	@Test
	public void ownTagOffersNoFollowNorForwardAndIsDeleted() throws Exception {
		JSONObject ann = signIn("ann");
		String tid = tag(ann, "{\"tag\":\"mine\",\"pub\":false}");
		ConversationActivity c = start(ConversationActivity.class, new Intent().putExtra("tid", tid));
		waitFor(() -> text(c, R.id.replyNum).length() > 0);
		assertEquals(View.GONE, c.findViewById(R.id.recommendCont).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.cont_forward_btns).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.privateSign).getVisibility());
		c.findViewById(R.id.btn_more).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_menu)).performItemClick(null, 1, 1);
		settle(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(c::isFinishing);
		assertTrue(read(API + "tag/display?tid=" + tid).contains("No such tag"));
	}

	/**
	 * Sending with no tag only toasts; each picture slot opens a dialog whose album button starts
	 * a pick, and the result carries the file uri back, so the tag is saved with two image paths.
	 */
	@Test
	public void attachWritesATagOnAContentWithTwoPictures() throws Exception {
		signIn("ann");
		String cid = content("");
		AttachActivity a = start(AttachActivity.class, new Intent().putExtra("forContent", true).putExtra("cid", cid));
		a.findViewById(R.id.btn_right_text).performClick();
		assertEquals("Write at least one tag", lastToast());
		((EditText) a.findViewById(R.id.inputTag)).setText("drops");
		((EditText) a.findViewById(R.id.inputReason)).setText("A wet day");
		int[] slots = {R.id.img0, R.id.img1};
		for (int i = 0; i < 2; i++) {
			a.findViewById(slots[i]).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
			settle(0);
			Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
			// The picked file is written under external storage so that the screen can read it
			// through a file uri.
			File f = picture(new File(Environment.getExternalStorageDirectory(), "pick" + i + ".jpg"));
			shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		}
		a.findViewById(R.id.btn_right_text).performClick();
		waitFor(a::isFinishing);
		assertEquals("Your tag is on the content now", lastToast());
		JSONObject tag = new JSONObject(read(API + "comment/clist?cid=" + cid)).getJSONArray("tags").getJSONObject(0);
		assertEquals("drops", tag.getString("tag"));
		JSONArray img = tag.getJSONArray("img");
		assertEquals(2, img.length());
		// The second stored path, switched from "/ori/" to "/640/", is readable on the image host.
		assertTrue(read("http://image.example/" + img.getString(1).replace("/ori/", "/640/")).length() > 0);
	}

	@Test
	public void attachWritesANewTagAndOpensItsMatch() throws Exception {
		JSONObject ann = signIn("ann");
		AttachActivity a = start(AttachActivity.class, new Intent());
		((EditText) a.findViewById(R.id.inputTag)).setText("rain");
		a.findViewById(R.id.btn_right_text).performClick();
		// Saving is asynchronous, so this waits for the match screen to start instead of reading
		// it at once.
		Intent match = waitForStarted(a);
		assertEquals(com.pelredor.neo.activity.DiscoverActivity.class.getName(), match.getComponent().getClassName());
		// The tag is read back by the user's uid, and its "_id" must be the one passed to
		// DiscoverActivity.
		JSONObject tag = new JSONArray(read("http://stub.example/old/tags?uid=" + ann.getInt("id"))).getJSONObject(0);
		assertEquals("rain", tag.getString("tag"));
		assertEquals(tag.getString("_id"), match.getStringExtra("tid"));
	}

	@Test
	public void galleryPagesThroughPicturesAndHostsAVideo() throws Exception {
		String[] urls = {"http://image.example/pic/640/a1.jpg", "http://image.example/pic/640/a2.jpg"};
		GalleryActivity g = start(GalleryActivity.class, new Intent().putExtra("urls", urls));
		com.pelredor.neo.view.ViewFlow flow = g.findViewById(R.id.viewflow);
		// The info label shows "position/total", 1-based.
		assertEquals("1/2", ((TextView) flow.getSelectedView().findViewById(R.id.tv_info)).getText().toString());
		flow.setSelection(1);
		assertEquals("2/2", ((TextView) flow.getSelectedView().findViewById(R.id.tv_info)).getText().toString());
		flow.getSelectedView().performClick();
		// Clicking a picture opens its "ori" version, the "640" segment of its url swapped back.
		assertEquals("http://image.example/pic/ori/a2.jpg", nextStarted(g).getStringExtra("image_url"));

		boolean[] hidden = {false};
		com.pelredor.neo.view.MyChromeClient chrome = new com.pelredor.neo.view.MyChromeClient(g);
		View video = new View(g);
		// The chrome client shows the custom view in a dialog; hiding it calls the given callback
		// and dismisses that dialog.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertFalse(shown.isShowing());
	}
}
