/*
 * Part of the stand-in server (StubServer): the older contents, comments, replies, forwards.
 * A content's "comments" are tags written on it (type.cms.cid); a tag's comments are records of
 * OldContent.comments: {"_id","tid","type" (1 on the tag, 2 a reply to "to"),"cont","time",
 * "fr":{"aid","nn","avatar","sex"},"to":{"aid","nn"},"at":[{"_id","nn"}]}. Counts (comments,
 * forwards, favourites) are computed from what is stored. A comment, mention or forward on a tag
 * notes a message (the form of [K]'s message/list) for the user that it concerns.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

final class ContentApi implements StubServer.Api {
	static final int PAGE = 25;

	@Override
	public void register(StubServer server) {
		Accounts accounts = server.store.accounts;
		OldContent old = server.store.old;

		// A content written directly, for tests (JSON body: "title", "cont", "url", "puber"): it with its "_id".
		server.on("POST", "stub.example/old/contents", request -> {
			JSONObject content = (JSONObject) request.json();
			content.put("_id", old.newId());
			old.contents.put(content.getString("_id"), content);
			return Reply.json(content);
		});
		server.on("GET", "*/content/display", request -> {
			Accounts.User me = accounts.byToken(request);
			JSONObject c = old.contents.get(request.param("cid", ""));
			if (c == null) return error(404, "No such content");
			int fav = 0;
			for (Set<String> s : old.favContents.values()) if (s.contains(c.getString("_id"))) fav++;
			return Reply.json(new JSONObject().put("content", new JSONObject(c.toString()).put("fav", String.valueOf(fav))
					.put("cms", String.valueOf(onContent(old, c.getString("_id")).size()))
					.put("isFav", me != null && favs(old.favContents, me).contains(c.getString("_id")))));
		});
		server.on("POST", "*/fav/content", request -> fav(accounts, old.favContents, old.contents, request, "cid"));
		server.on("POST", "*/fav/tag", request -> fav(accounts, old.favTags, old.tags, request, "tid"));
		// The tags written on a content, newest first, a page after the tag "lastId".
		server.on("GET", "*/comment/clist", request -> {
			Accounts.User me = accounts.byToken(request);
			JSONArray tags = new JSONArray();
			for (JSONObject t : page(onContent(old, request.param("cid", "")), request.param("lastId", ""))) tags.put(view(accounts, old, t, me));
			return Reply.json(new JSONObject().put("tags", tags));
		});
		// A tag on a content (AttachActivity): cid, tag, cont, private, image (paths joined by ","), latlng, at.
		server.on("POST", "*/comment/content", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(401, "Please sign in");
			JSONObject c = old.contents.get(request.param("cid", ""));
			if (c == null) return error(404, "No such content");
			if (request.param("tag", "").trim().isEmpty()) return error(400, "Write at least one tag");
			JSONArray img = new JSONArray();
			for (String i : request.param("image", "").split(",")) if (!i.isEmpty()) img.put(i);
			JSONObject tag = new JSONObject().put("_id", old.newId()).put("uid", me.id).put("auth", OldContent.auth(me))
					.put("time", now()).put("tag", request.param("tag").trim()).put("cont", request.param("cont", ""))
					.put("pub", !"true".equals(request.param("private"))).put("img", img).put("at", at(accounts, request))
					.put("type", new JSONObject().put("isfwd", false).put("iscms", true)
							.put("cms", new JSONObject().put("cid", c.getString("_id")).put("title", c.optString("title"))));
			if (request.param("latlng") != null) tag.put("latlng", request.param("latlng"));
			old.tags.put(tag.getString("_id"), tag);
			mentions(old, tag, tag.getJSONArray("at"), me);
			return Reply.json(new JSONObject().put("tid", tag.getString("_id")).put("time", tag.getString("time")));
		});
		// A tag with its first page of comments.
		server.on("GET", "*/tag/display", request -> {
			JSONObject tag = old.tags.get(request.param("tid", ""));
			if (tag == null) return error(404, "No such tag");
			return Reply.json(new JSONObject().put("tag", view(accounts, old, tag, accounts.byToken(request)))
					.put("comments", new JSONArray(page(comments(old, tag.getString("_id")), ""))));
		});
		server.on("GET", "*/comment/tlist", request ->
				Reply.json(new JSONObject().put("comments", new JSONArray(page(comments(old, request.param("tid", "")), request.param("lastId", ""))))));
		// A comment on a tag (tid, words, at), or a reply to its commenter "reid".
		server.on("POST", "*/comment/tag", request -> comment(accounts, old, request, null));
		server.on("POST", "*/comment/comment", request -> comment(accounts, old, request, accounts.byId(request.intParam("reid", -1))));
		// Its writer or the tag's author deletes a comment.
		server.on("POST", "*/comment/del", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(401, "Please sign in");
			JSONObject c = old.comments.get(request.param("cmsid", ""));
			if (c == null) return error(404, "No such comment");
			JSONObject tag = old.tags.get(c.getString("tid"));
			if (c.getJSONObject("fr").getInt("aid") != me.id && (tag == null || tag.getInt("uid") != me.id)) return error(403, "Not your comment");
			old.comments.remove(c.getString("_id"));
			return Reply.json(new JSONObject().put("cmsid", c.getString("_id")));
		});
		// Its author deletes a tag, with its comments.
		server.on("POST", "*/tag/del", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(401, "Please sign in");
			JSONObject tag = old.tags.get(request.param("tid", ""));
			if (tag == null) return error(404, "No such tag");
			if (tag.getInt("uid") != me.id) return error(403, "Not your tag");
			old.tags.remove(tag.getString("_id"));
			old.comments.values().removeIf(c -> c.optString("tid").equals(tag.optString("_id")));
			return Reply.json(new JSONObject().put("tid", tag.getString("_id")));
		});
		// Forwards a public tag of another user as a tag of the signed-in user: under the new words
		// "tags" (else the tag's own), with "words" (and "at") said on the tag as a comment.
		server.on("POST", "*/tag/forward", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(401, "Please sign in");
			JSONObject tag = old.tags.get(request.param("tid", ""));
			if (tag == null) return error(404, "No such tag");
			if (!tag.optBoolean("pub", true)) return error(403, "A private tag cannot be forwarded");
			if (tag.getInt("uid") == me.id || forwarded(old, tag.getString("_id"), me)) return error(409, "You forwarded this tag already");
			String words = request.param("tags", "").trim();
			JSONObject fwd = new JSONObject().put("_id", old.newId()).put("uid", me.id).put("auth", OldContent.auth(me))
					.put("time", now()).put("tag", words.isEmpty() ? tag.getString("tag") : words).put("cont", tag.opt("cont"))
					.put("pub", true).put("img", tag.optJSONArray("img")).put("at", new JSONArray())
					.put("type", new JSONObject().put("isfwd", true).put("iscms", false).put("fwd", new JSONObject()
							.put("tid", tag.getString("_id")).put("auth", new JSONObject().put("nn", tag.getJSONObject("auth").optString("nn")))));
			old.tags.put(fwd.getString("_id"), fwd);
			message(old, tag.getInt("uid"), tag, "fwd");
			if (request.param("words") != null) comment(accounts, old, request, null);
			else mentions(old, tag, at(accounts, request), me);
			return Reply.json(new JSONObject().put("tid", fwd.getString("_id")).put("time", fwd.getString("time")));
		});
	}

	/** Adds ("isFav" "true") or takes back a favourite of the signed-in user among items, by the key param. */
	private static Reply fav(Accounts accounts, java.util.Map<Integer, Set<String>> favs, java.util.Map<String, JSONObject> items,
			Request request, String key) throws JSONException {
		Accounts.User me = accounts.byToken(request);
		if (me == null) return error(401, "Please sign in");
		String id = request.param(key, "");
		if (!items.containsKey(id)) return error(404, "No such item");
		boolean add = "true".equals(request.param("isFav"));
		if (add) favs(favs, me).add(id);
		else favs(favs, me).remove(id);
		return Reply.json(new JSONObject().put(key, id).put("isFav", add));
	}

	private static Set<String> favs(java.util.Map<Integer, Set<String>> favs, Accounts.User me) {
		return favs.computeIfAbsent(me.id, k -> ConcurrentHashMap.newKeySet());
	}

	/** A comment of the signed-in user on the tag "tid" ("words", "at"), a reply to "to" if it is given. */
	private static Reply comment(Accounts accounts, OldContent old, Request request, Accounts.User to) throws JSONException {
		Accounts.User me = accounts.byToken(request);
		if (me == null) return error(401, "Please sign in");
		JSONObject tag = old.tags.get(request.param("tid", ""));
		if (tag == null) return error(404, "No such tag");
		if (request.param("words", "").trim().isEmpty()) return error(400, "Write something first");
		JSONObject c = new JSONObject().put("_id", old.newId()).put("tid", tag.getString("_id")).put("type", to == null ? 1 : 2)
				.put("cont", request.param("words").trim()).put("time", now()).put("at", at(accounts, request))
				.put("fr", new JSONObject().put("aid", String.valueOf(me.id)).put("nn", me.nick).put("avatar", me.avatar)
						.put("sex", me.sex.isEmpty() ? -1 : Integer.parseInt(me.sex)))
				.put("to", to == null ? new JSONObject() : new JSONObject().put("aid", String.valueOf(to.id)).put("nn", to.nick));
		old.comments.put(c.getString("_id"), c);
		if (tag.getInt("uid") != me.id) message(old, tag.getInt("uid"), tag, "cms");
		mentions(old, tag, c.getJSONArray("at"), me);
		return Reply.json(new JSONObject().put("cmsid", c.getString("_id")).put("time", c.getString("time")));
	}

	/** The users that "at" names (nicks joined by ","), as [{"_id","nn"}]. */
	private static JSONArray at(Accounts accounts, Request request) throws JSONException {
		JSONArray at = new JSONArray();
		for (String nick : request.param("at", "").split(",")) {
			Accounts.User u = accounts.byNick(nick.trim());
			if (u != null) at.put(new JSONObject().put("_id", String.valueOf(u.id)).put("nn", u.nick));
		}
		return at;
	}

	private static void mentions(OldContent old, JSONObject tag, JSONArray at, Accounts.User me) throws JSONException {
		for (int i = 0; i < at.length(); i++) {
			int uid = Integer.parseInt(at.getJSONObject(i).getString("_id"));
			if (uid != me.id) message(old, uid, tag, "at");
		}
	}

	/** Notes an event of kind "cms", "at" or "fwd" on a tag for the user uid ([K]'s message records). */
	static void message(OldContent old, int uid, JSONObject tag, String kind) throws JSONException {
		PeopleApi.addMessage(old, uid, tag, kind);
	}

	/** A tag as the older screens read it, with its counts and what the user me has done with it. */
	private static JSONObject view(Accounts accounts, OldContent old, JSONObject tag, Accounts.User me) throws JSONException {
		String tid = tag.getString("_id");
		int uid = tag.getInt("uid"), fwd = 0, fav = 0;
		for (JSONObject t : old.tags.values()) if (forwards(t, tid)) fwd++;
		for (Set<String> s : old.favTags.values()) if (s.contains(tid)) fav++;
		JSONObject type = tag.has("type") ? new JSONObject(tag.getJSONObject("type").toString()) : new JSONObject();
		if (!type.has("isfwd")) type.put("isfwd", false);
		if (!type.has("cms")) type.put("cms", new JSONObject().put("cid", JSONObject.NULL).put("title", JSONObject.NULL));
		String time = tag.optString("time");
		return new JSONObject(tag.toString()).put("time", time.matches("\\d+") ? iso(Long.parseLong(time) * 1000) : time)
				.put("auth", OldContent.auth(accounts.byId(uid)).put("id", String.valueOf(uid))
						.put("isfocus", me != null && old.followsOf(me.id).contains(uid)))
				.put("cont", tag.has("cont") ? tag.get("cont") : JSONObject.NULL).put("pub", tag.optBoolean("pub", true))
				.put("img", tag.has("img") ? tag.get("img") : new JSONArray()).put("at", tag.has("at") ? tag.get("at") : new JSONArray())
				.put("type", type).put("cms", String.valueOf(comments(old, tid).size())).put("fwd", String.valueOf(fwd))
				.put("fav", String.valueOf(fav)).put("isfav", me != null && favs(old.favTags, me).contains(tid))
				.put("hasforword", me != null && forwarded(old, tid, me));
	}

	private static boolean forwards(JSONObject t, String tid) {
		JSONObject type = t.optJSONObject("type");
		JSONObject fwd = type == null ? null : type.optJSONObject("fwd");
		return fwd != null && tid.equals(fwd.optString("tid"));
	}

	private static boolean forwarded(OldContent old, String tid, Accounts.User me) {
		for (JSONObject t : old.tags.values()) if (t.optInt("uid") == me.id && forwards(t, tid)) return true;
		return false;
	}

	/** The tags written on the content cid, newest first. */
	private static List<JSONObject> onContent(OldContent old, String cid) {
		List<JSONObject> tags = new ArrayList<>();
		for (JSONObject t : old.tags.values()) {
			JSONObject type = t.optJSONObject("type"), cms = type == null ? null : type.optJSONObject("cms");
			if (cms != null && cid.equals(cms.optString("cid"))) tags.add(t);
		}
		tags.sort((a, b) -> b.optString("_id").compareTo(a.optString("_id")));
		return tags;
	}

	/** The comments on the tag tid, newest first. */
	private static List<JSONObject> comments(OldContent old, String tid) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : old.comments.values()) if (c.optString("tid").equals(tid)) list.add(c);
		list.sort((a, b) -> b.optString("_id").compareTo(a.optString("_id")));
		return list;
	}

	/** The records after the one "lastId" names (all if it is empty), a page of them. */
	private static List<JSONObject> page(List<JSONObject> rows, String lastId) throws JSONException {
		int from = 0;
		for (int i = 0; i < rows.size() && !lastId.isEmpty(); i++) if (rows.get(i).getString("_id").equals(lastId)) from = i + 1;
		return rows.subList(from, Math.min(rows.size(), from + PAGE));
	}

	/** A time in the older API's form, which the older screens parse: "2014-05-01T08:30:00.000Z" (GMT). */
	private static String iso(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private static String now() {
		return iso(System.currentTimeMillis());
	}

	private static Reply error(int code, String info) throws JSONException {
		return Reply.json(new JSONObject().put("code", code).put("info", info));
	}
}
