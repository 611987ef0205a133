package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.pelredor.neo.Dialogs.ConfirmDialog;
import com.pelredor.neo.Dialogs.YearMonthPicker;
import com.pelredor.neo.Views.MindMapView.MindMapView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/**
 * These tests cover UserActivity on another user's profile and on one's own. MindTestCase helpers
 * make users, dated dblogs with tags and follows, sign a user in and call the API. tagsAround
 * reads the tags placed on the profile's mind map. assertStarts takes the next started intent and
 * checks its screen and one extra. The order matters: data is made first, then the user signs in,
 * then the profile starts and the test waits for the map.
 */
public class UserActivityTest extends MindTestCase {

	private static List<String> tagsAround(UserActivity profile) {
		return tagsAround((MindMapView) profile.findViewById(R.id.mindmap));
	}

	private static void assertStarts(UserActivity profile, Class<?> screen, String extra, Object value) {
		// Each call takes one started intent, so the checks must follow the order in which the
		// screens are started.
		Intent next = nextStarted(profile);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(value, next.getExtras().get(extra));
	}

	@Test
	public void anothersProfileShowsTheirDataAndMapAndIsFollowed() throws Exception {
		JSONObject me = user("visitor"), them = user("host"), fan = user("fan");
		long now = System.currentTimeMillis() / 1000;
		// The host gets two dblogs that share music, with jazz and piano, and one follower, fan.
		dblog(them, now, "music", "jazz");
		dblog(them, now, "music", "piano");
		follow(fan, them);
		signIn(me);
		int id = them.getInt("id");
		UserActivity profile = start(UserActivity.class, new Intent(app(), UserActivity.class).putExtra("user_id", id));
		// The map holds three tags, because music appears once for both dblogs.
		waitFor(() -> tagsAround(profile).size() == 3);
		assertEquals(them.getString("nick"), text(profile, R.id.tv_title));
		// Reads as two dblogs, one follower with its status mark, and no followees with its status
		// mark.
		assertEquals("2 1↑ 0-", text(profile, R.id.tv_dblogs_count) + " " + text(profile, R.id.tv_followers_count)
				+ text(profile, R.id.tv_followers_status) + " " + text(profile, R.id.tv_followees_count) + text(profile, R.id.tv_followees_status));
		assertEquals("Their followers", text(profile, R.id.tv_title_followers));
		assertEquals("[music, jazz, piano]", tagsAround(profile).toString());

		shadowOf(profile).clickMenuItem(R.id.action_fav);
		waitFor(() -> "Followed".equals(lastToast()));
		// Following raises the server's follower count from 1 to 2, read back through the API.
		assertEquals("2", new JSONObject(rapi(me, "GET", "http://rapi.example/user/profile?user_id=" + id, null))
				.getJSONObject("user").get("followers_count").toString());
		Thread.sleep(500); // clicks closer together are taken as one
		shadowOf(profile).clickMenuItem(R.id.action_fav);
		waitFor(() -> "Unfollowed".equals(lastToast()));

		Thread.sleep(500);
		shadowOf(profile).clickMenuItem(R.id.action_sms);
		assertStarts(profile, ChatActivity.class, "user_id", id);
		profile.findViewById(R.id.cont_followers).performClick();
		assertStarts(profile, BrainsActivity.class, "user_id", id);
		((EditText) profile.findViewById(R.id.et_search)).setText(" jazz ");
		// The spaces around " jazz " are trimmed before DiscoveryActivity gets the tag.
		profile.findViewById(R.id.tv_search).performClick();
		assertStarts(profile, DiscoveryActivity.class, "tags", "jazz");
		profile.onNodeClick("piano", 3); // a tap on a tag of the map
		assertStarts(profile, DiscoveryActivity.class, "tags", "piano");
	}

	@Test
	public void ownProfileShowsTheMapOfAPickedMonth() throws Exception {
		JSONObject me = user("owner");
		Calendar last_month = Calendar.getInstance();
		last_month.add(Calendar.MONTH, -1);
		// The only dblog is dated a month back, so the current month's map is empty.
		dblog(me, last_month.getTimeInMillis() / 1000, "spring", "garden");
		signIn(me);
		UserActivity profile = start(UserActivity.class, new Intent(app(), UserActivity.class));
		waitFor(() -> text(profile, R.id.tv_title).equals(me.getString("nick")));
		assertEquals("My favourites", text(profile, R.id.sub_title_favs));
		// The first time, the coins rules are offered; cancelling keeps them from coming back.
		ConfirmDialog rules = (ConfirmDialog) profile.getSupportFragmentManager().getFragments().get(0);
		rules.getDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(app().getBool(R.string.key_newbie_know_coins_rules));

		// This month's map is empty: a tap on its message picks another month.
		MindMapView map = profile.findViewById(R.id.mindmap);
		// painter and its msg_text are private, so they are read by reflection once the map has
		// drawn its message.
		waitFor(() -> ReflectionHelpers.<Object>getField(map, "painter") != null
				&& "No mind map this month: tap to pick another".equals(ReflectionHelpers.getField(ReflectionHelpers.getField(map, "painter"), "msg_text")));
		// MSG_CLICK with an empty word stands for a tap on the map's message rather than on a tag.
		profile.onNodeClick("", MindMapView.MSG_CLICK);
		waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("YearMonthPicker") != null);
		Dialog picker = ((YearMonthPicker) profile.getSupportFragmentManager().findFragmentByTag("YearMonthPicker")).getDialog();
		((NumberPicker) picker.findViewById(R.id.np1)).setValue(last_month.get(Calendar.YEAR));
		((NumberPicker) picker.findViewById(R.id.np2)).setValue(last_month.get(Calendar.MONTH) + 1);
		// The month picker counts from 1, while Calendar.MONTH counts from 0: for March, Calendar
		// gives 2 and the picker is set to 3.
		picker.findViewById(R.id.btn_ok).performClick();
		// The picked month holds the two tags of the older dblog.
		waitFor(() -> tagsAround(profile).size() == 2);
		assertEquals("[spring, garden]", tagsAround(profile).toString());

		profile.findViewById(R.id.tv_coins).performClick();
		assertEquals(CoinsCenterActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
	}
}
