/*
 * Checks the brains screens against accounts made with the test case's helpers. One test makes
 * follows in both directions, reads both tabs of the follow screen, and opens a followee's profile
 * from a row. The other seeds tagged dblogs so one user ranks above another under a tag, turns
 * pages with the tag strip, and picks a cover brain through the bottom sheet's name search.
 * Picking a brain finishes the screen and broadcasts the chosen user's id.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class BrainsTest extends MindTestCase {

	/**
	 * Finds the pager fragment whose fragment_type argument has the given value and returns its
	 * list.
	 */
	private static RecyclerView list(BrainsActivity brains, int fragment_type) {
		return fragment(brains, "fragment_type", fragment_type).getView().findViewById(R.id.list);
	}

	@Test
	public void followersAndFolloweesInTwoTabsOpenTheirProfiles() throws Exception {
		JSONObject me = user("brain"), fan = user("fan"), friend = user("friend");
		follow(friend, me);
		follow(fan, me);
		follow(me, friend);
		signIn(me);
		BrainsActivity brains = start(BrainsActivity.class, new Intent(app(), BrainsActivity.class));
		TabLayout tabs = brains.findViewById(R.id.tab);
		assertEquals("I follow", tabs.getTabAt(0).getText().toString());
		assertEquals("My followers", tabs.getTabAt(1).getText().toString());
		RecyclerView followers = list(brains, 250);
		// Both fan and friend follow me; fan, whose follow came later, is listed first.
		waitFor(() -> followers.getAdapter().getItemCount() == 2);
		assertEquals(Arrays.asList(fan.getString("nick"), friend.getString("nick")), texts(followers, R.id.tv_nick_name));

		((ViewPager) brains.findViewById(R.id.container)).setCurrentItem(0);
		// Only my follow of friend belongs in this list, so it has a single row.
		RecyclerView followees = list(brains, 696);
		waitFor(() -> followees.getAdapter().getItemCount() == 1);
		rows(followees).get(0).itemView.performClick();
		Intent profile = nextStarted(brains);
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(friend.getInt("id"), profile.getIntExtra("user_id", -1));
	}

	@Test
	public void choosingACoverBrainAmongTheRecommendedOrFound() throws Exception {
		// most writes two Tech dblogs and less writes one, so under the Tech tag most comes first.
		JSONObject me = user("picker"), most = user("techie"), less = user("techie");
		long now = System.currentTimeMillis() / 1000;
		dblog(most, now, "Tech");
		dblog(most, now, "Tech", "AI");
		dblog(less, now, "Tech");
		signIn(me);
		SelectBrainActivity select = start(SelectBrainActivity.class, new Intent(app(), SelectBrainActivity.class).putExtra("position", 2));
		RecyclerView tech = fragment(select, "recommend_tag", "Tech").getView().findViewById(R.id.list);
		waitFor(() -> tech.getAdapter().getItemCount() == 2);
		assertEquals(Arrays.asList(most.getString("nick"), less.getString("nick")), texts(tech, R.id.tv_nick_name));

		// The strip of tags turns the pages.
		rows(select.findViewById(R.id.recycler_menu)).get(3).itemView.performClick();
		// Clicking the fourth entry of the tag strip moves the pager to page 3.
		assertEquals(3, ((ViewPager) select.findViewById(R.id.container)).getCurrentItem());

		// The search of the bottom sheet finds people by name; an empty one sends nothing.
		EditText search = select.findViewById(R.id.et_search);
		RecyclerView found = select.findViewById(R.id.select_dialog).findViewById(R.id.list);
		// Whitespace alone counts as empty, so the not-found toast must not appear.
		search.setText("  ");
		select.findViewById(R.id.tv_search).performClick();
		settle(300);
		assertNotEquals("Nobody has that name", lastToast());
		search.setText(less.getString("nick"));
		select.findViewById(R.id.tv_search).performClick();
		waitFor(() -> found.getAdapter().getItemCount() == 1);
		// The row's action button sets the cover brain; the screen then finishes, shows a toast
		// and broadcasts the user's id.
		rows(found).get(0).itemView.findViewById(R.id.btn_action).performClick();
		waitFor(select::isFinishing);
		assertEquals("Cover brain set", lastToast());
		Intent told = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals(less.getInt("id"), told.getIntExtra("user_id", -1));
	}
}
