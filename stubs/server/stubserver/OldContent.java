/*
 * Part of the stand-in server (StubServer): what the older API keeps, in memory, shared by its
 * areas: tags (the older "dblog" entries), contents, comments, relations, favourites, messages
 * and private messages, each a JSON object in the form that the app reads (model.Tag, the JSON
 * adapters). Each record keeps the ids of its users ("uid", ...) for the areas to compute from.
 */
package stubserver;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class OldContent {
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
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new java.util.Date());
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
}
