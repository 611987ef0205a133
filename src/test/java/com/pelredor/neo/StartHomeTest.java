/*
 * Tests of the home screen. tabScreen reads, through the framework's test shadows, which activity
 * each tab of the static HomeActivity.tabHost opens. A second test creates messages and a follower
 * on the server, lets home run its new-message check, and gathers the counts from the broadcasts
 * it sends. A third test walks the home menu to settings, search and logout. The token header that
 * one test adds to the shared web client is removed in a finally block, so later tests don't
 * inherit it.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelredor.neo.activity.GatesActivity;
import com.pelredor.neo.activity.HomeActivity;
import com.pelredor.neo.activity.SearchActivity;
import com.pelredor.neo.activity.SettingsActivity;
import com.pelredor.neo.activity.StartActivity;
import com.pelredor.neo.activity.TagsActivity;
import com.pelredor.neo.activity.UserActivity;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Web;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The home screen: its tabs, the new-message check and its menu. */
public class StartHomeTest extends AppTestCase {

	private static String tabScreen(String tab) {
		// tabHost is static on HomeActivity, so it reflects the home screen most recently started.
		return shadowOf(shadowOf(HomeActivity.tabHost).getSpecByTag(tab)).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void tabsOpenTheirScreens() {
		HomeActivity home = start(HomeActivity.class, null);
		assertEquals(GatesActivity.class.getName(), tabScreen("gate"));
		assertEquals(TagsActivity.class.getName(), tabScreen("tag"));
		assertEquals(UserActivity.class.getName(), tabScreen("mine"));
		// The "tag" tab is current when home opens. Clicking the "mine" title switches tabs and
		// moves the visible indicator.
		assertEquals("tag", HomeActivity.tabHost.getCurrentTabTag());
		assertEquals(View.VISIBLE, home.findViewById(R.id.indicator_tag).getVisibility());
		home.findViewById(R.id.title_mine).performClick();
		assertEquals("mine", HomeActivity.tabHost.getCurrentTabTag());
		assertEquals(View.VISIBLE, home.findViewById(R.id.indicator_mine).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.indicator_tag).getVisibility());
	}

	@Test
	public void messageCheckBroadcastsTheCounts() throws Exception {
		// This second user follows the signed-in one later, which gives the one fan counted below.
		JSONObject other = new JSONObject(post("http://stub.example/users", "email=other@mail.example&password=secret1"));
		int me = signIn("counted@mail.example");
		String tid = new JSONObject(post("http://stub.example/old/tags", "{\"uid\":" + me + ",\"tag\":\"counted\"}")).getString("_id");
		// One "at" and two "cms" messages on the tag make the common count 3.
		for (String kind : new String[] {"at", "cms", "cms"}) post("http://stub.example/old/messages", "uid=" + me + "&tid=" + tid + "&kind=" + kind);
		post("http://api.sample.example/relation/focus", "token=" + other.getString("token") + "&quid=" + me + "&isFocus=true");
		// The older client carries the token from the sign-in on, as utils.Utils.setUserData adds it.
		Web.getClient().addHeader(Constant.TOKEN, app().getStr(R.string.key_user_token));
		Map<String, Integer> counts = new HashMap<>();
		try {
			start(HomeActivity.class, null);
			waitFor(() -> {
				// Each recorded broadcast is mapped from its action to its count extra, and a
				// later broadcast of the same action overwrites an earlier one. The wait ends once
				// a fans count has been seen.
				for (Intent i : shadowOf(app()).getBroadcastIntents()) counts.put(i.getAction(), i.getIntExtra("count", 0));
				return counts.containsKey("com.pelredor.neo.receiver.fansMsg");
			});
		} finally {
			// Removing the header even when the wait fails keeps the shared client clean for the
			// next test.
			Web.getClient().removeHeader(Constant.TOKEN);
		}
		assertEquals(3, (int) counts.get("com.pelredor.neo.receiver.commonMsg"));
		assertEquals(1, (int) counts.get("com.pelredor.neo.receiver.fansMsg"));
		// No private messages were created, so no prtMsg broadcast is expected.
		assertTrue(!counts.containsKey("com.pelredor.neo.receiver.prtMsg"));
	}

	@Test
	public void menuOpensSettingsAndSearchAndLogoutReturnsToStart() {
		// A current account is stored so that the logout can be seen to clear it to "".
		app().setSpString(R.string.key_current_ac, "leaving@mail.example");
		HomeActivity home = start(HomeActivity.class, null);
		// Menu items 0, 1 and 2 open settings and search and start the logout. The logout asks in
		// a dialog, and its OK leads to StartActivity and finishes home.
		shadowOf(home).clickMenuItem(0);
		assertEquals(SettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		shadowOf(home).clickMenuItem(1);
		assertEquals(SearchActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		shadowOf(home).clickMenuItem(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(StartActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertEquals("", app().getSpString(R.string.key_current_ac));
	}

	/** A user made on the server, signed in as the app keeps it (session cookie, token); its id. */
	private static int signIn(String email) throws Exception {
		// The server's session value is stored with the "_dblog_sess=" prefix, and its token is
		// stored beside it.
		JSONObject user = new JSONObject(post("http://stub.example/users", "email=" + email + "&password=secret1"));
		app().setStr(R.string.key_user_cookie, "_dblog_sess=" + user.getString("session"));
		app().setStr(R.string.key_user_token, user.getString("token"));
		return user.getInt("id");
	}
}
