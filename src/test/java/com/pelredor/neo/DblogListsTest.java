/*
 * Checks the dblog lists: paging of the own list and opening a dblog from it, another user's list
 * with hidden dblogs left out, and the recommended and favourite lists. The host helper mounts a
 * DblogsListFragment alone in a plain FragmentActivity, chooses its list through the fragment_type
 * argument and returns its RecyclerView. The tests then wait on rows, the adapter's item count,
 * after each load.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.pelredor.neo.Fragments.DblogsListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DblogListsTest extends DblogTestCase {

	/** A bare screen hosts the list, as the home's and the favourites' pagers do. */
	private static RecyclerView host(int type) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DblogsListFragment f = new DblogsListFragment();
		Bundle args = new Bundle();
		args.putInt("fragment_type", type);
		f.setArguments(args);
		// commitNow attaches the fragment at once, so getView below is not null.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		// As a ViewPager does when it shows the page.
		f.setUserVisibleHint(true);
		// Returns the list before any load has answered; callers wait on its row count.
		return f.getView().findViewById(R.id.list);
	}

	private static int rows(RecyclerView rv) {
		return rv.getAdapter().getItemCount();
	}

	@Test
	public void ownListLoadsMoreAtItsEndAndOpensADblog() throws Exception {
		signIn("eve");
		int newest = 0;
		// Twelve dblogs are published one after another, so newest ends up holding the twelfth
		// one's id.
		for (int i = 1; i <= 12; i++) newest = publish(session, "day" + i, false);
		OnesDblogsActivity a = start(OnesDblogsActivity.class, new Intent());
		RecyclerView rv = a.findViewById(R.id.list);
		// The first load shows 10 of the 12; scrolling to the last loaded row, 9, brings in the
		// remaining 2.
		waitFor(() -> rows(rv) == 10);
		rv.scrollToPosition(9);
		settle(200);
		waitFor(() -> rows(rv) == 12);

		rv.scrollToPosition(0);
		settle(200);
		// Row 0 is the newest dblog, so clicking it must start DblogActivity with newest as
		// dblog_id.
		rv.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent open = nextStarted(a);
		assertEquals(DblogActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newest, open.getIntExtra("dblog_id", -1));
	}

	@Test
	public void someonesListHoldsTheirPublicDblogs() throws Exception {
		signIn("fay");
		JSONObject gus = otherUser("gus");
		publish(gus.getString("session"), "walks", false);
		// One of gus's three dblogs is hidden, so his list, opened through his user_id, shows 2
		// rows.
		publish(gus.getString("session"), "diary", true);
		publish(gus.getString("session"), "hills", false);
		OnesDblogsActivity a = start(OnesDblogsActivity.class, new Intent().putExtra("user_id", gus.getInt("id")));
		RecyclerView rv = a.findViewById(R.id.list);
		waitFor(() -> rows(rv) == 2);
		// Someone else's list has the plain title Dblogs.
		assertEquals("Dblogs", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
	}

	@Test
	public void recommendedAndFavouriteDblogs() throws Exception {
		signIn("hal");
		publish(session, "travel", false);
		String ivy = otherUser("ivy").getString("session");
		// sea shares the tag travel with hal's own dblog, cooking shares no tag and secret is
		// hidden.
		int sea = publish(ivy, "travel,sea", false);
		publish(ivy, "cooking", false);
		publish(ivy, "secret", true);

		RecyclerView recommended = host(DblogsListFragment.TYPE_RECOMMEND_DBLOGS);
		// Newest first: this test's two come before what other tests published.
		waitFor(() -> rows(recommended) >= 2);
		// The reason on row 1 names travel, the tag that hal's own dblog has.
		TextView reason = recommended.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_extended_tags);
		assertEquals("Recommended for: travel", reason.getText().toString());

		DblogActivity d = start(DblogActivity.class, new Intent().putExtra("dblog_id", sea));
		// Waiting for the tags to show makes sure the dblog has loaded before its fav menu item is
		// clicked.
		waitFor(() -> "travel,sea".equals(((TextView) d.findViewById(R.id.tv_tags)).getText().toString()));
		shadowOf(d).clickMenuItem(R.id.action_fav);
		// A new host is made after the fav, so its first load already includes sea as the one
		// favourite.
		RecyclerView favs = host(DblogsListFragment.TYPE_FAVS_DBLOGS);
		waitFor(() -> rows(favs) == 1);
	}
}
