/*
 * Part of the stand-in server (StubServer): what the older API keeps, in memory, shared by its
 * areas: tags (the older "dblog" entries), contents, comments, relations, favourites, messages
 * and private messages, each a JSON object in the form that the app reads (model.Tag, the JSON
 * adapters). Each record keeps the ids of its users ("uid", ...) for the areas to compute from.
 */
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class OldContent {
	/** The older lists' page. */
	public static final int PAGE = 25;

	/** Tags by "_id": {"_id","tag","cont","time","pub","cms","img":[],"auth":{"_id","id","nn","avatar"},"at":[],"type":{...},"uid"}. */
	public final Map<String, JSONObject> tags = new ConcurrentHashMap<>();
	/** Contents (web pages that tags are written on) by "_id". */
	public final Map<String, JSONObject> contents = new ConcurrentHashMap<>();
	/** Comments by "_id", each naming the tag ("tid") or content ("cid") it is on. */
	public final Map<String, JSONObject> comments = new ConcurrentHashMap<>();
	/** Who follows whom: a user id to the ids that it follows. */
	public final Map<Integer, Set<Integer>> follows = new ConcurrentHashMap<>();
	/** Favourite tags and contents, by user id. */
	public final Map<Integer, Set<String>> favTags = new ConcurrentHashMap<>();
	public final Map<Integer, Set<String>> favContents = new ConcurrentHashMap<>();
	/** Messages (comments, @-mentions and forwards of a user's tags) and private messages. */
	public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
	public final List<JSONObject> sms = new CopyOnWriteArrayList<>();

	private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	/** The time now in the older API's form, as utils.Utils.convertTime reads it: 2026-12-18T10:00:00.000Z. */
	public static String now() {
		return isoTime(System.currentTimeMillis());
	}

	/** A new id in the older API's form: 24 hex digits. */
	public String newId() {
		return String.format("%024x", counter.incrementAndGet());
	}

	public Set<Integer> followsOf(int uid) {
		return follows.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
	}

	/** The author part of a record: {"_id","id","nn","avatar"} (the screens read either id). */
	public static JSONObject auth(Accounts.User user) throws org.json.JSONException {
		return new JSONObject().put("_id", String.valueOf(user.id)).put("id", String.valueOf(user.id)).put("nn", user.nick).put("avatar", user.avatar);
	}

	/** A time in the form that the app reads ("2013-05-01T08:30:00.000Z", UTC). */
	public static String isoTime(long millis) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date(millis));
	}

	/** Ids grow with each record, so the greater one is the newer. */
	public static List<JSONObject> newestFirst(List<JSONObject> list) {
		list.sort((a, b) -> b.optString("_id").compareTo(a.optString("_id")));
		return list;
	}

	/** The page "page" (from 0; a negative one is the first) of a list, "size" a page. */
	public static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.min(list.size(), Math.max(0, page) * size);
		return list.subList(from, Math.min(list.size(), from + size));
	}

	/** The records after the one "lastId" names (all if it is empty), "size" of them. */
	public static List<JSONObject> pageAfter(List<JSONObject> rows, String lastId, int size) {
		int from = 0;
		for (int i = 0; i < rows.size() && !lastId.isEmpty(); i++) if (rows.get(i).optString("_id").equals(lastId)) from = i + 1;
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	/** The comments on the tag tid, newest first. */
	public List<JSONObject> commentsOn(String tid) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : comments.values()) if (c.optString("tid").equals(tid)) list.add(c);
		return newestFirst(list);
	}

	/** The tags written on the content cid, newest first. */
	public List<JSONObject> tagsOn(String cid) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject t : tags.values()) {
			JSONObject type = t.optJSONObject("type"), cms = type == null ? null : type.optJSONObject("cms");
			if (cms != null && cid.equals(cms.optString("cid"))) list.add(t);
		}
		return newestFirst(list);
	}

	/** Whether the tag t forwards the tag tid. */
	public static boolean forwards(JSONObject t, String tid) {
		JSONObject type = t.optJSONObject("type");
		JSONObject fwd = type == null ? null : type.optJSONObject("fwd");
		return fwd != null && tid.equals(fwd.optString("tid"));
	}

	/** How many tags forward the tag tid. */
	public int forwardsOf(String tid) {
		int n = 0;
		for (JSONObject t : tags.values()) if (forwards(t, tid)) n++;
		return n;
	}

	/** How many users keep the tag or content id among their favourites (favTags or favContents). */
	public static int favCount(Map<Integer, Set<String>> favs, String id) {
		int n = 0;
		for (Set<String> f : favs.values()) if (f.contains(id)) n++;
		return n;
	}

	/** Who follows the user uid. */
	public List<Integer> fansOf(int uid) {
		List<Integer> fans = new ArrayList<>();
		for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) if (e.getValue().contains(uid)) fans.add(e.getKey());
		return fans;
	}
}
