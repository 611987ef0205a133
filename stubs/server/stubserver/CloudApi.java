/*
 * Part of the stand-in server (StubServer): the older tag clouds, discovery, search, match,
 * favourites lists, user search, tag lists and the outline of a text. Everything is computed from
 * the tags and contents that OldContent keeps: a cloud is the words of the tags ("tag" text) by
 * frequency, a related cloud the words that come with a word in the same tags, a match the tags
 * and contents that share words. Lists page by 25, by page number or after a "lastId".
 */
package stubserver;

import static stubserver.Reply.error;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class CloudApi implements StubServer.Api {
	/** The words of a top cloud (the app shows ten) and of a related cloud. */
	static final int CLOUD = 10;

	@Override
	public void register(StubServer server) {
		OldContent old = server.store.old;
		Accounts accounts = server.store.accounts;
		// The signed-in user's cloud for the four months up to this one, newest first: {"tags":
		// [{"list":[words], "time":"yyyy-MM"}]}; "cloud/pub" gives another user's ("quid") from
		// the tags shown to all.
		server.on("GET", "*/cloud/my", request -> {
			Accounts.User me = accounts.byToken(request);
			return me == null ? signIn() : Reply.json(periods(tagsOf(old, me.id, false)));
		});
		server.on("GET", "*/cloud/pub", request -> {
			if (accounts.byToken(request) == null) return signIn();
			return Reply.json(periods(tagsOf(old, request.intParam("quid", 0), true)));
		});
		// The next level of a cloud: the words that come with "word" in the owner's tags (flag 1;
		// of the month "cdtm" if sent), then in the others' (flag 0), those not shown yet ("list")
		// first: {"tags":[{"word","flag"}]}.
		server.on("GET", "*/cloud/my_next", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return signIn();
			List<JSONObject> mine = inMonth(tagsOf(old, me.id, false), request.param("cdtm"));
			return Reply.json(new JSONObject().put("tags", related(split(request.param("word", "")), split(request.param("list", "")),
					mine, othersTags(old, me.id))));
		});
		server.on("GET", "*/cloud/pub_next", request -> {
			if (accounts.byToken(request) == null) return signIn();
			int quid = request.intParam("quid", 0);
			return Reply.json(new JSONObject().put("tags", related(split(request.param("word", "")), split(request.param("list", "")),
					tagsOf(old, quid, true), othersTags(old, quid))));
		});
		// Recommended for the user ("type" tag or content): others' tags and the contents that
		// share words with the user's tags, the most shared first, "rsn" naming them.
		server.on("GET", "*/cloud/recom", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return signIn();
			Set<String> words = new LinkedHashSet<>();
			for (JSONObject t : tagsOf(old, me.id, false)) words.addAll(words(t.optString("tag")));
			boolean content = request.param("type", "tag").equals("content");
			List<JSONObject> found = sharing(content ? new ArrayList<>(old.contents.values()) : othersTags(old, me.id), words, content);
			return Reply.json(new JSONObject().put(content ? "contents" : "tags", rows(old, page(found, request.intParam("page", 0)))));
		});
		// Tags or contents ("type") with all the words ("word", comma-separated): "func" 1 the
		// tags of "quid" or of the user (of the month "cdtm" if sent), 2 the others' tags.
		server.on("GET", "*/cloud/pull", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return signIn();
			List<String> words = split(request.param("word", ""));
			if (request.param("type", "tag").equals("content")) {
				List<JSONObject> found = withAll(new ArrayList<>(old.contents.values()), words, true);
				return Reply.json(new JSONObject().put("contents", rows(old, page(found, request.intParam("page", 0)))));
			}
			List<JSONObject> tags;
			if (!request.param("func", "1").equals("1")) tags = othersTags(old, me.id);
			else if (request.param("quid") != null) tags = tagsOf(old, request.intParam("quid", 0), request.intParam("quid", 0) != me.id);
			else tags = inMonth(tagsOf(old, me.id, false), request.param("cdtm"));
			return Reply.json(new JSONObject().put("tags", rows(old, page(withAll(tags, words, false), request.intParam("page", 0)))));
		});
		// A search of all tags ("func" 2 the others', 1 the user's) or contents (3) with the words
		// ("words"), and the cloud of the words that come with them.
		server.on("GET", "*/search", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return signIn();
			List<String> words = split(request.param("words", ""));
			JSONObject reply = new JSONObject().put("cloud", related(words, Collections.emptyList(), tagsOf(old, me.id, false), othersTags(old, me.id)));
			String func = request.param("func", "2");
			List<JSONObject> found = func.equals("3") ? withAll(new ArrayList<>(old.contents.values()), words, true)
					: withAll(func.equals("1") ? tagsOf(old, me.id, false) : othersTags(old, me.id), words, false);
			return Reply.json(reply.put(func.equals("3") ? "contents" : "tags", rows(old, page(found, request.intParam("page", 0)))));
		});
		// What matches the tag "tid": the others' tags ("tags"), the user's other tags ("my") and
		// the contents that share its words, and its words as a cloud (flag 1 when the user's
		// other tags have the word too).
		server.on("GET", "*/match", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return signIn();
			JSONObject tag = old.tags.get(request.param("tid", ""));
			if (tag == null) return error(404, "This tag does not exist");
			List<String> words = words(tag.optString("tag"));
			List<JSONObject> mine = tagsOf(old, me.id, false);
			mine.remove(tag);
			JSONArray cloud = new JSONArray();
			for (String w : words) cloud.put(new JSONObject().put("word", w).put("flag", withAll(mine, List.of(w), false).isEmpty() ? 0 : 1));
			int page = request.intParam("page", 0);
			return Reply.json(new JSONObject().put("tid", tag.getString("_id")).put("cloud", cloud)
					.put("tags", rows(old, page(sharing(othersTags(old, me.id), words, false), page)))
					.put("my", rows(old, page(sharing(mine, words, false), page)))
					.put("contents", rows(old, page(sharing(new ArrayList<>(old.contents.values()), words, true), page))));
		});
		// The user's favourite tags and contents, newest first, after "lastId".
		server.on("GET", "*/fav/tags_list", request -> {
			Accounts.User me = accounts.byToken(request);
			return me == null ? signIn() : favs(old, old.tags, old.favTags.get(me.id), request.param("lastId"), "favtags");
		});
		server.on("GET", "*/fav/conts_list", request -> {
			Accounts.User me = accounts.byToken(request);
			return me == null ? signIn() : favs(old, old.contents, old.favContents.get(me.id), request.param("lastId"), "favconts");
		});
		// The users whose nick name holds the text ("nickname"), with their latest tags.
		server.on("GET", "*/search/user", request -> {
			if (accounts.byToken(request) == null) return signIn();
			String nick = request.param("nickname", "").trim().toLowerCase();
			JSONArray users = new JSONArray();
			for (Accounts.User u : accounts.all()) {
				if (nick.isEmpty() || !u.nick.toLowerCase().contains(nick) || users.length() == OldContent.PAGE) continue;
				JSONArray tags = new JSONArray();
				for (JSONObject t : tagsOf(old, u.id, true)) if (tags.length() < 3) tags.put(t.optString("tag"));
				String latLng = (String) u.extra.getOrDefault("latlng", "");
				users.put(new JSONObject().put("_id", String.valueOf(u.id)).put("nn", u.nick).put("avatar", u.avatar)
						.put("sex", u.sex.isEmpty() ? "-1" : u.sex).put("tags", tags)
						.put("geo", latLng.isEmpty() ? new JSONArray() : new JSONArray(List.of(latLng.split(",")))));
			}
			return Reply.json(new JSONObject().put("users", users));
		});
		// The tags of "quid" (those shown to all) or of the user, newest first, after "lastId".
		server.on("GET", "*/tag/list", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return signIn();
			int quid = request.intParam("quid", me.id);
			List<JSONObject> tags = after(tagsOf(old, quid, quid != me.id), request.param("lastId"));
			return Reply.json(new JSONObject().put("tags", rows(old, tags.subList(0, Math.min(OldContent.PAGE, tags.size())))));
		});
		// The outline of the text ("cont") of a tag ("passage", "tid") or a content ("newsage",
		// "cid"): its most frequent words, each with the words that come with it in its sentences.
		server.on("GET", "*/passage", request -> {
			JSONObject tag = old.tags.get(request.param("tid", ""));
			if (tag == null) return error(404, "This tag does not exist");
			return Reply.json(outline(tag.optString("cont")));
		});
		server.on("GET", "*/newsage", request -> {
			JSONObject content = old.contents.get(request.param("cid", ""));
			if (content == null) return error(404, "This content does not exist");
			return Reply.json(outline(content.optString("cont")));
		});
		// A favourite, for tests: {"uid", "tid"} or {"uid", "cid"}.
		server.on("POST", "stub.example/old/favs", request -> {
			int uid = request.intParam("uid", 0);
			if (request.param("tid") != null) old.favTags.computeIfAbsent(uid, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(request.param("tid"));
			if (request.param("cid") != null) old.favContents.computeIfAbsent(uid, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(request.param("cid"));
			return Reply.json(new JSONObject().put("uid", uid));
		});
	}

	/** A user's tags (only those shown to all if publicOnly), newest first. */
	static List<JSONObject> tagsOf(OldContent old, int uid, boolean publicOnly) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject t : old.tags.values()) {
			if (t.optInt("uid") == uid && (!publicOnly || !t.optString("pub", "true").equals("false"))) list.add(t);
		}
		return OldContent.newestFirst(list);
	}

	/** The tags shown to all of the users other than uid, newest first. */
	static List<JSONObject> othersTags(OldContent old, int uid) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject t : old.tags.values()) {
			if (t.optInt("uid") != uid && !t.optString("pub", "true").equals("false")) list.add(t);
		}
		return OldContent.newestFirst(list);
	}


	/** The words of a text, lower-cased, without markup; a single letter is no word. */
	static List<String> words(String text) {
		List<String> list = new ArrayList<>();
		for (String w : text.replaceAll("<[^>]*>", " ").toLowerCase().split("[^\\p{L}\\p{N}]+")) {
			if (w.length() > 1) list.add(w);
		}
		return list;
	}

	static List<String> split(String list) {
		List<String> words = new ArrayList<>();
		for (String w : list.split(",")) if (!w.trim().isEmpty()) words.add(w.trim().toLowerCase());
		return words;
	}

	/** The searchable text of a tag (its tag and text) or a content (its title and text). */
	static String text(JSONObject item, boolean content) {
		return ((content ? item.optString("title") : item.optString("tag")) + " " + item.optString("cont"))
				.replaceAll("<[^>]*>", " ").toLowerCase();
	}

	/** The items whose text holds every word; "rsn" on the rows names them. */
	static List<JSONObject> withAll(List<JSONObject> items, List<String> words, boolean content) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : items) {
			String text = text(item, content);
			boolean all = !words.isEmpty();
			for (String w : words) all &= text.contains(w);
			if (all) found.add(reason(item, words));
		}
		return found;
	}

	/** The items whose text holds any of the words, the most of them first. */
	static List<JSONObject> sharing(List<JSONObject> items, Collection<String> words, boolean content) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : items) {
			String text = text(item, content);
			List<String> shared = new ArrayList<>();
			for (String w : words) if (text.contains(w)) shared.add(w);
			if (!shared.isEmpty()) found.add(reason(item, shared));
		}
		found.sort((a, b) -> b.optJSONArray("rsn").length() - a.optJSONArray("rsn").length());
		return found;
	}

	/** A copy of an item with the words it was found by as "rsn". */
	static JSONObject reason(JSONObject item, List<String> words) {
		try {
			return new JSONObject(item.toString()).put("rsn", new JSONArray(words));
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The words that come with all of "words" in the tags of the owner (flag 1), then of the
	 * others (flag 0); those not shown yet come before those shown.
	 */
	static JSONArray related(List<String> words, List<String> shown, List<JSONObject> own, List<JSONObject> others) throws Exception {
		Map<String, Integer> flags = new LinkedHashMap<>();
		List<String> ownWords = byFrequency(withAll(own, words, false)), othersWords = byFrequency(withAll(others, words, false));
		for (boolean isNew : new boolean[] {true, false}) {
			for (int flag = 1; flag >= 0; flag--) {
				for (String w : flag == 1 ? ownWords : othersWords) {
					if (!words.contains(w) && shown.contains(w) != isNew && !flags.containsKey(w)) flags.put(w, flag);
				}
			}
		}
		JSONArray cloud = new JSONArray();
		for (Map.Entry<String, Integer> e : flags.entrySet()) {
			if (cloud.length() < CLOUD) cloud.put(new JSONObject().put("word", e.getKey()).put("flag", e.getValue()));
		}
		return cloud;
	}

	/** The words of the tags' tag texts, the most frequent first (ties in order of the tags). */
	static List<String> byFrequency(List<JSONObject> tags) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (JSONObject t : tags) for (String w : words(t.optString("tag"))) counts.merge(w, 1, Integer::sum);
		List<String> list = new ArrayList<>(counts.keySet());
		list.sort((a, b) -> counts.get(b) - counts.get(a));
		return list;
	}

	/** The clouds of the four months up to this one, newest first. */
	static JSONObject periods(List<JSONObject> tags) throws Exception {
		JSONArray periods = new JSONArray();
		int[] backs = new int[tags.size()];
		for (int i = 0; i < backs.length; i++) backs[i] = monthsBack(tags.get(i));
		for (int back = 0; back < 4; back++) {
			List<JSONObject> inMonth = new ArrayList<>();
			for (int i = 0; i < backs.length; i++) if (backs[i] == back) inMonth.add(tags.get(i));
			List<String> words = byFrequency(inMonth);
			periods.put(new JSONObject().put("list", new JSONArray(words.subList(0, Math.min(CLOUD, words.size()))))
					.put("time", month(back)));
		}
		return new JSONObject().put("tags", periods);
	}

	/** The tags of the month "cdtm" ("yyyy-MM"), or all if none is named. */
	static List<JSONObject> inMonth(List<JSONObject> tags, String cdtm) {
		if (cdtm == null || cdtm.isEmpty()) return tags;
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject t : tags) if (month(monthsBack(t)).equals(cdtm)) list.add(t);
		return list;
	}

	/** How many months before this one a tag was written ("time": ISO in UTC, or seconds). */
	static int monthsBack(JSONObject tag) {
		String time = tag.optString("time");
		Calendar then = Calendar.getInstance(), now = Calendar.getInstance();
		try {
			if (time.matches("\\d+")) then.setTimeInMillis(Long.parseLong(time) * 1000);
			else then.setTime(iso().parse(time));
		} catch (ParseException e) {
			return -1;
		}
		return (now.get(Calendar.YEAR) - then.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - then.get(Calendar.MONTH);
	}

	static String month(int back) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -back);
		return String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
	}

	static SimpleDateFormat iso() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static <T> List<T> page(List<T> list, int page) {
		return OldContent.page(list, page, OldContent.PAGE);
	}

	/** The items after the one with the id lastId (all if none is named). */
	static List<JSONObject> after(List<JSONObject> items, String lastId) {
		if (lastId == null || lastId.isEmpty()) return items;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).optString("_id").equals(lastId)) return items.subList(i + 1, items.size());
		}
		return new ArrayList<>();
	}

	/** A page of favourites (ids of tags or contents), newest first, with the "lastId" to page on. */
	static Reply favs(OldContent old, Map<String, JSONObject> records, Set<String> ids, String lastId, String key) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		if (ids != null) for (String id : ids) if (records.containsKey(id)) list.add(records.get(id));
		list = after(OldContent.newestFirst(list), lastId);
		list = list.subList(0, Math.min(OldContent.PAGE, list.size()));
		return Reply.json(new JSONObject().put(key, rows(old, list))
				.put("lastId", list.isEmpty() ? "" : list.get(list.size() - 1).getString("_id")));
	}

	/**
	 * Tags and contents as the lists read them: a tag with its counts of comments ("cms") and
	 * forwards ("fwd"), "type", "img", "at" and "pub"; a content with "title", "puber", "cont" and
	 * "url"; each with "rsn".
	 */
	static JSONArray rows(OldContent old, List<JSONObject> items) throws Exception {
		JSONArray rows = new JSONArray();
		for (JSONObject item : items) {
			JSONObject row = new JSONObject(item.toString());
			if (!row.has("rsn")) row.put("rsn", new JSONArray());
			if (row.has("tag")) {
				String id = row.getString("_id");
				row.put("cms", old.commentsOn(id).size()).put("fwd", old.forwardsOf(id));
				if (!row.has("type")) row.put("type", new JSONObject().put("isfwd", false).put("iscms", false));
				for (String k : new String[] {"img", "at"}) if (!row.has(k)) row.put(k, new JSONArray());
				if (!row.has("pub")) row.put("pub", true);
				if (!row.has("cont")) row.put("cont", "");
			} else {
				for (String k : new String[] {"title", "puber", "cont", "url"}) if (!row.has(k)) row.put(k, "");
				// model.Cont reads its favourites and the tags written on it ("fav", "cms") too.
				String id = row.getString("_id");
				if (!row.has("fav")) row.put("fav", OldContent.favCount(old.favContents, id));
				if (!row.has("cms")) row.put("cms", old.tagsOn(id).size());
			}
			rows.put(row);
		}
		return rows;
	}

	/** The most frequent words of a text (up to 12), each with up to five that share its sentences. */
	static JSONObject outline(String text) throws Exception {
		List<List<String>> sentences = new ArrayList<>();
		for (String s : text.replaceAll("<[^>]*>", " ").split("[。！？.!?\\n\\r]+")) {
			List<String> w = words(s);
			if (!w.isEmpty()) sentences.add(w);
		}
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (List<String> s : sentences) for (String w : new LinkedHashSet<>(s)) counts.merge(w, 1, Integer::sum);
		List<String> keys = new ArrayList<>(counts.keySet());
		keys.sort((a, b) -> counts.get(b) - counts.get(a));
		JSONArray passage = new JSONArray();
		for (String key : keys) {
			Map<String, Integer> with = new LinkedHashMap<>();
			for (List<String> s : sentences) {
				if (!s.contains(key)) continue;
				for (String w : new LinkedHashSet<>(s)) if (!w.equals(key)) with.merge(w, 1, Integer::sum);
			}
			if (with.isEmpty() || passage.length() == 12) continue;
			List<String> list = new ArrayList<>(with.keySet());
			list.sort((a, b) -> with.get(b) - with.get(a));
			passage.put(new JSONObject().put("word", key).put("list", new JSONArray(list.subList(0, Math.min(5, list.size())))));
		}
		return new JSONObject().put("passage", passage);
	}

	static Reply signIn() throws Exception {
		return error(401, "Please sign in again");
	}

}
