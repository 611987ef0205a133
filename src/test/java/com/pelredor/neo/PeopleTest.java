/*
 * Tests of the people screens, run against the server. The helpers create users, sign one in by
 * writing its token, uid, nick and zeroed counts into the app's store and putting the token on the
 * shared web client, make follow relations, and post tags in the older tag form. Each test sets up
 * its data first, then starts a screen and waits for its loads before it checks views, stored
 * counts, server replies or the local database tables. signIn has to run before a screen starts,
 * so that the screen finds the signed-in user.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.activity.AttachActivity;
import com.pelredor.neo.activity.FansFollowActivity;
import com.pelredor.neo.activity.PersonActivity;
import com.pelredor.neo.activity.UserActivity;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Photo;
import com.pelredor.neo.utils.Web;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The older people screens: another user's page, the own page, fans and follows. */
public class PeopleTest extends AppTestCase {

	/**
	 * Creates a user with a fixed password and returns the server's reply, whose "token" and "id"
	 * the other helpers read.
	 */
	static JSONObject user(String nick) throws Exception {
		return new JSONObject(post("http://stub.example/users", "nick=" + nick + "&password=secret1"));
	}

	/** Signs in as the older screens find it: the stored token, uid and counts, the token on the client. */
	static void signIn(JSONObject user, String nick) throws Exception {
		app().setStr(R.string.key_user_token, user.getString("token"));
		app().setStr(R.string.key_user_uid, user.getString("id"));
		app().setStr(R.string.key_user_nick, nick);
		// The four counts start at "0", so a later check knows its baseline: one follow turns
		// key_user_follows into "1".
		for (int key : new int[] {R.string.key_user_fans, R.string.key_user_follows, R.string.key_user_total_favs, R.string.key_user_totalTag})
			app().setStr(key, "0");
		// The token is added as a header on the shared client that Web.getClient() returns, so
		// later requests through that client carry it.
		Web.getClient().addHeader(Constant.TOKEN, user.getString("token"));
	}

	static void follow(JSONObject who, JSONObject whom) throws Exception {
		// The follower's token goes in as token and the followed user's id as quid.
		post("http://api.sample.example/relation/focus", "token=" + who.getString("token") + "&isFocus=true&quid=" + whom.getString("id"));
	}

	static void tag(JSONObject author, String words) throws Exception {
		// The tag is sent as JSON in the older form: the author's numeric uid, the words, content
		// built from them, a fixed time, no comments or forwards, public, and an empty image list.
		post("http://stub.example/old/tags", new JSONObject().put("uid", author.getInt("id")).put("tag", words).put("cont", "on " + words)
				.put("time", "2024-05-01T10:00:00.000Z").put("cms", "0").put("fwd", "0").put("pub", "1").put("img", new org.json.JSONArray())
				.put("type", new JSONObject().put("isfwd", "0").put("iscms", "0")).toString());
	}

	@Test
	public void personShowsProfileAndFollows() throws Exception {
		// kFan follows kTa before the page opens, so kTa starts with one fan. kMe is the signed-in
		// viewer.
		JSONObject me = user("kMe"), ta = user("kTa"), fan = user("kFan");
		signIn(me, "kMe");
		follow(fan, ta);
		tag(ta, "rivers");
		tag(ta, "hills");
		// The quid extra picks whose page is shown.
		PersonActivity page = start(PersonActivity.class, new Intent().putExtra("quid", ta.getString("id")));
		// Waiting for kTa's nick in the title keeps the checks below off a page that is still
		// loading.
		waitFor(() -> text(page, R.id.bar_title).equals("kTa"));
		// kFan makes 1 fan, and the two posted tags make 2.
		assertEquals("1", text(page, R.id.upFans));
		assertEquals("2", text(page, R.id.upTag));

		// The first click on this button follows. The own follows count goes from "0" to "1", and
		// the server then counts 2 fans for kTa.
		page.findViewById(R.id.btn_right1).performClick();
		waitFor(() -> page.getString(R.string.feedback_succeed_follow).equals(lastToast()));
		assertEquals("1", app().getStr(R.string.key_user_follows));
		assertTrue(read("http://api.sample.example/user/basic?quid=" + ta.getString("id") + "&token=" + me.getString("token")).contains("\"fans\":\"2\""));

		// Its fans (kFan and now kMe) on a page of their own.
		page.findViewById(R.id.fansCount).performClick();
		// nextStarted returns the intent that the fans click started, and that screen is then
		// launched with it.
		FansFollowActivity fans = start(FansFollowActivity.class, nextStarted(page));
		ListView list = fans.findViewById(R.id.peopleList);
		// Two fans plus the list's two extra rows. Rows here are JSONObjects, and row 1, the first
		// after the header, is kMe.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 2);
		assertEquals("kMe", ((JSONObject) list.getAdapter().getItem(1)).getString("nn"));

		// A second click on the same button unfollows, and the own follows count drops back to
		// "0".
		page.findViewById(R.id.btn_right1).performClick();
		waitFor(() -> page.getString(R.string.feedback_succeed_cancel_follow).equals(lastToast()));
		assertEquals("0", app().getStr(R.string.key_user_follows));
	}

	@Test
	public void ownPageCachesItsTagsAndChangesThem() throws Exception {
		JSONObject me = user("kOwn");
		signIn(me, "kOwn");
		// The stored tag count is set to match the two tags posted next. The subtitle then reads
		// "Your tags: 2".
		app().setStr(R.string.key_user_totalTag, "2");
		tag(me, "sea");
		tag(me, "sand");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserActivity page = start(UserActivity.class, new Intent());
		ListView list = page.findViewById(R.id.taglist);
		// Tags come from the server, so the list can only be checked after its rows arrive.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4); // pull header, 2 tags, footer
		assertEquals("kOwn", text(page, R.id.nickname));
		assertEquals("Your tags: 2", text(page, R.id.tv_sub_info));
		// The page also caches the tags in my_taglist. Rows in _id order start with "sand", the
		// tag posted second.
		Cursor c = DBManager.getInstance().getmDB().rawQuery("SELECT tag FROM my_taglist ORDER BY _id", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("sand", c.getString(0)); // newest first
		c.close();

		// The avatar is changed, then the newest tag deleted.
		page.findViewById(R.id.avatar).performClick();
		// The avatar click starts a picker for a result. The test writes a picture to
		// Photo.getTempFile() and answers RESULT_OK with an empty intent, so no picture comes in
		// the result's data.
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		picture(Photo.getTempFile());
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent());
		waitFor(() -> page.getString(R.string.feedback_hv_uploaded_avatar).equals(lastToast()));
		// The server's reply escapes slashes as "\/". Undoing that lets the stored avatar address
		// be found in the text.
		assertTrue(read("http://api.sample.example/user/basic?quid=" + me.getString("id") + "&token=" + me.getString("token"))
				.replace("\\/", "/").contains(app().getStr(R.string.key_user_avatar)));

		// The list is checked again for its four rows, because the long click below uses position
		// 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Position 1 is the first row after the pull header, "sand". Menu.FIRST + 2 is then chosen
		// from the context menu, and the dialog's OK confirms the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0); // "sand", the newest
		page.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Three rows remain: header, "sea" and footer. The cache table keeps only "sea".
		waitFor(() -> list.getAdapter().getCount() == 3);
		c = DBManager.getInstance().getmDB().rawQuery("SELECT tag FROM my_taglist", null);
		c.moveToFirst();
		assertEquals("sea", c.getString(0));
		c.close();
	}

	@Test
	public void ownPageShowsItsListOnceTheFirstTagIsSent() throws Exception {
		JSONObject me = user("kFirst");
		signIn(me, "kFirst");
		// The page is kept as a controller so that its pause and resume can be driven later. With
		// no tags, the no-tags text shows.
		ActivityController<UserActivity> page = Robolectric.buildActivity(UserActivity.class, new Intent()).setup();
		assertEquals(View.VISIBLE, page.get().findViewById(R.id.tv_notags).getVisibility());
		AttachActivity write = start(AttachActivity.class, new Intent());
		((EditText) write.findViewById(R.id.inputTag)).setText("first");
		// The tag "first" is written and sent from AttachActivity, a separate screen.
		write.findViewById(R.id.btn_right_text).performClick();
		waitForStarted(write);
		// Pausing and resuming the page is what brings in the new tag. After that the list shows
		// and the no-tags text is gone.
		page.pause().resume();
		ListView list = page.get().findViewById(R.id.taglist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // pull header, the tag, footer
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, page.get().findViewById(R.id.tv_notags).getVisibility());
	}

	@Test
	public void ownFansArePagedIntoTheCache() throws Exception {
		JSONObject me = user("kStar");
		signIn(me, "kStar");
		// 27 users each follow kStar. The stored fans count and the total extra are set to match.
		for (int i = 0; i < 27; i++) follow(user("kFan" + i), me);
		app().setStr(R.string.key_user_fans, "27");
		FansFollowActivity page = start(FansFollowActivity.class, new Intent()
				.putExtra("isFansPage", true).putExtra("isMe", true).putExtra("total", 27));
		ListView list = page.findViewById(R.id.peopleList);
		// The first load shows 25 fans plus the header and footer rows. Rows here are Cursors from
		// the my_fans cache, and column 2 holds the nick.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25 + 2);
		assertEquals("kFan0", ((Cursor) list.getAdapter().getItem(1)).getString(2));

		// Position 26 is the last of the 27 rows, the footer. Clicking it loads the remaining 2
		// fans, giving 27 + 2 rows.
		list.getAdapter().getView(26, null, list).performClick(); // the footer
		waitFor(() -> list.getAdapter().getCount() == 27 + 2);
		// All 27 fans end up cached in my_fans, not only the first 25.
		Cursor c = DBManager.getInstance().getmDB().rawQuery("SELECT count(*) FROM my_fans", null);
		c.moveToFirst();
		assertEquals(27, c.getInt(0));
		c.close();
	}
}
