/*
 * Part of the stand-in server (StubServer): the newer API's relations (brains), profiles, coins,
 * private messages, mind maps and recommendations, computed from the accounts, the dblogs
 * (Store.dblogs), the coin changes (Store.coins) and what was sent before.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class MindApi implements StubServer.Api {

	/** Coins that a new account starts with; what searching another's mind map costs (its owner gets them); what writing a dblog earns. */
	static final int REGISTER_COINS = 10, SEARCH_COINS = 5, DBLOG_COINS = 2;
	private static final int PAGE = 20, MESSAGES_PAGE = 25, MAP_TAGS = 8, MAP_SUB_TAGS = 4;
	private static final long WEEK = 7 * 24 * 3600;

	/** A reply of the newer API computed for a signed-in user: a Reply, or the "data" of a success. */
	private interface Signed {
		Object handle(Request request, Accounts.User me) throws Exception;
	}

	private Store store;
	/** Who follows whom: {"_id", "follower", "followee", "created_at"}. */
	private final List<JSONObject> follows = new CopyOnWriteArrayList<>();
	/** Follows and unfollows as they happened, for the trends: {time, follower, followee, +1 or -1}. */
	private final List<long[]> follow_events = new CopyOnWriteArrayList<>();
	/** Private messages: {"_id", "user_id", "recipt_id", "content", "created_at"}. */
	private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
	/** Each user's cover brains, by position. */
	private final Map<Integer, Map<Integer, Integer>> covers = new ConcurrentHashMap<>();

	@Override
	public void register(StubServer server) {
		store = server.store;
		on(server, "GET", "rapi.example/relations/followers", (r, me) -> relations(r, me, true));
		on(server, "GET", "rapi.example/relations/followees", (r, me) -> relations(r, me, false));
		on(server, "POST", "rapi.example/relations/follows", (r, me) -> follow(me, (JSONArray) r.json()));
		on(server, "DELETE", "rapi.example/relations/follows", (r, me) -> unfollow(me, r.param("ids", "")));
		on(server, "GET", "rapi.example/relations/search", (r, me) ->
				findUsers(me, r.param("nick_name", ""), "1".equals(r.param("accurate")), false));
		on(server, "GET", "rapi.example/user/profile", this::profile);
		on(server, "GET", "rapi.example/user/coins_change", (r, me) ->
				days(me, r.param("month", ""), false));
		on(server, "GET", "rapi.example/user/coins_by_date", (r, me) -> coinsAt(me, r.param("date", "")));
		on(server, "GET", "rapi.example/user/coin_contributes_by_month", (r, me) ->
				days(user(r, me), r.param("month", ""), true));
		on(server, "GET", "rapi.example/user/coin_contributes_by_date", (r, me) ->
				contributesAt(user(r, me), r.param("date", "")));
		on(server, "POST", "rapi.example/private_msgs", (r, me) -> send(me, (JSONObject) r.json()));
		on(server, "GET", "rapi.example/private_msgs/session", this::session);
		on(server, "GET", "rapi.example/private_msgs/last", (r, me) -> lastMessages(me, r.intParam("last_id", 0)));
		on(server, "GET", "rapi.example/op_config/brains/recommend", this::recommend);
		on(server, "GET", "rapi.example/op_config/brains/mixed_search", (r, me) ->
				findUsers(me, r.param("target", ""), false, true));
		on(server, "PUT", "rapi.example/op_config/cover_users", (r, me) -> setCovers(me, (JSONArray) r.json()));
		on(server, "GET", "rapi.example/op_config/cover_users", (r, me) -> setCovers(me, new JSONArray()));
		on(server, "GET", "mindapi.example/mindmaps/next_tags", this::nextTags);
		on(server, "GET", "mindapi.example/mindmaps", this::mindMap);
		// The web search that the offline discovery reads related words from: the tags written
		// together with the query in everyone's public dblogs, as the search page's related entities.
		server.on("GET", "cn.bing.com/search", request -> {
			StringBuilder html = new StringBuilder("<html><body><div class=\"relatedEntityWidth\">");
			for (String tag : ranked(tagSets(null, null), set(request.param("q", "")), Collections.emptySet(), 10)) {
				html.append("<div title=\"").append(tag).append("\"><a href=\"/search?q=").append(tag).append("\">")
						.append(tag).append("</a></div>");
			}
			return Reply.html(html.append("</div></body></html>").toString());
		});
		// A dblog written directly, for tests that need tags of more than one day or person (JSON
		// body {"user_id", "tags", "created_at" (seconds, default now), "hidden"}), with the coins
		// that writing it earns on its day: the dblog with its new "_id".
		server.on("POST", "stub.example/dblogs", request -> {
			JSONObject dblog = (JSONObject) request.json();
			dblog.put("_id", store.ids.incrementAndGet())
					.put("created_at", dblog.optLong("created_at", System.currentTimeMillis() / 1000));
			dblogWritten(store, dblog);
			return Reply.json(dblog);
		});
	}

	/** Serves an endpoint of the newer API for the user of the request's session (code 3 without one). */
	private void on(StubServer server, String method, String hostAndPath, Signed endpoint) {
		server.on(method, hostAndPath, request -> {
			Accounts.User me = store.accounts.bySession(request);
			Object data = me == null ? error(3, "not signed in") : endpoint.handle(request, me);
			return data instanceof Reply ? (Reply) data : Reply.data(data);
		});
	}

	private static Reply error(int code, String msg) throws Exception {
		return Reply.json(new JSONObject().put("code", code).put("msg", msg));
	}

	/** The user named by the "user_id" parameter, or the signed-in one without it. */
	private Accounts.User user(Request r, Accounts.User me) {
		return r.param("user_id") == null ? me : store.accounts.byId(r.intParam("user_id", -1));
	}

	// Relations

	private Object relations(Request r, Accounts.User me, boolean followers) throws Exception {
		Accounts.User user = user(r, me);
		if (user == null) return error(13, "no such user");
		int last_id = r.intParam("last_id", 0);
		JSONArray page = new JSONArray();
		for (int i = follows.size() - 1; i >= 0 && page.length() < PAGE; i--) {
			JSONObject f = follows.get(i);
			if (f.getInt(followers ? "followee" : "follower") != user.id || (last_id != 0 && f.getInt("_id") >= last_id)) continue;
			Accounts.User other = store.accounts.byId(f.getInt(followers ? "follower" : "followee"));
			page.put(new JSONObject().put("_id", f.getInt("_id")).put("created_at", f.getLong("created_at"))
					.put("user_info", userInfo(other)).put("recent_tags", new JSONArray(ranked(tagSets(other, null), set(""), set(""), 5))));
		}
		return page;
	}

	private JSONObject relation(int follower, int followee) throws Exception {
		for (JSONObject f : follows) if (f.getInt("follower") == follower && f.getInt("followee") == followee) return f;
		return null;
	}

	private synchronized Object follow(Accounts.User me, JSONArray ids) throws Exception {
		for (int i = 0; i < ids.length(); i++) if (store.accounts.byId(ids.getInt(i)) == null) return error(13, "no such user");
		for (int i = 0; i < ids.length(); i++) {
			int id = ids.getInt(i);
			if (id == me.id || relation(me.id, id) != null) continue;
			long now = System.currentTimeMillis() / 1000;
			follows.add(new JSONObject().put("_id", store.ids.incrementAndGet()).put("follower", me.id).put("followee", id).put("created_at", now));
			follow_events.add(new long[] {now, me.id, id, 1});
			store.notice(id, "followed_by", me.nick);
		}
		return ids;
	}

	private synchronized Object unfollow(Accounts.User me, String ids) throws Exception {
		JSONArray done = new JSONArray();
		for (String id : ids.split(",")) {
			JSONObject f = id.trim().isEmpty() ? null : relation(me.id, Integer.parseInt(id.trim()));
			if (f == null) continue;
			follows.remove(f);
			follow_events.add(new long[] {System.currentTimeMillis() / 1000, me.id, f.getInt("followee"), -1});
			done.put(f.getInt("followee"));
		}
		return done;
	}

	/** Users other than me whose nick name holds the word (is it, when accurate); with tags, also those who wrote it as a tag. */
	private Object findUsers(Accounts.User me, String word, boolean accurate, boolean tags) throws Exception {
		JSONArray found = new JSONArray();
		String w = word.trim().toLowerCase();
		for (Accounts.User u : sortedUsers()) {
			String nick = u.nick.toLowerCase();
			boolean hit = accurate ? nick.equals(w) : nick.contains(w);
			if (u.id == me.id || w.isEmpty() || !(hit || tags && tagSets(u, null).stream().anyMatch(s -> s.contains(word.trim())))) continue;
			found.put(brain(me, u));
			if (found.length() == PAGE) break;
		}
		return found;
	}

	private List<Accounts.User> sortedUsers() {
		List<Accounts.User> users = store.accounts.all();
		users.sort((a, b) -> a.id - b.id);
		return users;
	}

	/** A brain as the lists of search and recommendations show it. */
	private JSONObject brain(Accounts.User me, Accounts.User u) throws Exception {
		return new JSONObject().put("_id", u.id).put("user_info", userInfo(u)).put("followed", relation(me.id, u.id) != null);
	}

	// Profiles

	private JSONObject userInfo(Accounts.User u) throws Exception {
		int sex;
		try {
			sex = Integer.parseInt(u.sex);
		} catch (NumberFormatException e) {
			sex = -1;
		}
		Object avatar_ver = u.extra.get("avatar_ver");
		return new JSONObject().put("_id", u.id).put("nick_name", u.nick).put("signature", u.signature).put("sex", sex)
				.put("avatar_ver", avatar_ver instanceof Number ? avatar_ver : 0).put("rank", rank(u)).put("coins", balance(store, u));
	}

	/** Rank 1 to 7: one more for every five dblogs written. */
	private int rank(Accounts.User u) {
		return Math.min(7, 1 + tagSets(u, null).size() / 5);
	}

	private Object profile(Request r, Accounts.User me) throws Exception {
		Accounts.User u = r.param("nick_name") != null ? store.accounts.byNick(r.param("nick_name")) : user(r, me);
		if (u == null) return error(13, "no such user");
		int followers = 0, followees = 0;
		for (JSONObject f : follows) {
			if (f.getInt("followee") == u.id) followers++;
			if (f.getInt("follower") == u.id) followees++;
		}
		int[] favs = new int[2];
		synchronized (store.favs) {
			for (DblogApi.Fav f : store.favs) if (f.user_id == u.id) favs[f.article ? 1 : 0]++;
		}
		List<List<String>> sets = tagSets(u, null);
		JSONObject user = userInfo(u).put("dblog_favs_count", favs[0]).put("article_favs_count", favs[1]).put("followers_count", followers).put("followees_count", followees)
				.put("dblogs_count", sets.size()).put("recent_tags", new JSONArray(ranked(sets, set(""), set(""), 5)));
		if (u == me) user.put("email", u.email).put("mobile_number", u.mobile);
		return new JSONObject().put("user", user).put("followed", relation(me.id, u.id) != null)
				.put("followers_status", trend(u.id, 2)).put("followees_status", trend(u.id, 1));
	}

	/** -1, 0 or 1: whether the user's followers (side 2) or followees (side 1) fell, held or grew in the last week. */
	private int trend(int user_id, int side) {
		long sum = 0, since = System.currentTimeMillis() / 1000 - WEEK;
		for (long[] e : follow_events) if (e[0] >= since && e[side] == user_id) sum += e[3];
		return Long.signum(sum);
	}

	// Coins

	/** Keeps a dblog just written (by the dblog area or a test) with the coins that writing it earns on its day. */
	static void dblogWritten(Store store, JSONObject dblog) throws Exception {
		store.dblogs.put(dblog.getInt("_id"), dblog);
		store.coins.add(new JSONObject().put("user_id", dblog.getInt("user_id")).put("date", day(dblog.getLong("created_at")))
				.put("type", "VIA_MAKE_DBLOG").put("amount", DBLOG_COINS).put("brain_id", 0));
	}

	/** Enters a coin change, on the day of a time in seconds. */
	private static void coin(Store store, int user_id, long time, String type, int amount, int brain_id) throws Exception {
		store.coins.add(new JSONObject().put("user_id", user_id).put("date", day(time)).put("type", type)
				.put("amount", amount).put("brain_id", brain_id));
	}

	private static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000));
	}

	/** The user's coin changes, the coins of a new account first entered. */
	private static synchronized List<JSONObject> coins(Store store, Accounts.User u) throws Exception {
		List<JSONObject> own = new ArrayList<>();
		for (JSONObject c : store.coins) if (c.getInt("user_id") == u.id) own.add(c);
		if (own.stream().noneMatch(c -> "VIA_REGISTER".equals(c.optString("type")))) {
			coin(store, u.id, System.currentTimeMillis() / 1000, "VIA_REGISTER", REGISTER_COINS, 0);
			own.add(store.coins.get(store.coins.size() - 1));
		}
		return own;
	}

	static int balance(Store store, Accounts.User u) throws Exception {
		int sum = 0;
		for (JSONObject c : coins(store, u)) sum += c.getInt("amount");
		return sum;
	}

	/** A search that cost coins: spent by the user, given to the brain whose map it was. */
	private static boolean isContribution(JSONObject c) {
		return "VIA_SEARCH".equals(c.optString("type")) && c.optInt("amount") < 0;
	}

	/** The days of a month (yyyy-MM) with coin changes, or with contributions to brains. */
	private Object days(Accounts.User u, String month, boolean contributions) throws Exception {
		if (u == null) return error(13, "no such user");
		Set<Integer> days = new TreeSet<>();
		for (JSONObject c : coins(store, u)) {
			String date = c.getString("date");
			if (date.startsWith(month + "-") && (!contributions || isContribution(c))) days.add(Integer.parseInt(date.substring(8)));
		}
		return new JSONArray(days);
	}

	/** A day's coins by kind: spending on searches is outcome, everything else income. */
	private Object coinsAt(Accounts.User me, String date) throws Exception {
		JSONObject income = new JSONObject(), outcome = new JSONObject();
		for (JSONObject c : coins(store, me)) {
			if (!c.getString("date").equals(date)) continue;
			JSONObject side = isContribution(c) ? outcome : income;
			side.put(c.getString("type"), side.optInt(c.getString("type")) + c.getInt("amount"));
		}
		return new JSONObject().put("income", income).put("outcome", outcome);
	}

	/** The brains that the user's coins went to on a day, with how many. */
	private Object contributesAt(Accounts.User u, String date) throws Exception {
		if (u == null) return error(13, "no such user");
		Map<Integer, Integer> by_brain = new LinkedHashMap<>();
		for (JSONObject c : coins(store, u)) {
			if (isContribution(c) && c.getString("date").equals(date)) by_brain.merge(c.getInt("brain_id"), -c.getInt("amount"), Integer::sum);
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, Integer> e : by_brain.entrySet()) {
			list.put(new JSONObject().put("_id", e.getKey()).put("coins", e.getValue()).put("user_info", userInfo(store.accounts.byId(e.getKey()))));
		}
		return list;
	}

	// Private messages

	private Object send(Accounts.User me, JSONObject body) throws Exception {
		String content = body == null ? "" : body.optString("content").trim();
		if (content.isEmpty()) return error(4, "empty message");
		if (store.accounts.byId(body.optInt("recipt_id", -1)) == null) return error(13, "no such user");
		JSONObject message = new JSONObject().put("_id", store.ids.incrementAndGet()).put("user_id", me.id)
				.put("recipt_id", body.getInt("recipt_id")).put("content", content).put("created_at", System.currentTimeMillis() / 1000);
		messages.add(message);
		store.notice(body.getInt("recipt_id"), "private_msg_from", me.nick);
		return message;
	}

	private Object session(Request r, Accounts.User me) throws Exception {
		Accounts.User other = store.accounts.byId(r.intParam("user_id", -1));
		if (other == null) return error(13, "no such user");
		int last_id = r.intParam("last_id", 0);
		JSONArray sess = new JSONArray();
		for (int i = messages.size() - 1; i >= 0 && sess.length() < MESSAGES_PAGE; i--) {
			JSONObject m = messages.get(i);
			if (last_id != 0 && m.getInt("_id") >= last_id) continue;
			if (m.getInt("user_id") == me.id && m.getInt("recipt_id") == other.id
					|| m.getInt("user_id") == other.id && m.getInt("recipt_id") == me.id) sess.put(m);
		}
		return new JSONObject().put("sess", sess).put("user_info", userInfo(other));
	}

	/** The last message with each person, newest first, older than last_id if given. */
	private Object lastMessages(Accounts.User me, int last_id) throws Exception {
		JSONArray page = new JSONArray();
		Set<Integer> seen = new TreeSet<>();
		for (int i = messages.size() - 1; i >= 0 && page.length() < MESSAGES_PAGE; i--) {
			JSONObject m = messages.get(i);
			int other = m.getInt("user_id") == me.id ? m.getInt("recipt_id") : m.getInt("user_id");
			if (m.getInt("user_id") != me.id && m.getInt("recipt_id") != me.id || !seen.add(other)) continue;
			if (last_id == 0 || m.getInt("_id") < last_id) page.put(new JSONObject(m.toString()).put("user_info", userInfo(store.accounts.byId(other))));
		}
		return page;
	}

	// Mind maps and recommendations

	/** The tags of a user's dblogs (everyone's when null), public ones only unless own, of a month (yyyy-MM) if given. */
	private List<List<String>> tagSets(Accounts.User owner, String month) {
		List<List<String>> sets = new ArrayList<>();
		List<JSONObject> dblogs = new ArrayList<>(store.dblogs.values());
		dblogs.sort((a, b) -> a.optInt("_id") - b.optInt("_id"));
		for (JSONObject d : dblogs) {
			if (owner != null && d.optInt("user_id") != owner.id || owner == null && d.optBoolean("hidden")) continue;
			if (month != null && !day(d.optLong("created_at")).startsWith(month + "-")) continue;
			JSONArray tags = d.optJSONArray("tags");
			List<String> set = new ArrayList<>();
			for (int i = 0; tags != null && i < tags.length(); i++) set.add(tags.optString(i));
			sets.add(set);
		}
		return sets;
	}

	private static Set<String> set(String tags) {
		Set<String> set = new TreeSet<>(Arrays.asList(tags.split(",")));
		set.remove("");
		return set;
	}

	/** The tags written together with all the center tags, most often first, none of the excluded. */
	private static List<String> ranked(List<List<String>> sets, Set<String> center, Set<String> excluded, int max) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (List<String> s : sets) {
			if (!s.containsAll(center)) continue;
			for (String t : s) if (!center.contains(t) && !excluded.contains(t)) counts.merge(t, 1, Integer::sum);
		}
		List<String> tags = new ArrayList<>(counts.keySet());
		tags.sort((a, b) -> counts.get(b) - counts.get(a));
		return tags.subList(0, Math.min(max, tags.size()));
	}

	/**
	 * A mind map as the app reads it: [{tag: {"flag", "correlated_tags": [{tag: {"flag"}}]}}], the tags
	 * around the center (the most written ones without one), each with those written with it. Flag 0
	 * marks a tag that the viewer writes too.
	 */
	private JSONArray map(List<List<String>> sets, Set<String> center, Accounts.User viewer) throws Exception {
		Set<String> viewers = new TreeSet<>();
		for (List<String> s : tagSets(viewer, null)) viewers.addAll(s);
		JSONArray map = new JSONArray();
		for (String tag : ranked(sets, center, Collections.emptySet(), MAP_TAGS)) {
			JSONArray sub = new JSONArray();
			for (String t : ranked(sets, set(tag), center, MAP_SUB_TAGS)) {
				sub.put(new JSONObject().put(t, new JSONObject().put("flag", viewers.contains(t) ? 0 : 1)));
			}
			map.put(new JSONObject().put(tag, new JSONObject().put("flag", viewers.contains(tag) ? 0 : 1).put("correlated_tags", sub)));
		}
		return map;
	}

	/** The map around some tags of a user's (own by default); searching another's costs coins, which go to its owner. */
	private synchronized Object nextTags(Request r, Accounts.User me) throws Exception {
		Accounts.User owner = user(r, me);
		if (owner == null) return error(13, "no such user");
		int cost = owner == me ? 0 : SEARCH_COINS;
		if (balance(store, me) < cost) return new JSONObject().put("permission", false);
		if (cost > 0) {
			long now = System.currentTimeMillis() / 1000;
			coin(store, me.id, now, "VIA_SEARCH", -cost, owner.id);
			coin(store, owner.id, now, "VIA_SEARCH", cost, me.id);
		}
		return new JSONObject().put("coins", cost).put("mindmap", map(tagSets(owner, null), set(r.param("tags", "")), me));
	}

	/** A user's whole map, or one's own of a month ("time", yyyy-MM). */
	private Object mindMap(Request r, Accounts.User me) throws Exception {
		Accounts.User owner = user(r, me);
		if (owner == null) return error(13, "no such user");
		return map(tagSets(owner, r.param("time")), set(""), me);
	}

	/** For each tag, the people who wrote it most in public dblogs. */
	private Object recommend(Request r, Accounts.User me) throws Exception {
		JSONArray groups = new JSONArray();
		List<Accounts.User> all = sortedUsers();
		Map<Integer, List<List<String>>> sets = new LinkedHashMap<>();
		for (Accounts.User u : all) sets.put(u.id, tagSets(u, null));
		for (String tag : set(r.param("tags", ""))) {
			List<Accounts.User> users = new ArrayList<>(all);
			Map<Integer, Long> counts = new ConcurrentHashMap<>();
			for (Accounts.User u : users) {
				counts.put(u.id, sets.get(u.id).stream().filter(s -> s.contains(tag)).count());
			}
			users.removeIf(u -> u.id == me.id || counts.get(u.id) == 0);
			users.sort((a, b) -> Long.compare(counts.get(b.id), counts.get(a.id)));
			JSONArray list = new JSONArray();
			for (Accounts.User u : users.subList(0, Math.min(users.size(), r.intParam("max_count", 10)))) list.put(brain(me, u));
			groups.put(new JSONObject().put("tag", tag).put("users", list));
		}
		return groups;
	}

	/** Sets cover brains at positions (none, for a read); the user's cover brains by position. */
	private Object setCovers(Accounts.User me, JSONArray body) throws Exception {
		Map<Integer, Integer> mine = covers.computeIfAbsent(me.id, k -> new ConcurrentHashMap<>());
		for (int i = 0; i < body.length(); i++) {
			JSONObject c = body.getJSONObject(i);
			if (store.accounts.byId(c.getInt("cover_user_id")) == null) return error(13, "no such user");
			mine.put(c.getInt("position"), c.getInt("cover_user_id"));
		}
		JSONArray list = new JSONArray();
		for (int position : new TreeSet<>(mine.keySet())) {
			list.put(new JSONObject().put("position", position).put("user_info", userInfo(store.accounts.byId(mine.get(position)))));
		}
		return list;
	}
}
