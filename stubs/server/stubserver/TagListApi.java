/*
 * Part of the stand-in server (StubServer): the older related tags and the tags of the people
 * followed. A user's related tags (CustomTagsActivity) are kept per core word in the user's
 * extras under "reltags"; a word without a list of the user's own has the automatic ones.
 */
package stubserver;

import static stubserver.Reply.error;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class TagListApi implements StubServer.Api {

	@Override
	public void register(StubServer server) {
		Accounts accounts = server.store.accounts;
		OldContent old = server.store.old;
		// The signed-in user sets the related tags of a core tag: "word", and "list" (comma-separated,
		// empty for none). {"word","list":[...]} as kept.
		server.on("POST", "*/reltag/edit", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(401, "Please sign in again");
			String word = request.param("word", "").trim();
			if (word.isEmpty()) return error(400, "Which tag?");
			List<String> list = new ArrayList<>();
			for (String w : request.param("list", "").split("[,，]")) if (!w.trim().isEmpty() && !list.contains(w.trim())) list.add(w.trim());
			relTags(me).put(word, list);
			return Reply.json(new JSONObject().put("word", word).put("list", new JSONArray(list)));
		});
		// Drops the user's own related tags of "word": the automatic ones come back.
		server.on("POST", "*/reltag/reset", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(401, "Please sign in again");
			String word = request.param("word", "").trim();
			relTags(me).remove(word);
			return Reply.json(new JSONObject().put("word", word));
		});
		// The tags of the people whom the signed-in user follows, newest first, "maxlen" (else a
		// page) of them after the tag "lastId": {"tags":[...]}, rows as the lists read them.
		server.on("GET", "*/tag/follow", request -> {
			Accounts.User me = accounts.byToken(request);
			if (me == null) return error(401, "Please sign in again");
			List<JSONObject> tags = new ArrayList<>();
			Set<Integer> follows = old.followsOf(me.id);
			for (JSONObject t : old.tags.values()) if (follows.contains(t.optInt("uid")) && t.optBoolean("pub", true)) tags.add(t);
			int size = Math.max(1, request.intParam("maxlen", OldContent.PAGE));
			return Reply.json(new JSONObject().put("tags", CloudApi.rows(old, OldContent.pageAfter(OldContent.newestFirst(tags), request.param("lastId", ""), size))));
		});
		// A user's own related tags of a word, for tests to read: the list, or null.
		server.on("GET", "stub.example/old/reltags", request -> {
			List<String> list = relTags(accounts.byId(request.intParam("uid", -1))).get(request.param("word", ""));
			return Reply.json(list == null ? "null" : new JSONArray(list).toString());
		});
	}

	@SuppressWarnings("unchecked")
	static Map<String, List<String>> relTags(Accounts.User user) {
		return (Map<String, List<String>>) user.extra.computeIfAbsent("reltags", k -> new ConcurrentHashMap<String, List<String>>());
	}

}
