/* Part of the stand-in server (StubServer): the older tags: write, edit, offline upload, image upload host. */
package stubserver;

import static stubserver.Reply.error;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TagApi implements StubServer.Api {

	/** "@nick" in a tag's words or text names a user. */
	private static final Pattern AT = Pattern.compile("@([^\\s@,，;；<&]+)");

	@Override
	public void register(StubServer server) {
		OldContent old = server.store.old;
		// A new tag of the signed-in user (the tag-now screen, the offline list and its upload
		// service): tag (its words), cont, private, image (its cover), latlng. The tag as stored, and its id as "tid".
		server.on("POST", "*/tag/add", request -> {
			Accounts.User user = server.store.accounts.byToken(request);
			if (user == null) return error(401, "Please sign in");
			if (request.param("tag", "").trim().isEmpty()) return error(400, "Write at least one tag");
			JSONObject tag = new JSONObject().put("_id", old.newId()).put("uid", user.id).put("auth", OldContent.auth(user))
					.put("time", OldContent.now()).put("cms", 0)
					.put("img", new JSONArray()).put("type", new JSONObject().put("isfwd", false).put("iscms", false));
			if (request.param("image") != null) tag.getJSONArray("img").put(request.param("image"));
			write(server, tag, request, request.param("cont", ""));
			old.tags.put(tag.getString("_id"), tag);
			return Reply.json(new JSONObject().put("tag", tag).put("tid", tag.getString("_id")));
		});
		// Its author changes a tag: tid, tag, content, private, latlng. The tag as stored.
		server.on("POST", "*/tag/edit", request -> {
			Accounts.User user = server.store.accounts.byToken(request);
			if (user == null) return error(401, "Please sign in");
			JSONObject tag = old.tags.get(request.param("tid", ""));
			if (tag == null) return error(404, "No such tag");
			if (tag.getInt("uid") != user.id) return error(403, "Not your tag");
			if (request.param("tag", "").trim().isEmpty()) return error(400, "Write at least one tag");
			write(server, tag, request, request.param("content", tag.optString("cont")));
			return Reply.json(new JSONObject().put("tag", tag));
		});
		// The tags to suggest for a content (cid): the words of the tags written on it, most used first.
		server.on("GET", "*/tagrecom", request -> {
			String cid = request.param("cid", "");
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (JSONObject tag : old.tags.values()) {
				JSONObject cms = tag.optJSONObject("type") == null ? null : tag.getJSONObject("type").optJSONObject("cms");
				if (cms == null || !cid.equals(cms.optString("cid"))) continue;
				for (String word : words(tag.getString("tag"))) counts.merge(word, 1, Integer::sum);
			}
			List<String> list = new ArrayList<>(counts.keySet());
			list.sort((a, b) -> counts.get(b) - counts.get(a));
			return Reply.json(new JSONObject().put("list", new JSONArray(list.subList(0, Math.min(5, list.size())))));
		});
		// The tags of a user (uid) as stored, for tests to read.
		server.on("GET", "stub.example/old/tags", request -> {
			JSONArray list = new JSONArray();
			for (JSONObject tag : old.tags.values()) if (tag.optInt("uid") == request.intParam("uid", -1)) list.put(tag);
			return Reply.json(list);
		});
	}

	/** Sets what a tag says: its words, text, privacy, place and the users that it names. */
	private static void write(StubServer server, JSONObject tag, Request request, String cont) throws Exception {
		tag.put("tag", String.join(",", words(request.param("tag")))).put("cont", cont)
				.put("pub", !"true".equals(request.param("private")));
		if (request.param("latlng") != null) tag.put("latlng", request.param("latlng"));
		JSONArray at = new JSONArray();
		Matcher m = AT.matcher(tag.getString("tag") + " " + cont);
		while (m.find()) {
			Accounts.User named = server.store.accounts.byNick(m.group(1));
			if (named != null) at.put(new JSONObject().put("_id", String.valueOf(named.id)).put("nn", named.nick));
		}
		tag.put("at", at);
	}

	/** The words of a tag field: separated by commas, semicolons or spaces, each once. */
	private static List<String> words(String tags) {
		List<String> words = new ArrayList<>();
		for (String w : tags.split("[,，;；\\s]+")) if (!w.isEmpty() && !words.contains(w)) words.add(w);
		return words;
	}

}
