/*
 * Tests PullActivity's three-page pager of tags and contents for a search word, ContActivity's
 * list of the tags made on a content together with its favourite action, and the followed-people
 * tab of GatesActivity. Data is seeded by posting JSON to the test server's old endpoints and
 * through OldTagScreensTest.signIn and tag. pullList and rows find a TagFragment by its type
 * field, so the tests can wait on each page's row count.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The pull cloud, a content with its tags, and the tags of the people followed (tag/follow). */
public class OldPullContentTest extends AppTestCase {

	/** The list of PullActivity's page of a fragment type (5 all tags, 6 mine, 7 contents). */
	static ListView pullList(PullActivity a, int type) {
		// Only TagFragment instances are checked, matched on their type field. A fragment without
		// a view is skipped, so null comes back until the page is built.
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof com.pelredor.neo.fragment.TagFragment && ((com.pelredor.neo.fragment.TagFragment) f).type == type && f.getView() != null)
				return f.getView().findViewById(android.R.id.list);
		return null;
	}

	static int rows(PullActivity a, int type) {
		ListView l = pullList(a, type);
		// -1 means there is no list or no adapter yet, so a wait for an exact count such as 2
		// keeps waiting instead of failing on null.
		return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}


	@Test
	public void pullShowsCloudAndThreeLists() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lPull"), ta = PeopleTest.user("lPullTa");
		// All three tags hold quince: lPull's two fill the mine page (2 rows), and lPullTa's one
		// fills the others' page (1 row).
		OldTagScreensTest.tag(me, "quince,medlar");
		OldTagScreensTest.tag(me, "quince,pear");
		OldTagScreensTest.tag(ta, "quince,sloe");
		// A single content about quince fills the contents page.
		post("http://stub.example/old/contents", new JSONObject().put("title", "Quince").put("cont", "all about quince").put("url", "http://site.example/f")
				.put("puber", "site.example").put("pub_t", "2024-05-01T10:00:00.000Z").toString());
		PullActivity page = start(PullActivity.class, new Intent().putExtra("type", PullActivity.TYPE_FROM_WORDS).putExtra("words", "quince"));
		waitFor(() -> rows(page, 6) == 2); // mine, with the cloud of the words that come with "quince"
		assertEquals("quince", ((TextView) page.findViewById(R.id.pull_title)).getText().toString());
		ViewPager pager = (ViewPager) page.findViewById(R.id.threelist);
		page.findViewById(R.id.rtag).performClick();
		// Page 0 holds type 5, page 1 type 6 and page 2 type 7, as the waits after each
		// setCurrentItem show. Passing false switches without smooth scrolling.
		pager.setCurrentItem(0, false);
		waitFor(() -> rows(page, 5) == 1); // the others'
		assertEquals("quince,sloe", OldTagScreensTest.row(pullList(page, 5), 0, R.id.tv_title));
		pager.setCurrentItem(2, false);
		waitFor(() -> rows(page, 7) == 1); // contents
		assertEquals("Quince", OldTagScreensTest.row(pullList(page, 7), 0, R.id.tv_title));

		// A new search: the visible list reloads with the words typed; an empty one is ignored.
		((EditText) page.findViewById(R.id.search)).setText(" ");
		page.findViewById(R.id.btn_search).performClick();
		// A search of only whitespace counts as empty, so the title stays quince.
		assertEquals("quince", ((TextView) page.findViewById(R.id.pull_title)).getText().toString());
		pager.setCurrentItem(1, false);
		((EditText) page.findViewById(R.id.search)).setText("pear");
		page.findViewById(R.id.btn_search).performClick();
		// Searching pear on page 1 reloads the mine list with the one tag that holds pear.
		waitFor(() -> rows(page, 6) == 1);
		assertEquals("quince,pear", OldTagScreensTest.row(pullList(page, 6), 0, R.id.tv_title));
	}

	@Test
	public void contentWithItsTagsAndFavourite() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lCont");
		// The server answers with the new content's _id, which the tags below point at through
		// type.cms.cid.
		String cid = new JSONObject(post("http://stub.example/old/contents", new JSONObject().put("title", "Fruit").put("cont", "<p>all about fruit</p>")
				.put("url", "http://site.example/f").put("puber", "site.example").put("pub_t", "2024-05-01T10:00:00.000Z").toString())).getString("_id");
		// Both tags are marked iscms and tied to this content, so they follow one leading row in
		// the list, which gives 1 + 2 rows.
		for (String words : new String[] {"fruit,apple", "fruit,pear"})
			post("http://stub.example/old/tags", new JSONObject().put("uid", me.getInt("id")).put("tag", words).put("cont", "").put("pub", true)
					.put("img", new JSONArray()).put("type", new JSONObject().put("isfwd", false).put("iscms", true)
							.put("cms", new JSONObject().put("cid", cid).put("title", "Fruit"))).toString());
		ContActivity page = start(ContActivity.class, new Intent().putExtra("cid", cid));
		ListView l = (ListView) page.findViewById(R.id.list);
		// The list and the title load separately, so the wait covers both.
		waitFor(() -> l.getAdapter().getCount() == 1 + 2 && "Fruit".equals(((TextView) page.findViewById(R.id.title)).getText().toString()));
		assertEquals("fruit,pear", OldTagScreensTest.row(l, 1, R.id.tv_title));
		// After the fav action the stored favourite count is 1, and the server's display answer
		// for this user's token shows isFav true.
		shadowOf(page).clickMenuItem(R.id.action_fav);
		waitFor(() -> "Added to favourites".equals(lastToast()));
		assertEquals(1, app().getInt(R.string.key_user_favcont));
		assertTrue(read("http://api.sample.example/content/display?cid=" + cid + "&token=" + me.getString("token")).contains("\"isFav\":true"));
	}

	@Test
	public void followedPeoplesTagsOnTheGatesTab() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lGates"), ta = PeopleTest.user("lGatesTa");
		// The token is added as a header on the shared web client, so requests made through it
		// carry lGates's token.
		com.pelredor.neo.utils.Web.getClient().addHeader(com.pelredor.neo.dataobj.Constant.TOKEN, me.getString("token"));
		OldTagScreensTest.tag(ta, "lg first");
		OldTagScreensTest.tag(ta, "lg second");
		// A private tag (pub false) of the followed user, which must not appear.
		post("http://stub.example/old/tags", new JSONObject().put("uid", ta.getInt("id")).put("tag", "lg hidden").put("pub", false).toString());
		OldTagScreensTest.tag(me, "lg mine");
		PeopleTest.follow(me, ta);
		// Clicking the second child of the indicator row moves the flow to the followed people's
		// tab.
		com.pelredor.neo.activity.GatesActivity a = start(com.pelredor.neo.activity.GatesActivity.class, new Intent());
		((android.view.ViewGroup) a.findViewById(R.id.recIndic)).getChildAt(1).performClick();
		com.pelredor.neo.view.ViewFlow flow = (com.pelredor.neo.view.ViewFlow) a.findViewById(R.id.viewflow);
		// A one-element array lets the lambda hand the found list out.
		ListView[] follow = new ListView[1];
		waitFor(() -> {
			// computeScroll advances the flow's scroll. The followed tab is the child whose left
			// edge equals the flow's width, that is, the second page.
			flow.computeScroll();
			for (int i = 0; i < flow.getChildCount(); i++)
				if (flow.getChildAt(i).getLeft() == flow.getWidth()) follow[0] = flow.getChildAt(i).findViewById(R.id.list_result);
			return follow[0] != null && follow[0].getAdapter() != null && follow[0].getAdapter().getCount() > 2;
		});
		assertEquals("lg second", ((JSONObject) follow[0].getAdapter().getItem(1)).getString("tag")); // newest first, none private
		assertEquals("lg first", ((JSONObject) follow[0].getAdapter().getItem(2)).getString("tag"));
		// Four rows: lGatesTa's two public tags plus two further rows, with the private tag
		// absent.
		assertEquals(2 + 2, follow[0].getAdapter().getCount());
	}
}
