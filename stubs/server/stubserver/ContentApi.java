/*
 * Part of the stand-in server (StubServer): the older contents, comments, replies, forwards.
 * A content's "comments" are tags written on it (type.cms.cid); a tag's comments are records of
 * OldContent.comments: {"_id","tid","type" (1 on the tag, 2 a reply to "to"),"cont","time",
 * "fr":{"aid","nn","avatar","sex"},"to":{"aid","nn"},"at":[{"_id","nn"}]}. Counts (comments,
 * forwards, favourites) are computed from what is stored. A comment, mention or forward on a tag
 * notes a message (the form of PeopleApi's message/list) for the user that it concerns.
 */
package stubserver;

import static stubserver.Reply.error;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ContentApi implements StubServer.Api {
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
			int fav = OldContent.favCount(old.favContents, c.getString("_id"));
			return Reply.json(new JSONObject().put("content", new JSONObject(c.toString()).put("fav", String.valueOf(fav))
					.put("cms", String.valueOf(old.tagsOn(c.getString("_id")).size()))
					.put("isFav", me != null && favs(old.favContents, me).contains(c.getString("_id")))));
		});
		server.on("POST", "*/fav/content", request -> fav(accounts, old.favContents, old.contents, request, "cid"));
		server.on("POST", "*/fav/tag", request -> fav(accounts, old.favTags, old.tags, request, "tid"));
		// The tags written on a content, newest first, a page after the tag "lastId".
		server.on("GET", "*/comment/clist", request -> {
			Accounts.User me = accounts.byToken(request);
			JSONArray tags = new JSONArray();
			for (JSONObject t : OldContent.pageAfter(old.tagsOn(request.param("cid", "")), request.param("lastId", ""), OldContent.PAGE)) tags.put(view(accounts, old, t, me));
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
					.put("time", OldContent.now()).put("tag", request.param("tag").trim()).put("cont", request.param("cont", ""))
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
					.put("comments", new JSONArray(OldContent.pageAfter(old.commentsOn(tag.getString("_id")), "", OldContent.PAGE))));
		});
		server.on("GET", "*/comment/tlist", request ->
				Reply.json(new JSONObject().put("comments", new JSONArray(OldContent.pageAfter(old.commentsOn(request.param("tid", "")), request.param("lastId", ""), OldContent.PAGE)))));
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
					.put("time", OldContent.now()).put("tag", words.isEmpty() ? tag.getString("tag") : words).put("cont", tag.opt("cont"))
					.put("pub", true).put("img", tag.optJSONArray("img")).put("at", new JSONArray())
					.put("type", new JSONObject().put("isfwd", true).put("iscms", false).put("fwd", new JSONObject()
							.put("tid", tag.getString("_id")).put("auth", new JSONObject().put("nn", tag.getJSONObject("auth").optString("nn")))));
			old.tags.put(fwd.getString("_id"), fwd);
			PeopleApi.addMessage(old, tag.getInt("uid"), tag, "fwd");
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
				.put("cont", request.param("words").trim()).put("time", OldContent.now()).put("at", at(accounts, request))
				.put("fr", new JSONObject().put("aid", String.valueOf(me.id)).put("nn", me.nick).put("avatar", me.avatar)
						.put("sex", me.sex.isEmpty() ? -1 : Integer.parseInt(me.sex)))
				.put("to", to == null ? new JSONObject() : new JSONObject().put("aid", String.valueOf(to.id)).put("nn", to.nick));
		old.comments.put(c.getString("_id"), c);
		if (tag.getInt("uid") != me.id) PeopleApi.addMessage(old, tag.getInt("uid"), tag, "cms");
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
			if (uid != me.id) PeopleApi.addMessage(old, uid, tag, "at");
		}
	}

	/** A tag as the older screens read it, with its counts and what the user me has done with it. */
	private static JSONObject view(Accounts accounts, OldContent old, JSONObject tag, Accounts.User me) throws JSONException {
		String tid = tag.getString("_id");
		int uid = tag.getInt("uid"), fwd = old.forwardsOf(tid), fav = OldContent.favCount(old.favTags, tid);
		JSONObject type = tag.has("type") ? new JSONObject(tag.getJSONObject("type").toString()) : new JSONObject();
		if (!type.has("isfwd")) type.put("isfwd", false);
		if (!type.has("cms")) type.put("cms", new JSONObject().put("cid", JSONObject.NULL).put("title", JSONObject.NULL));
		String time = tag.optString("time");
		return new JSONObject(tag.toString()).put("time", time.matches("\\d+") ? OldContent.isoTime(Long.parseLong(time) * 1000) : time)
				.put("auth", OldContent.auth(accounts.byId(uid)).put("id", String.valueOf(uid))
						.put("isfocus", me != null && old.followsOf(me.id).contains(uid)))
				.put("cont", tag.has("cont") ? tag.get("cont") : JSONObject.NULL).put("pub", tag.optBoolean("pub", true))
				.put("img", tag.has("img") ? tag.get("img") : new JSONArray()).put("at", tag.has("at") ? tag.get("at") : new JSONArray())
				.put("type", type).put("cms", String.valueOf(old.commentsOn(tid).size())).put("fwd", String.valueOf(fwd))
				.put("fav", String.valueOf(fav)).put("isfav", me != null && favs(old.favTags, me).contains(tid))
				.put("hasforword", me != null && forwarded(old, tid, me));
	}

	private static boolean forwarded(OldContent old, String tid, Accounts.User me) {
		for (JSONObject t : old.tags.values()) if (t.optInt("uid") == me.id && OldContent.forwards(t, tid)) return true;
		return false;
	}

}
