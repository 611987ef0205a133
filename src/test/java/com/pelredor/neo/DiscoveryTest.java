/*
 * Tests the mind-map discovery screens. Searching another user's map costs coins, and tapping a
 * tag recentres the map until the coins run out. The offline screen lists a dblog kept on the
 * phone beside tags related on the web. The online screen's pages each find the people, dblogs and
 * articles that carry a tag. Data is set up through the API with inherited helpers; the screens
 * are then started and read through tagsAround on the MindMapView and texts on a list.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Utils.DblogUploadManager.UploadDblogBean;
import com.pelredor.neo.Utils.OfflineDblogManager;
import com.pelredor.neo.Views.MindMapView.MindMapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class DiscoveryTest extends MindTestCase {

	@Test
	public void searchingAnothersMapCostsCoinsAndTappingATagRecentres() throws Exception {
		JSONObject me = user("seeker"), other = user("owner");
		// Seconds since the epoch, the unit in which the dblogs' times are given here.
		long now = System.currentTimeMillis() / 1000;
		// owner's dblogs link java with android and kotlin, and android with ui. So the map around
		// java holds android and kotlin, and the map around android holds java and ui.
		dblog(other, now, "java", "android");
		dblog(other, now, "java", "kotlin");
		dblog(other, now, "android", "ui");
		signIn(me);
		// The user_id makes this a search of owner's map, not of the seeker's own.
		Intent intent = new Intent(app(), DiscoveryActivity.class).putExtra("tags", "java").putExtra("user_id", other.getInt("id"));
		DiscoveryActivity discovery = start(DiscoveryActivity.class, intent);
		MindMapView map = discovery.findViewById(R.id.mindmap);
		waitFor(() -> !tagsAround(map).isEmpty());
		assertEquals("[android, kotlin]", tagsAround(map).toString());
		// The first search takes 5 of the 10 coins, leaving enough for one tap.
		assertTrue(ShadowToast.showedToast("This search cost 5 coins"));

		// Tapping a tag (the map hands its name on) shows the map around it, for 5 coins more.
		discovery.onNodeClick("android", 1);
		waitFor(() -> tagsAround(map).toString().equals("[java, ui]"));

		// The 10 coins that a new account has are spent: the next search is refused and the screen closes.
		discovery.onNodeClick("kotlin", 2);
		waitFor(discovery::isFinishing);
		// (The list's own search of "android" may answer after it.)
		assertTrue(ShadowToast.showedToast("Not enough coins to search this mind map"));
	}

	@Test
	public void offlineTheLocalDblogsShowWithWordsRelatedOnTheWeb() throws Exception {
		JSONObject someone = user("gardener");
		long now = System.currentTimeMillis() / 1000;
		dblog(someone, now, "orchard", "apples");
		dblog(someone, now, "orchard", "ladders");
		// The dblogs kept on the phone (their store is the app's; AppTestCase gives each test a new one).
		UploadDblogBean kept = new UploadDblogBean();
		kept.tags = Arrays.asList("orchard");
		kept.content = "Bulbs";
		kept.created_at = (int) now;
		OfflineDblogManager offline_dblogs = OfflineDblogManager.getInstance(app());
		waitFor(() -> DBManager.db.isTableExist(DBManager.db, "offline")); // its tables are made on a thread of their own
		offline_dblogs.addOfflineDblog(kept);

		OfflineDiscoverActivity offline = start(OfflineDiscoverActivity.class,
				new Intent(app(), OfflineDiscoverActivity.class).putExtra("tags", "orchard"));
		MindMapView map = offline.findViewById(R.id.mindmap);
		RecyclerView list = offline.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getItemCount() == 1 && !tagsAround(map).isEmpty());
		// apples and ladders come from gardener's dblogs online, not from the kept one.
		assertEquals("[apples, ladders]", tagsAround(map).toString());
		// The digest of the kept dblog ends with its content.
		assertTrue(texts(list, R.id.tv_digest).get(0).endsWith("Bulbs"));
	}

	@Test
	public void theMapsPagesFindPeopleDblogsAndArticlesWithItsTag() throws Exception {
		JSONObject me = user("finder"), other = user("writer");
		// A tag unique to this run, so dblogs and articles made by other tests do not match it.
		String tag = "t" + System.nanoTime();
		// Each row gives an owner and then tags: finder gets two dblogs with the tag and one
		// without, writer gets one with it and one without.
		for (String[] d : new String[][] {{"me", tag, "ui"}, {"me", tag}, {"me", "rust"}, {"other", tag}, {"other", "rust"}}) {
			JSONObject u = d[0].equals("me") ? me : other;
			// pre_id reserves the id that the following post gives as _id.
			int id = Integer.parseInt(rapi(u, "POST", "http://rapi.example/dblogs/pre_id", ""));
			rapi(u, "POST", "http://rapi.example/dblogs", new JSONObject().put("_id", id).put("tags", new JSONArray(Arrays.copyOfRange(d, 1, d.length))));
		}
		// One article with the tag and one without, so the articles page should list only Found.
		post("http://stub.example/articles", "title=Found&tags=" + tag + ",jvm");
		post("http://stub.example/articles", "title=Other&tags=rust");
		signIn(me);
		DiscoveryActivity discovery = start(DiscoveryActivity.class, new Intent(app(), DiscoveryActivity.class).putExtra("tags", tag));
		waitFor(() -> !tagsAround(discovery.findViewById(R.id.mindmap)).isEmpty());
		android.support.v4.view.ViewPager pages = discovery.findViewById(R.id.container);
		settle(100);
		// A page searches when it is turned to with nothing shown.
		pages.setCurrentItem(2);
		// The page's fragment is found by its fragment_type argument; it is read only after
		// setCurrentItem has turned to it.
		RecyclerView articles = fragment(discovery, "fragment_type", 232).getView().findViewById(R.id.list);
		waitFor(() -> articles.getAdapter().getItemCount() == 1);
		assertEquals("Found", texts(articles, R.id.tv_title).get(0));
		pages.setCurrentItem(0);
		RecyclerView people = fragment(discovery, "fragment_type", 20).getView().findViewById(R.id.list);
		// Only writer is listed, although finder also has dblogs with the tag.
		waitFor(() -> people.getAdapter().getItemCount() == 1);
		assertEquals(other.getString("nick"), texts(people, R.id.tv_nick_name).get(0));
		pages.setCurrentItem(1);
		RecyclerView mine = fragment(discovery, "fragment_type", 21).getView().findViewById(R.id.list);
		// This page holds finder's two dblogs with the tag, not the one tagged rust.
		waitFor(() -> mine.getAdapter().getItemCount() == 2);
	}
}
