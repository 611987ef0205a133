/*
 * Part of the stand-in server (StubServer): the older people, relations, messages, private messages.
 * Messages (OldContent.messages) are one record per user and tag, in the form MsgAdapter reads:
 * {"_id","uid","flag","sc":{"id","t"},"time","cms":{"new","all"},"at":{...},"fwd":{...}}; flag 2
 * is new (not yet counted by message/check), 1 unread, 0 read. Private messages (OldContent.sms):
 * {"_id","fr":{"_id","nn","avatar"},"to":{...},"cont","time","flag"}, flag 1 unread, 2 unread and
 * not yet counted, 0 read.
 */
package stubserver;

import static stubserver.Reply.error;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PeopleApi implements StubServer.Api {

	@Override
	public void register(StubServer server) {
		Accounts accounts = server.store.accounts;
		OldContent old = server.store.old;

		// A user's profile: counts, whether the signed-in user follows them.
		server.on("GET", "*/user/basic", request -> {
			Accounts.User me = accounts.byToken(request);
			Accounts.User user = request.param("quid") != null ? byId(accounts, request.param("quid"))
					: accounts.byNick(request.param("qnick", ""));
			if (user == null) return error(2, "no such user");
			return Reply.json(new JSONObject().put("uid", String.valueOf(user.id)).put("nickname", user.nick)
					.put("avatar", user.avatar).put("sex", user.sex).put("geo", new JSONArray())
					.put("fans", String.valueOf(old.fansOf(user.id).size()))
					.put("focus", String.valueOf(old.followsOf(user.id).size()))
					.put("alltags", String.valueOf(tagsOf(old, user.id).size()))
					.put("isfocus", me != null && old.followsOf(me.id).contains(user.id)));
		});
		// Follows ("isFocus" "true") or unfollows the user "quid".
		server.on("POST", "*/relation/focus", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(1, "not signed in");
			Accounts.User user = byId(accounts, request.param("quid", ""));
			if (user == null || user.id == me.id) return error(2, "no such user");
			boolean focus = "true".equals(request.param("isFocus"));
			if (focus && old.followsOf(me.id).add(user.id)) newFans(user).add(me.id);
			if (!focus && old.followsOf(me.id).remove(user.id)) newFans(user).remove(me.id);
			return Reply.json(new JSONObject().put("quid", String.valueOf(user.id)).put("isfocus", focus));
		});
		// A page of the fans or the followed of "quid", after the person "lastId".
		server.on("GET", "*/relation/fans_list", request -> {
			Accounts.User me = accounts.byToken(request);
			Accounts.User user = byId(accounts, request.param("quid", ""));
			if (user == null) return error(2, "no such user");
			if (me != null && me.id == user.id) newFans(user).clear();
			return people(accounts, old, "fans", old.fansOf(user.id), request.param("lastId", ""), OldContent.PAGE);
		});
		server.on("GET", "*/relation/focus_list", request -> {
			Accounts.User user = byId(accounts, request.param("quid", ""));
			if (user == null) return error(2, "no such user");
			return people(accounts, old, "focus", new ArrayList<>(old.followsOf(user.id)), request.param("lastId", ""), OldContent.PAGE);
		});
		// Everyone that "quid" (else the signed-in user) follows, for the @-lists.
		server.on("GET", "*/relation/all_focus", request -> {
			Accounts.User user = request.param("quid") != null ? byId(accounts, request.param("quid")) : accounts.byToken(request);
			if (user == null) return error(2, "no such user");
			return people(accounts, old, "focus", new ArrayList<>(old.followsOf(user.id)), "", Integer.MAX_VALUE);
		});

		// The signed-in user's messages, newest first, a page after the message "lastId" (or page "p").
		server.on("GET", "*/message/list", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(1, "not signed in");
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject m : old.messages) if (m.getInt("uid") == me.id) mine.add(0, m);
			// MessageListFragment asks for a page number "p" (from 0) instead.
			if (request.param("p") != null) return Reply.json(new JSONObject().put("msg", new JSONArray(OldContent.page(mine, request.intParam("p", 0), OldContent.PAGE))));
			return Reply.json(new JSONObject().put("msg", new JSONArray(OldContent.pageAfter(mine, request.param("lastId", ""), OldContent.PAGE))));
		});
		server.on("POST", "*/message/readone", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(1, "not signed in");
			for (JSONObject m : old.messages) {
				if (m.getInt("uid") == me.id && m.getString("_id").equals(request.param("mid"))) {
					read(m);
					return Reply.json(new JSONObject().put("mid", m.getString("_id")));
				}
			}
			return error(2, "no such message");
		});
		server.on("POST", "*/message/readall", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(1, "not signed in");
			for (JSONObject m : old.messages) if (m.getInt("uid") == me.id) read(m);
			return Reply.json(new JSONObject().put("uid", String.valueOf(me.id)));
		});

		// The signed-in user's private conversations: the newest message with each other user, a
		// page "p" (from 0) of them.
		server.on("GET", "*/sms", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(1, "not signed in");
			Map<String, JSONObject> latest = new LinkedHashMap<>();
			for (int i = old.sms.size() - 1; i >= 0; i--) {
				JSONObject s = old.sms.get(i);
				String other = other(s, me.id);
				if (other != null && !latest.containsKey(other)) latest.put(other, new JSONObject(s.toString()).put("flag", 0));
				// A row is unread while anything that the other sent in it is.
				if (other != null && other.equals(s.getJSONObject("fr").getString("_id")) && s.getInt("flag") != 0) latest.get(other).put("flag", 1);
			}
			List<JSONObject> rows = new ArrayList<>(latest.values());
			return Reply.json(new JSONObject().put("sms", new JSONArray(OldContent.page(rows, request.intParam("p", 0), OldContent.PAGE))));
		});
		// The conversation with "toid", newest first, a page after the message "lastId"; what was
		// sent to the signed-in user is read now.
		server.on("GET", "*/sms/list", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(1, "not signed in");
			String toid = request.param("toid", "");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject s : old.sms) {
				if (toid.equals(other(s, me.id))) {
					rows.add(0, s);
					if (s.getJSONObject("to").getString("_id").equals(String.valueOf(me.id))) s.put("flag", 0);
				}
			}
			return Reply.json(new JSONObject().put("comments", new JSONArray(OldContent.pageAfter(rows, request.param("lastId", ""), OldContent.PAGE))));
		});
		// Starts a conversation with "toid", or answers in it after the message "lastId".
		server.on("POST", "*/sms/send", request -> sendSms(accounts, old, request, null));
		server.on("POST", "*/sms/reply", request -> sendSms(accounts, old, request, request.param("lastId", "")));

		// A message written directly, for tests: "uid" gets an event of "kind" (cms, at, fwd) on
		// the tag "tid"; the message record.
		server.on("POST", "stub.example/old/messages", request ->
				Reply.json(addMessage(old, request.intParam("uid", 0), old.tags.get(request.param("tid", "")), request.param("kind", "cms"))));
	}

	/**
	 * Notes an event of kind "cms" (a comment), "at" (a mention) or "fwd" (a forward) on a tag for
	 * the user uid: for the areas that comment, mention and forward. The record, new or updated.
	 */
	static synchronized JSONObject addMessage(OldContent old, int uid, JSONObject tag, String kind) throws JSONException {
		JSONObject m = null;
		for (JSONObject r : old.messages) if (r.getInt("uid") == uid && r.getJSONObject("sc").getString("id").equals(tag.getString("_id"))) m = r;
		if (m == null) {
			m = new JSONObject().put("_id", old.newId()).put("uid", uid)
					.put("sc", new JSONObject().put("id", tag.getString("_id")).put("t", tag.optString("tag")));
			for (String k : new String[] {"cms", "at", "fwd"}) m.put(k, new JSONObject().put("new", 0).put("all", 0));
		} else {
			old.messages.remove(m);
		}
		JSONObject count = m.getJSONObject(kind);
		count.put("new", count.getInt("new") + 1).put("all", count.getInt("all") + 1);
		m.put("flag", 2).put("time", OldContent.now());
		old.messages.add(m);
		return m;
	}

	/**
	 * What message/check tells the user uid: {"at","fwd","cms","fans","sms"}, the new events on
	 * messages, the new fans and the new private messages since the last check.
	 */
	static synchronized JSONObject counts(Store store, int uid) throws JSONException {
		int at = 0, fwd = 0, cms = 0, sms = 0;
		for (JSONObject m : store.old.messages) {
			if (m.getInt("uid") != uid || m.getInt("flag") != 2) continue;
			at += m.getJSONObject("at").getInt("new");
			fwd += m.getJSONObject("fwd").getInt("new");
			cms += m.getJSONObject("cms").getInt("new");
			m.put("flag", 1);
		}
		for (JSONObject s : store.old.sms) {
			if (s.getJSONObject("to").getString("_id").equals(String.valueOf(uid)) && s.getInt("flag") == 2) {
				sms++;
				s.put("flag", 1);
			}
		}
		Set<Integer> fans = newFans(store.accounts.byId(uid));
		JSONObject counts = new JSONObject().put("at", at).put("fwd", fwd).put("cms", cms).put("fans", fans.size()).put("sms", sms);
		fans.clear();
		return counts;
	}

	private static Reply sendSms(Accounts accounts, OldContent old, Request request, String lastId) throws JSONException {
		Accounts.User me = accounts.byToken(request);
		if (me == null) return error(1, "not signed in");
		Accounts.User to = byId(accounts, request.param("toid", ""));
		if (to == null || to.id == me.id) return error(2, "no such user");
		if (request.param("words", "").trim().isEmpty()) return error(3, "empty message");
		if (lastId != null) {
			boolean found = false;
			for (JSONObject s : old.sms) found |= s.getString("_id").equals(lastId) && String.valueOf(to.id).equals(other(s, me.id));
			if (!found) return error(4, "no such conversation");
		}
		JSONObject s = new JSONObject().put("_id", old.newId()).put("fr", OldContent.auth(me)).put("to", OldContent.auth(to))
				.put("cont", request.param("words")).put("time", OldContent.now()).put("flag", 2);
		old.sms.add(s);
		return Reply.json(new JSONObject().put("comments", new JSONArray().put(s)));
	}

	/** The id of the other party of a private message of uid's, or null if uid is none of its. */
	private static String other(JSONObject s, int uid) throws JSONException {
		String fr = s.getJSONObject("fr").getString("_id"), to = s.getJSONObject("to").getString("_id");
		return fr.equals(String.valueOf(uid)) ? to : to.equals(String.valueOf(uid)) ? fr : null;
	}

	private static void read(JSONObject m) throws JSONException {
		m.put("flag", 0);
		for (String k : new String[] {"cms", "at", "fwd"}) m.getJSONObject(k).put("new", 0);
	}

	/** A page of people by id, after the one "lastId": {"lastId", key: [{"_id","nn","avatar","sex","geo","tags"}]}. */
	private static Reply people(Accounts accounts, OldContent old, String key, List<Integer> ids, String lastId, int size) throws JSONException {
		ids.sort(null);
		JSONArray list = new JSONArray();
		String last = lastId;
		for (int id : ids) {
			if (list.length() == size || !lastId.isEmpty() && id <= Integer.parseInt(lastId)) continue;
			Accounts.User u = accounts.byId(id);
			JSONArray tags = new JSONArray();
			for (JSONObject t : tagsOf(old, id)) if (tags.length() < 5) tags.put(t.optString("tag"));
			list.put(new JSONObject().put("_id", String.valueOf(id)).put("nn", u.nick).put("avatar", u.avatar)
					.put("sex", u.sex.isEmpty() ? "-1" : u.sex).put("geo", new JSONArray()).put("tags", tags));
			last = String.valueOf(id);
		}
		return Reply.json(new JSONObject().put("lastId", last).put(key, list));
	}

	private static List<JSONObject> tagsOf(OldContent old, int uid) {
		List<JSONObject> tags = new ArrayList<>();
		for (JSONObject t : old.tags.values()) if (t.optInt("uid") == uid) tags.add(t);
		return tags;
	}

	/** Who followed the user since the last message/check or look at the own fans. */
	@SuppressWarnings("unchecked")
	private static Set<Integer> newFans(Accounts.User user) {
		return (Set<Integer>) user.extra.computeIfAbsent("newFans", k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
	}

	private static Accounts.User byId(Accounts accounts, String id) {
		try {
			return accounts.byId(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
