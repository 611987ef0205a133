/*
 * Drives the older home tabs (recommendations, tag cloud, discovery, user search, match, pulled
 * tags, favourites, outline and mind map) under Robolectric, seeding data through stub.example and
 * checking what lists, word clouds, toasts and started intents show. Paged screens keep one
 * ListView per page inside a ViewFlow: page finds a built page by its left offset, and tab clicks
 * an indicator, then steps the flow's scroll until it arrives. The static users counter keeps
 * nicks distinct, and token holds the last signIn's session so a test can put it back in the
 * header after sending an expired one.
 */
package com.pelredor.neo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.neo.activity.DiscoverActivity;
import com.pelredor.neo.activity.EasyMapActivity;
import com.pelredor.neo.activity.FavActivity;
import com.pelredor.neo.activity.GatesActivity;
import com.pelredor.neo.activity.MatchActivity;
import com.pelredor.neo.activity.OutLineActivity;
import com.pelredor.neo.activity.PersonActivity;
import com.pelredor.neo.activity.PulledTagActivity;
import com.pelredor.neo.activity.SearchActivity;
import com.pelredor.neo.activity.TagsActivity;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Structure;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.ViewFlow;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The older home tabs against the stand-in's clouds, searches, matches and lists. */
public class OldHomeTabsTest extends AppTestCase {
	/**
	 * Static, so it keeps counting across the tests of a run and nicks stay distinct.
	 */
	private static int users;
	/**
	 * Session of the latest signIn; tests restore it into the Web header after swapping in
	 * "expired".
	 */
	private String token;

	/** A new user of the older API (nick "<name><n>"); its id. */
	private static int user(String name) throws Exception {
		// For example, the second user named "bob" at a nanoTime remainder of 12345 becomes
		// "bob212345".
		String nick = name + (++users) + System.nanoTime() % 100000;
		return new JSONObject(post("http://stub.example/users", "nick=" + nick + "&email=" + nick + "@site.example&password=pw")).getInt("id");
	}

	/** A new user, signed in as the older screens keep it: token and uid stored, the Web client's header. */
	private int signIn(String name) throws Exception {
		// Unlike user, this posts no email and keeps the reply's token.
		JSONObject u = new JSONObject(post("http://stub.example/users", "nick=" + name + (++users) + System.nanoTime() % 100000 + "&password=pw"));
		token = u.getString("token");
		// The screens read the stored token and uid, and the Web client needs the header, so all
		// three are set.
		app().setStr(R.string.key_user_token, token);
		app().setStr(R.string.key_user_uid, String.valueOf(u.getInt("id")));
		Web.getClient().addHeader(Constant.TOKEN, token);
		return u.getInt("id");
	}

	private static String tag(int uid, String tag, Object... more) throws Exception {
		JSONObject t = new JSONObject().put("uid", uid).put("tag", tag).put("cont", tag + " noted");
		// The extras are key/value pairs, as in "pub", false; an odd count leaves a key without a
		// value, and indexing more[i + 1] then throws.
		for (int i = 0; i < more.length; i += 2) t.put((String) more[i], more[i + 1]);
		return new JSONObject(post("http://stub.example/old/tags", t.toString())).getString("_id");
	}

	private static String content(String title, String cont) throws Exception {
		// The url follows from the title's hashCode, so one title always gives the same url.
		return new JSONObject(post("http://stub.example/old/contents", new JSONObject().put("title", title).put("cont", cont)
				.put("puber", "site.example").put("url", "http://site.example/" + title.hashCode()).toString())).getString("_id");
	}

	/** The "tag" (or content "title") of each row that a list shows. */
	private static List<String> rows(ListView list) throws Exception {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Items that are not JSON objects are skipped; a tag gives "tag", a content falls back
			// to "title", and an item with neither gives "".
			if (item instanceof JSONObject) rows.add(((JSONObject) item).optString("tag", ((JSONObject) item).optString("title")));
		}
		return rows;
	}

	private static ListView page(Activity a, int position) {
		ViewFlow flow = (ViewFlow) a.findViewById(R.id.viewflow);
		for (int i = 0; i < flow.getChildCount(); i++) {
			View child = flow.getChildAt(i);
			// Pages lie side by side, each one flow width wide, so page n starts at n times the
			// width; a page not yet laid out throws.
			if (child.getLeft() == position * flow.getWidth()) return (ListView) child.findViewById(R.id.list_result);
		}
		throw new AssertionError("page " + position + " is not built");
	}

	/** Taps a tab of the screen's indicator; the flow scrolls there as its drawing would move it. */
	private static void tab(Activity a, int position) throws Exception {
		((ViewGroup) a.findViewById(R.id.recIndic)).getChildAt(position).performClick();
		ViewFlow flow = (ViewFlow) a.findViewById(R.id.viewflow);
		// Without drawing, the scroller does not advance, so computeScroll is called in up to 30
		// rounds of 40 ms; a further 100 ms lets the page load.
		for (int i = 0; i < 30 && flow.getSelectedItemPosition() != position; i++) {
			settle(40);
			flow.computeScroll();
		}
		settle(100);
	}

	/** The "load more" footer of a list, tapped as the user would. */
	private static void loadMore(ListView list) {
		android.widget.HeaderViewListAdapter adapter = (android.widget.HeaderViewListAdapter) list.getAdapter();
		// The footer is the adapter's last item; asserting it is visible makes a hidden footer
		// fail the test instead of being clicked.
		View footer = adapter.getView(adapter.getCount() - 1, null, list);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
	}

	private static List<String> cloud(Activity a) {
		List<String> words = new ArrayList<>();
		ViewGroup flow = (ViewGroup) a.findViewById(R.id.keywordsflow);
		for (int i = 0; i < flow.getChildCount(); i++) words.add(((TextView) flow.getChildAt(i)).getText().toString());
		return words;
	}

	private static String isoMonthsBack(int months) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.add(Calendar.MONTH, -months);
		// Only the year and month come from the calendar; the day and time are fixed at the 15th
		// at noon UTC.
		return String.format("%tY-%<tm-15T12:00:00.000Z", c);
	}

	/**
	 * Recommendations list other users' public tags that share a word with the user's own "kumquat
	 * dawn", leaving out the private one and "jasmine oolong"; page 2 lists the contents that
	 * share a word, so only "Kumquat candying" appears.
	 */
	@Test
	public void gatesRecommendOthersTagsAndContentsSharingMyWords() throws Exception {
		int me = signIn("gates"), bob = user("bob");
		tag(me, "kumquat dawn");
		tag(bob, "jasmine oolong");
		tag(bob, "kumquat pips");
		tag(bob, "kumquat hidden", "pub", false);
		tag(bob, "dawn kumquat jog");
		content("Oolong hills", "Green slopes");
		content("Kumquat candying", "How pips turn soft");
		GatesActivity a = start(GatesActivity.class, new Intent());
		tab(a, 0);
		waitFor(() -> rows(page(a, 0)).size() == 2);
		assertEquals(List.of("dawn kumquat jog", "kumquat pips"), rows(page(a, 0)));
		assertEquals("Tags of others that share your words", text(a, R.id.bar_title_sub));
		tab(a, 2);
		waitFor(() -> rows(page(a, 2)).size() == 1);
		assertEquals(List.of("Kumquat candying"), rows(page(a, 2)));
	}

	@Test
	public void tagCloudShowsWordsByFrequencyPerMonthCachedThenRefreshed() throws Exception {
		// This month's cloud has five distinct words, "coffee" (used twice) first; node1 is the
		// month before and node2 two months back, which has no tags.
		int me = signIn("cloud");
		tag(me, "coffee morning");
		tag(me, "coffee beans");
		tag(me, "tea time");
		tag(me, "rain walk", "time", isoMonthsBack(1));
		// The flag is set before each start that is meant to fetch the server's cloud, as the
		// later refresh shows.
		app().setSpBoolean(R.string.key_has_new_cloud_my, true);
		TagsActivity a = start(TagsActivity.class, new Intent());
		waitFor(() -> cloud(a).size() == 5);
		assertEquals("coffee", cloud(a).get(0));
		assertTrue(cloud(a).containsAll(List.of("morning", "beans", "tea", "time")));
		a.findViewById(R.id.node1).performClick();
		settle(200);
		assertEquals(List.of("rain", "walk"), cloud(a));
		a.findViewById(R.id.node2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.notagcloud).getVisibility());
		assertEquals("No tags in this month", text(a, R.id.notagcloud));

		// A word opens the discovery of it: the words that come with it, then the user's tags with it.
		a.findViewById(R.id.node0).performClick();
		settle(200);
		((ViewGroup) a.findViewById(R.id.keywordsflow)).getChildAt(0).performClick();
		// A cloud word opens discovery, whose cloud lists the words found with it and whose page
		// 1, after close, lists the user's tags holding it.
		DiscoverActivity d = start(DiscoverActivity.class, waitForStarted(a));
		settle(500);
		assertEquals(List.of("beans", "morning"), cloud(d));
		d.findViewById(R.id.close).performClick();
		waitFor(() -> rows(page(d, 1)).size() == 2);
		assertEquals(List.of("coffee beans", "coffee morning"), rows(page(d, 1)));

		// The next start draws the cached cloud, and the server's newer one when it is back.
		tag(me, "juice bar");
		// With an expired token the fetch fails, so the five words drawn come from the cached
		// cloud.
		Web.getClient().addHeader(Constant.TOKEN, "expired");
		org.robolectric.android.controller.ActivityController<TagsActivity> c = org.robolectric.Robolectric.buildActivity(TagsActivity.class).setup();
		settle(500);
		assertEquals(5, cloud(c.get()).size());
		Web.getClient().addHeader(Constant.TOKEN, token);
		app().setSpBoolean(R.string.key_has_new_cloud_my, true);
		// With the real token and the flag set again, resuming refetches: 5 words plus "juice" and
		// "bar" give 7, and the cache is rewritten.
		c.pause().resume();
		waitFor(() -> cloud(c.get()).size() == 7);
		assertTrue(app().getSpString(R.string.key_my_tagcloud).contains("juice"));
	}


	@Test
	public void discoverSearchesTagsAndContentsWithRelatedWords() throws Exception {
		int me = signIn("disc"), bob = user("bob");
		tag(me, "tamarind sunrise");
		tag(me, "barley hour");
		tag(bob, "tamarind husks");
		tag(bob, "tamarind paste");
		content("Tamarind paste", "How husks split");
		DiscoverActivity a = start(DiscoverActivity.class, new Intent().putExtra("type", 0));
		a.findViewById(R.id.btn_discover).performClick();
		assertEquals("Please fill in a tag", lastToast());
		((EditText) a.findViewById(R.id.inputTag)).setText("tamarind");
		a.findViewById(R.id.btn_discover).performClick();
		waitFor(() -> rows(page(a, 1)).size() == 1);
		assertEquals(List.of("tamarind sunrise"), rows(page(a, 1)));
		tab(a, 0);
		waitFor(() -> rows(page(a, 0)).size() == 2);
		assertEquals(List.of("tamarind paste", "tamarind husks"), rows(page(a, 0)));
		tab(a, 2);
		waitFor(() -> rows(page(a, 2)).size() == 1);
		// The related words: the user's own first, then the others'; a word leads a level deeper.
		a.findViewById(R.id.handle).performClick();
		settle(800);
		// The related words list the user's own word first, then the other users' words.
		assertEquals(List.of("sunrise", "paste", "husks"), cloud(a));
		((ViewGroup) a.findViewById(R.id.keywordsflow)).getChildAt(1).performClick();
		// Clicking "paste" goes a level deeper, where only "tamarind" relates, and the back button
		// shows.
		waitFor(() -> cloud(a).equals(List.of("tamarind")));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_tag_back).getVisibility());
		a.findViewById(R.id.close).performClick();
		settle(800);
		((EditText) a.findViewById(R.id.inputTag)).setText("zzyzx");
		a.findViewById(R.id.btn_discover).performClick();
		// The notice is a sibling of the list inside the page.
		TextView nothing = (TextView) ((View) page(a, 2).getParent()).findViewById(R.id.tv_nothing);
		waitFor(() -> nothing.getText().toString().equals("No contents match"));
		assertEquals(View.GONE, page(a, 2).getVisibility());
	}

	@Test
	public void emptyListsAndExpiredSignInShowTheirTexts() throws Exception {
		signIn("empty");
		GatesActivity a = start(GatesActivity.class, new Intent());
		tab(a, 0);
		TextView nothing = (TextView) ((View) page(a, 0).getParent()).findViewById(R.id.tv_nothing);
		waitFor(() -> nothing.getText().toString().equals("No tags to recommend yet: write some tags first"));
		Web.getClient().addHeader(Constant.TOKEN, "expired");
		start(FavActivity.class, new Intent());
		waitFor(() -> "Please sign in again".equals(lastToast()));
	}

	@Test
	public void searchUsersByNickName() throws Exception {
		signIn("finder");
		int ann = user("quokka");
		tag(ann, "coffee beans");
		user("quokka");
		SearchActivity a = start(SearchActivity.class, new Intent());
		a.findViewById(R.id.btn_search).performClick();
		assertEquals("Please fill in a nick name", lastToast());
		((EditText) a.findViewById(R.id.inputTxt)).setText("QUOKKA");
		a.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) a.findViewById(R.id.resultList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		JSONObject first = (JSONObject) list.getAdapter().getItem(0);
		assertEquals(String.valueOf(ann), first.getString("_id"));
		assertEquals("coffee beans", first.getJSONArray("tags").getString(0));
		list.performItemClick(null, 0, 0);
		Intent person = nextStarted(a);
		assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
		assertEquals(String.valueOf(ann), person.getStringExtra("quid"));
		((EditText) a.findViewById(R.id.inputTxt)).setText("nobody-of-that-name");
		a.findViewById(R.id.btn_search).performClick();
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString().equals("Nobody has such a nick name"));
	}

	@Test
	public void matchShowsTagsAndContentsOfATagAndPulledTagsOfAUser() throws Exception {
		int me = signIn("match"), bob = user("bob");
		String tid = tag(me, "saffron threads");
		for (int i = 0; i < 26; i++) tag(bob, "saffron cup " + i);
		tag(bob, "green tea");
		content("Saffron harvest", "Crocus threads");
		String result = read("http://api.sample.example/match?tid=" + tid + "&flag=2&func=2&token=" + token);
		MatchActivity a = start(MatchActivity.class, new Intent().putExtra("tid", tid).putExtra("type", 0).putExtra("result", result));
		assertEquals(25, rows(page(a, 0)).size());
		loadMore(page(a, 0));
		waitFor(() -> rows(page(a, 0)).size() == 26);
		assertEquals("saffron cup 0", rows(page(a, 0)).get(25));
		tab(a, 1);
		assertEquals(List.of("Saffron harvest"), rows(page(a, 1)));

		// Discovering a new tag starts on its match: the others' tags, the user's own, the contents.
		tag(me, "saffron rice");
		// Type 2 with a tid starts discovery on that tag's match, showing the user's other saffron
		// tag on page 1.
		DiscoverActivity d = start(DiscoverActivity.class, new Intent().putExtra("type", 2).putExtra("tid", tid));
		waitFor(() -> rows(page(d, 0)).size() == 25);
		assertEquals(List.of("saffron rice"), rows(page(d, 1)));
		tab(d, 2);
		assertEquals(List.of("Saffron harvest"), rows(page(d, 2)));

		PulledTagActivity p = start(PulledTagActivity.class, new Intent().putExtra("word", "cup 1")
				.putExtra("quid", String.valueOf(bob)).putExtra("type", PulledTagActivity.TYPE_ONE));
		ListView list = (ListView) p.findViewById(R.id.resultList);
		// "cup 1" matches "saffron cup 1" and "saffron cup 10" to "saffron cup 19", so 1 + 10 = 11
		// rows.
		waitFor(() -> rows(list).size() == 11);
		assertEquals("His or her tags about \" cup 1 \"", text(p, R.id.tv_intro));
	}

	@Test
	public void favouritesListTagsAndContentsPageByPage() throws Exception {
		int me = signIn("fav"), bob = user("bob");
		for (int i = 0; i < 27; i++) post("http://stub.example/old/favs", "uid=" + me + "&tid=" + tag(bob, "fav tag " + i));
		post("http://stub.example/old/favs", "uid=" + me + "&cid=" + content("Page one", "first"));
		post("http://stub.example/old/favs", "uid=" + me + "&cid=" + content("Page two", "second"));
		FavActivity a = start(FavActivity.class, new Intent());
		ListView tags = (ListView) a.findViewById(R.id.tagList);
		waitFor(() -> rows(tags).size() == 25);
		assertEquals("fav tag 26", rows(tags).get(0));
		loadMore(tags);
		waitFor(() -> rows(tags).size() == 27);
		assertEquals("fav tag 0", rows(tags).get(26));
		a.findViewById(R.id.slide_txt_right).performClick();
		ListView conts = (ListView) a.findViewById(R.id.contentList);
		waitFor(() -> rows(conts).equals(List.of("Page two", "Page one")));
		assertEquals(View.GONE, a.findViewById(R.id.tagCont).getVisibility());
	}

	@Test
	public void outlinePairsKeyWordsWithTheirSentencesAndEasyMapShowsTheStoredMap() throws Exception {
		int me = signIn("outline");
		String essay = "Coffee beans roasted\nRoasted beans smell good\nGreen tea leaves";
		String tid = tag(me, "coffee notes", "cont", essay);
		// The essay's three lines are given both on the tag and as the "essay" extra.
		OutLineActivity a = start(OutLineActivity.class, new Intent().putExtra("tid", tid).putExtra("essay", essay).putExtra("type", 0));
		ListView keys = (ListView) a.findViewById(R.id.list_keys);
		waitFor(() -> keys.getAdapter() != null && keys.getAdapter().getCount() == 8);
		// The first key pair is "beans + roasted", and its sentences come numbered and closed by
		// "。".
		assertEquals("beans + roasted", text(a, R.id.tv_cont_title));
		ListView sentences = (ListView) a.findViewById(R.id.list_cont);
		assertEquals(List.of("1) Coffee beans roasted。", "2) Roasted beans smell good。"),
				List.of(sentences.getAdapter().getItem(0), sentences.getAdapter().getItem(1)));
		settle(100);
		// Picking the first row's second word switches the pair to "beans + coffee", which still
		// matches two sentences.
		keys.getChildAt(0).findViewById(R.id.tv_sub1).performClick();
		settle(100);
		assertEquals("beans + coffee", text(a, R.id.tv_cont_title));
		assertEquals(2, sentences.getAdapter().getCount());
		// A long press on the copy footer below the sentences copies nothing.
		View footer = sentences.getChildAt(sentences.getChildCount() - 1);
		assertEquals(R.id.foot_root, footer.getId());
		footer.performLongClick();
		assertFalse(((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());

		// Lines starting "!" are top nodes and "!!" their children, so "Trip" holds "Train" and
		// "Hotel".
		app().setSpString(R.string.key_transfer_map, Structure.structurelizeData("!Trip\n!!Train\n!!Hotel\n!Budget").toString());
		EasyMapActivity m = start(EasyMapActivity.class, new Intent());
		// Read after the start, the stored map now has layout fields such as "posX" and "color".
		JSONObject trip = new JSONObject(app().getSpString(R.string.key_transfer_map)).getJSONArray("child").getJSONObject(0);
		assertEquals("Trip", trip.getString("name"));
		assertEquals(2, trip.getJSONArray("child").length());
		assertTrue(trip.has("posX") && trip.has("color"));
		assertEquals(View.GONE, m.findViewById(R.id.iv_level3).getVisibility());
		// showlevel is static; it starts at 1, and the level 1 button sets it to 0.
		assertEquals(1, EasyMapActivity.showlevel);
		m.findViewById(R.id.iv_level1).performClick();
		assertEquals(0, EasyMapActivity.showlevel);
	}
}
