/*
 * Part of the stand-in server (StubServer): what it keeps in memory. Each area keeps its own
 * data here.
 */
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {
	public final Accounts accounts = new Accounts();
	public final OldContent old = new OldContent();
	/** Verification codes issued, by the address or number that they were sent to. */
	public final Map<String, String> codes = new ConcurrentHashMap<>();
	/** Files uploaded to the storage hosts, by key. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Upload tokens given, with the "bucket/key" that each lets the upload host take. */
	public final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
	/**
	 * The newer API's dblogs by "_id", as the app reads them (Models.Dbg: "_id", "user_id", "tags",
	 * "created_at" in seconds, "hidden", ...): the dblog area keeps them; the mind maps, brains and
	 * profiles read their tags.
	 */
	public final Map<Integer, JSONObject> dblogs = new ConcurrentHashMap<>();
	/**
	 * The newer API's coin changes, in order: {"user_id", "date" (yyyy-MM-dd), "type" (VIA_REGISTER,
	 * VIA_MAKE_DBLOG, VIA_REMOVE_DBLOG, VIA_SEARCH), "amount" (signed), "brain_id" (a search's other
	 * side)}; a balance is their sum.
	 */
	public final List<JSONObject> coins = new CopyOnWriteArrayList<>();
	/** The newer API's favourites of dblogs and articles, in the order made: the dblog area keeps them; profiles count them. */
	public final List<DblogApi.Fav> favs = Collections.synchronizedList(new ArrayList<DblogApi.Fav>());
	public final AtomicInteger ids = new AtomicInteger(100);
	/**
	 * What each user has not yet been told of, by user id: the newer API's "notify" object
	 * ({"ated_by", "commented_by", "forwarded_by", "private_msg_from", "followed_by"}: the nicks of
	 * those who did it), which StubServer hands on with that user's next reply of rapi.example.
	 */
	public final Map<Integer, JSONObject> notices = new ConcurrentHashMap<>();

	/** Tells the user, with the next reply, that the one of the nick did what the kind names. */
	public void notice(int user_id, String kind, String nick) {
		JSONObject notify = notices.computeIfAbsent(user_id, k -> new JSONObject());
		synchronized (notify) {
			try {
				if (!notify.has(kind)) notify.put(kind, new org.json.JSONArray());
				notify.getJSONArray(kind).put(nick);
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
