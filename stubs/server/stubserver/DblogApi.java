/* Part of the stand-in server (StubServer): dblogs, comments, favourites, key points, articles, upload tokens and the storage hosts. */
package stubserver;

import static stubserver.Reply.data;
import static stubserver.Reply.error;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The newer API (rapi.example, mindapi.example) of dblogs: one user's dblogs, the recommended
 * ones, favourites, comments, forwards, key points (tags that go with a dblog's tags elsewhere)
 * and articles; the upload host (upload.qiniu.com, with the tokens that rapi gives per key) and
 * the storage hosts that serve what was uploaded. Replies are {"code":0,"data":...}; errors carry
 * the codes that WebUtils.analysicResponse reads (3 not signed in, 4 bad data, 6 hidden, 7 not
 * yours, 13 no such thing, 21 already done).
 */
final class DblogApi implements StubServer.Api {

	private static final int PAGE = 10;

	static final class Dblog {
		int id, user_id, created_at, created_via, forward_id, article_id = -1, forwards_count;
		List<String> tags = new ArrayList<>();
		boolean hidden, have_content;
		String digest = "", cover_image;
	}

	static final class Comment {
		int id, dblog_id, user_id, reply_to_user_id, created_at;
		String content;
		JSONArray ats;
	}

	static final class Article {
		int id, created_at;
		String title, url, site_name, digest;
		List<String> tags = new ArrayList<>();
	}

	/** A favourite: what (a dblog or an article id), whose, in the order made. */
	static final class Fav {
		int id, user_id, target;
		boolean article;
	}

	private final Map<Integer, Dblog> dblogs = new ConcurrentHashMap<>();
	/** Ids given by dblogs/pre_id, by id: whose they are, until the dblog is posted. */
	private final Map<Integer, Integer> pre_ids = new ConcurrentHashMap<>();
	private final Map<Integer, Comment> comments = new ConcurrentHashMap<>();
	private final Map<Integer, Article> articles = new ConcurrentHashMap<>();
	private List<Fav> favs;
	/** Upload tokens given (shared with the avatars' ones), and the "bucket/key" that each lets one upload. */
	private Map<String, String> tokens;
	private Store store;
	/**
	 * The dblog messages that each user has seen, by "user_id/dblog_id": the counts of ats,
	 * comments and forwards when the list last showed it, and 1 at [3] once deleted.
	 */
	private final Map<String, int[]> seen = new ConcurrentHashMap<>();

	@Override
	public void register(StubServer server) throws Exception {
		store = server.store;
		tokens = store.uploadTokens;
		favs = store.favs;
		String r = "rapi.example/", m = "mindapi.example/";
		server.on("POST", r + "dblogs/pre_id", q -> {
			Accounts.User u = user(q);
			if (u == null) return error(3);
			int id = store.ids.incrementAndGet();
			pre_ids.put(id, u.id);
			return data(id);
		});
		server.on("POST", r + "dblogs", this::create);
		server.on("GET", r + "dblogs", this::userDblogs);
		server.on("GET", r + "dblogs/*", this::oneDblog);
		server.on("PUT", r + "dblogs/*", this::edit);
		server.on("DELETE", r + "dblogs/*", q -> {
			Dblog d = dblogs.get(lastId(q));
			if (d == null) return error(13);
			Accounts.User u = user(q);
			if (u == null || d.user_id != u.id) return error(7);
			dblogs.remove(d.id);
			store.dblogs.remove(d.id);
			return data(d.id);
		});
		server.on("GET", r + "comments/dblogs/*", q -> {
			JSONArray list = new JSONArray();
			for (Comment c : sorted(comments.values(), c -> c.id)) if (c.dblog_id == lastId(q)) list.put(commentJson(c));
			return data(list);
		});
		server.on("POST", r + "comments/dblogs/*", q -> comment(q, dblogs.get(lastId(q)), 0));
		server.on("POST", r + "comments/comments/*", q -> {
			Comment to = comments.get(lastId(q));
			return to == null ? error(13) : comment(q, dblogs.get(to.dblog_id), to.user_id);
		});
		server.on("DELETE", r + "comments/*", q -> {
			Comment c = comments.get(lastId(q));
			if (c == null) return error(13);
			Dblog d = dblogs.get(c.dblog_id);
			Accounts.User u = user(q);
			if (u == null || (u.id != c.user_id && (d == null || d.user_id != u.id))) return error(7);
			comments.remove(c.id);
			return data(c.id);
		});
		server.on("GET", r + "messages/dblogs", this::messages);
		server.on("DELETE", r + "messages/*", q -> {
			Accounts.User u = user(q);
			int[] counts = u == null ? null : seen.get(u.id + "/" + lastId(q));
			if (counts == null) return error(13);
			counts[3] = 1;
			return data(lastId(q));
		});
		server.on("POST", r + "forwards/dblogs/*", this::forward);
		server.on("POST", r + "favs/dblogs/*", q -> fav(q, false));
		server.on("DELETE", r + "favs/dblogs/*", q -> unfav(q, false));
		server.on("GET", r + "favs/dblogs", q -> favList(q, false));
		server.on("GET", r + "favs/articles", q -> favList(q, true));
		server.on("GET", r + "articles/*", q -> {
			Article a = articles.get(lastId(q));
			if (a == null) return error(13);
			return data(new JSONObject().put("faved", faved(user(q), a.id, true)).put("article", articleJson(a)));
		});
		server.on("GET", r + "qiniu/upload_token/inline-pictures/*", q -> {
			if (user(q) == null) return error(3);
			JSONArray list = new JSONArray();
			for (String key : q.lastSegment().split(",")) list.put(token("inline-pictures", key));
			return data(list);
		});
		server.on("GET", r + "qiniu/upload_token/dblogs/*", q -> {
			Accounts.User u = user(q);
			int id = lastId(q);
			Dblog d = dblogs.get(id);
			boolean mine = u != null && (Integer.valueOf(u.id).equals(pre_ids.get(id)) || (d != null && d.user_id == u.id));
			return mine ? data(new JSONArray().put(token("dblogs", String.valueOf(id)))) : error(7);
		});

		server.on("GET", m + "dblogs/recommend", this::recommend);
		server.on("POST", m + "dblogs/tags", q -> {
			// The tags known here (of dblogs and articles) that the text holds.
			String text = q.param("content", "");
			JSONArray list = new JSONArray();
			for (String tag : knownTags()) if (text.contains(tag)) list.put(tag);
			return mind(new JSONObject().put("list", list));
		});
		server.on("GET", m + "articles/recommend", q -> {
			JSONArray list = new JSONArray();
			for (Article a : OldContent.page(sorted(articles.values(), a -> -a.id), q.intParam("page", 0), PAGE)) list.put(articleJson(a));
			return mind(list);
		});
		// Discovery's search of dblogs and articles holding all the tags: type 0 the dblogs of a user
		// (user_id, or the signed-in one), 1 the others' public ones (the related persons), 2 the articles; by page.
		server.on("GET", m + "search", this::search);
		server.on("GET", m + "points/dblogs/*", q -> {
			Dblog d = dblogs.get(lastId(q));
			return mind(d == null ? new JSONArray() : points(d.tags));
		});
		server.on("GET", m + "points/articles/*", q -> {
			Article a = articles.get(lastId(q));
			return mind(a == null ? new JSONArray() : points(a.tags));
		});

		// The upload host: a file with its key and token, or a dblog's text in base64 under a key.
		server.on("POST", "upload.qiniu.com/", q -> {
			String place = tokens.get(q.param("token", ""));
			// A token here is only looked up in the shared map and never expires, so it keeps
			// working for its key. A real Qiniu upload token is a signed put policy that carries a
			// deadline, and Qiniu rejects it once that deadline has passed.
			if (place == null || !place.endsWith("/" + q.param("key")) || !q.files.containsKey("file")) return Reply.status(401, "bad token");
			store.files.put(place, q.files.get("file"));
			// The hash in this reply is Java's hashCode of the "bucket/key" string, so it stays
			// the same when different bytes go to the same key. Qiniu instead returns the stored
			// file's content hash as a string.
			return Reply.json(new JSONObject().put("key", q.param("key")).put("hash", place.hashCode()));
		});
		server.on("POST", "upload.qiniu.com/putb64/-1/key/*", q -> {
			String key = new String(Base64.getUrlDecoder().decode(q.lastSegment()), StandardCharsets.UTF_8);
			String auth = String.valueOf(q.header("Authorization")).replaceFirst("^UpToken ", "");
			String place = tokens.get(auth);
			if (place == null || !place.endsWith("/" + key)) return Reply.status(401, "bad token");
			store.files.put(place, Base64.getMimeDecoder().decode(q.text()));
			return Reply.json(new JSONObject().put("key", key).put("hash", place.hashCode()));
		});
		String[][] hosts = {{"dblogs.example", "dblogs"}, {"dblogs.sample.example", "dblogs"},
				{"inline-pictures.example", "inline-pictures"}, {"inline-pictures.imagehost.example", "inline-pictures"},
				{"cover-images.example", "cover-images"}, {"articles.example", "articles"}, {"article-covers.example", "article-covers"}};
		for (String[] host : hosts) {
			server.on("GET", host[0] + "/*", q -> {
				// A size ("!1024") or a version ("?ver=") asks for the same file.
				byte[] file = store.files.get(host[1] + "/" + q.lastSegment().replaceFirst("!\\d+$", ""));
				return file == null ? Reply.status(404, "no such file") : Reply.bytes(host[1].equals("dblogs") || host[1].equals("articles")
						? "text/html; charset=utf-8" : "image/*", file);
			});
		}

		// Publishes an article, as the makers' crawler would: title, url, site_name, digest,
		// tags (comma-separated) and content (kept in the articles storage).
		server.on("POST", "stub.example/articles", q -> {
			Article a = new Article();
			a.id = store.ids.incrementAndGet();
			a.created_at = now();
			a.title = q.param("title", "");
			a.url = q.param("url", "");
			a.site_name = q.param("site_name", "");
			a.digest = q.param("digest", "");
			for (String t : q.param("tags", "").split(",")) if (!t.trim().isEmpty()) a.tags.add(t.trim());
			articles.put(a.id, a);
			store.files.put("articles/" + a.id, q.param("content", "").getBytes(StandardCharsets.UTF_8));
			return Reply.json(new JSONObject().put("id", a.id));
		});
		// Puts a web page (url, html) on line, for the crawler to read.
		server.on("POST", "stub.example/pages", q -> {
			String html = q.param("html", "");
			server.on("GET", q.param("url", "").replaceFirst("^https?://", ""), page -> Reply.html(html));
			return Reply.text("ok");
		});
	}

	private Reply create(Request q) throws Exception {
		Accounts.User u = user(q);
		if (u == null) return error(3);
		int id = q.intParam("_id", -1);
		if (!Integer.valueOf(u.id).equals(pre_ids.get(id))) return error(7);
		Dblog d = new Dblog();
		d.id = id;
		d.user_id = u.id;
		d.created_at = now();
		d.created_via = q.intParam("created_via", 200);
		d.article_id = q.intParam("article_id", -1);
		if (!set(d, q)) return error(4);
		pre_ids.remove(id);
		dblogs.put(id, d);
		MindApi.dblogWritten(store, mirror(d));
		return data(new JSONObject().put("_id", id).put("coins", MindApi.DBLOG_COINS));
	}

	private Reply edit(Request q) throws Exception {
		Dblog d = dblogs.get(lastId(q));
		if (d == null) return error(13);
		Accounts.User u = user(q);
		if (u == null || d.user_id != u.id) return error(7);
		if (!set(d, q)) return error(4);
		store.dblogs.put(d.id, mirror(d));
		return data(new JSONObject().put("_id", d.id));
	}

	/** A dblog as the mind maps, brains and profiles read it from the shared store (Store.dblogs). */
	private static JSONObject mirror(Dblog d) throws Exception {
		return new JSONObject().put("_id", d.id).put("user_id", d.user_id).put("tags", new JSONArray(d.tags))
				.put("created_at", d.created_at).put("hidden", d.hidden);
	}

	/** Takes what a create or an edit sends; false (nothing taken) when it has no tag. */
	private boolean set(Dblog d, Request q) throws Exception {
		JSONObject body = (JSONObject) q.json();
		List<String> tags = new ArrayList<>();
		JSONArray arr = body.optJSONArray("tags");
		for (int i = 0; arr != null && i < arr.length(); i++) if (!arr.getString(i).trim().isEmpty()) tags.add(arr.getString(i).trim());
		if (tags.isEmpty()) return false;
		d.tags = tags;
		if (body.has("hidden")) d.hidden = body.getBoolean("hidden");
		if (body.has("have_content")) d.have_content = body.getBoolean("have_content");
		if (body.has("digest")) d.digest = body.getString("digest");
		if (body.has("cover_image")) d.cover_image = body.get("cover_image") instanceof String ? body.getString("cover_image") : null;
		return true;
	}

	private Reply oneDblog(Request q) throws Exception {
		Dblog d = dblogs.get(lastId(q));
		if (d == null) return error(13);
		Accounts.User u = user(q);
		if (d.hidden && (u == null || u.id != d.user_id)) return error(6);
		JSONObject json = itemJson(d, true);
		json.put("comments_count", count(d.id)).put("dblogs_favs_count", favCount(d.id));
		if (d.forward_id != 0 && dblogs.containsKey(d.forward_id)) json.put("forwardable_id", d.forward_id).put("forwardable_type", "Dblog")
				.put("origin_user_info", userJson(store.accounts.byId(dblogs.get(d.forward_id).user_id)));
		return data(new JSONObject().put("faved", faved(u, d.id, false)).put("followed", false).put("dblog", json));
	}

	/** One user's dblogs (the signed-in user's without user_id), newest first, a page after last_sort_value. */
	private Reply userDblogs(Request q) throws Exception {
		Accounts.User me = user(q);
		Accounts.User of = q.param("user_id") == null ? me : store.accounts.byId(q.intParam("user_id", -1));
		if (of == null) return me == null ? error(3) : error(13);
		long last = Long.parseLong(q.param("last_sort_value", String.valueOf(Long.MAX_VALUE)));
		JSONArray list = new JSONArray();
		for (Dblog d : sorted(dblogs.values(), d -> -d.id)) {
			if (d.user_id != of.id || d.id >= last || (d.hidden && (me == null || me.id != of.id))) continue;
			if (list.length() < PAGE) list.put(itemJson(d, false));
		}
		return data(new JSONObject().put("user_info", userJson(of)).put("dblogs", list));
	}

	/** Others' public dblogs, newest first; extended_tags: the tags that they share with the reader's. */
	private Reply recommend(Request q) throws Exception {
		Accounts.User me = user(q);
		Set<String> mine = new LinkedHashSet<>();
		List<Dblog> shown = new ArrayList<>();
		for (Dblog d : sorted(dblogs.values(), d -> -d.id)) {
			if (me != null && d.user_id == me.id) mine.addAll(d.tags);
			else if (!d.hidden) shown.add(d);
		}
		JSONArray list = new JSONArray();
		for (Dblog d : OldContent.page(shown, q.intParam("page", 0), PAGE)) {
			JSONObject json = itemJson(d, true);
			JSONArray shared = new JSONArray();
			for (String t : d.tags) if (mine.contains(t)) shared.put(t);
			if (shared.length() > 0) json.put("extended_tags", shared);
			list.put(json);
		}
		return mind(list);
	}

	private Reply search(Request q) throws Exception {
		Accounts.User me = user(q);
		if (me == null) return error(3);
		int of = q.intParam("user_id", me.id), type = q.intParam("type", 0), page = q.intParam("page", 0);
		List<String> tags = new ArrayList<>();
		for (String t : q.param("tags", "").split(",")) if (!t.trim().isEmpty()) tags.add(t.trim());
		JSONArray list = new JSONArray();
		if (type == 2) {
			List<Article> found = new ArrayList<>();
			for (Article a : sorted(articles.values(), a -> -a.id)) if (a.tags.containsAll(tags)) found.add(a);
			for (Article a : OldContent.page(found, page, PAGE)) list.put(articleJson(a));
			return mind(list);
		}
		List<Dblog> found = new ArrayList<>();
		for (Dblog d : sorted(dblogs.values(), d -> -d.id)) {
			if (d.tags.containsAll(tags) && (type == 0) == (d.user_id == of) && (!d.hidden || d.user_id == me.id)) found.add(d);
		}
		for (Dblog d : OldContent.page(found, page, PAGE)) list.put(itemJson(d, true));
		return mind(list);
	}

	private Reply comment(Request q, Dblog d, int reply_to) throws Exception {
		Accounts.User u = user(q);
		if (u == null) return error(3);
		if (d == null) return error(13);
		String content = q.param("content", "").trim();
		if (content.isEmpty()) return error(4);
		Comment c = new Comment();
		c.id = store.ids.incrementAndGet();
		c.dblog_id = d.id;
		c.user_id = u.id;
		c.reply_to_user_id = reply_to;
		c.content = content;
		c.created_at = now();
		// The app sends the nicks that the text mentions; a comment names the users that they are.
		JSONArray ats = ((JSONObject) q.json()).optJSONArray("ats");
		for (int i = 0; ats != null && i < ats.length(); i++) {
			Accounts.User named = store.accounts.byNick(ats.optString(i));
			if (named != null) (c.ats == null ? c.ats = new JSONArray() : c.ats).put(userJson(named));
		}
		comments.put(c.id, c);
		if (d.user_id != u.id) store.notice(d.user_id, "commented_by", u.nick);
		for (Accounts.User at : store.accounts.all()) if (at.id != u.id && mentions(c, at)) store.notice(at.id, "ated_by", u.nick);
		return data(commentJson(c));
	}

	private Reply forward(Request q) throws Exception {
		Accounts.User u = user(q);
		if (u == null) return error(3);
		Dblog from = dblogs.get(lastId(q));
		if (from == null) return error(13);
		if (from.hidden && from.user_id != u.id) return error(6);
		Dblog d = new Dblog();
		d.id = store.ids.incrementAndGet();
		d.user_id = u.id;
		d.created_at = now();
		d.created_via = q.intParam("create_via", 200);
		d.forward_id = from.id;
		d.digest = from.digest;
		d.cover_image = from.cover_image;
		if (!set(d, q)) return error(4);
		from.forwards_count++;
		if (from.user_id != u.id) store.notice(from.user_id, "forwarded_by", u.nick);
		byte[] content = store.files.get("dblogs/" + from.id);
		if (content != null) store.files.put("dblogs/" + d.id, content);
		dblogs.put(d.id, d);
		return data(d.id);
	}

	private Reply fav(Request q, boolean article) throws Exception {
		Accounts.User u = user(q);
		if (u == null) return error(3);
		int id = lastId(q);
		if (article ? !articles.containsKey(id) : !dblogs.containsKey(id)) return error(13);
		if (faved(u, id, article)) return error(21);
		Fav f = new Fav();
		f.id = store.ids.incrementAndGet();
		f.user_id = u.id;
		f.target = id;
		f.article = article;
		favs.add(f);
		return data(f.id);
	}

	private Reply unfav(Request q, boolean article) throws Exception {
		Accounts.User u = user(q);
		if (u == null) return error(3);
		int id = lastId(q);
		synchronized (favs) {
			for (Fav f : favs) {
				if (f.user_id == u.id && f.target == id && f.article == article) {
					favs.remove(f);
					return data(f.id);
				}
			}
		}
		return error(13);
	}

	/** A user's favourites (the signed-in user's without user_id), newest first, those before last_id. */
	private Reply favList(Request q, boolean article) throws Exception {
		Accounts.User me = user(q);
		int of = q.intParam("user_id", me == null ? -1 : me.id);
		int last = q.intParam("last_id", Integer.MAX_VALUE);
		JSONArray list = new JSONArray();
		List<Fav> all;
		synchronized (favs) {
			all = sorted(favs, f -> -f.id);
		}
		for (Fav f : all) {
			if (f.user_id != of || f.article != article || f.id >= last || list.length() >= PAGE) continue;
			if (article) {
				if (articles.containsKey(f.target)) list.put(new JSONObject().put("_id", f.id).put("article", articleJson(articles.get(f.target))));
			} else {
				Dblog d = dblogs.get(f.target);
				if (d != null && (!d.hidden || d.user_id == of)) list.put(new JSONObject().put("_id", f.id).put("dblog", itemJson(d, true)));
			}
		}
		return data(list);
	}

	/**
	 * The signed-in user's dblog messages, 25 a page after last_id, the latest first: one for each
	 * dblog that others commented on or forwarded (the user's own) or mentioned the user in, with
	 * the counts and how many of them are new since the list last showed it; a deleted one comes
	 * back when something new happens on it.
	 */
	private Reply messages(Request q) throws Exception {
		Accounts.User u = user(q);
		if (u == null) return error(3);
		List<JSONObject> all = new ArrayList<>();
		for (Dblog d : dblogs.values()) {
			int[] counts = {0, 0, d.user_id == u.id ? d.forwards_count : 0};
			int updated = d.created_at;
			for (Comment c : comments.values()) {
				if (c.dblog_id != d.id || c.user_id == u.id) continue;
				boolean at = mentions(c, u), mine = d.user_id == u.id;
				if (at) counts[0]++;
				if (mine) counts[1]++;
				if (at || mine) updated = Math.max(updated, c.created_at);
			}
			if (counts[0] + counts[1] + counts[2] == 0) continue;
			int[] was = seen.computeIfAbsent(u.id + "/" + d.id, k -> new int[4]);
			boolean is_new = counts[0] > was[0] || counts[1] > was[1] || counts[2] > was[2];
			if (was[3] == 1 && !is_new) continue;
			all.add(new JSONObject().put("_id", d.id).put("dblog_id", d.id).put("user_id", d.user_id)
					.put("tags", new JSONArray(d.tags)).put("created_at", d.created_at).put("updated_at", updated)
					.put("ats_count", counts[0]).put("comments_count", counts[1]).put("forwards_count", counts[2])
					.put("new_ats_count", counts[0] - was[0]).put("new_comments_count", counts[1] - was[1])
					.put("new_forwards_count", counts[2] - was[2]).put("read", !is_new));
			seen.put(u.id + "/" + d.id, new int[] {counts[0], counts[1], counts[2], 0});
		}
		all.sort((a, b) -> b.optInt("updated_at") != a.optInt("updated_at") ? b.optInt("updated_at") - a.optInt("updated_at")
				: b.optInt("_id") - a.optInt("_id"));
		int from = 0;
		for (int i = 0; i < all.size(); i++) if (all.get(i).getInt("_id") == q.intParam("last_id", 0)) from = i + 1;
		return data(new JSONArray(all.subList(from, Math.min(all.size(), from + 25))));
	}

	/** Whether the comment mentions the user (one of its "ats"). */
	private static boolean mentions(Comment c, Accounts.User user) {
		for (int i = 0; c.ats != null && i < c.ats.length(); i++) if (c.ats.optJSONObject(i).optInt("_id") == user.id) return true;
		return false;
	}

	/** For each tag, the tags that go with it in the other dblogs and articles, most often first. */
	private JSONArray points(List<String> tags) throws Exception {
		List<List<String>> groups = new ArrayList<>();
		for (Dblog d : dblogs.values()) if (!d.hidden) groups.add(d.tags);
		for (Article a : articles.values()) groups.add(a.tags);
		JSONArray list = new JSONArray();
		for (String tag : tags) {
			Map<String, Integer> counts = new HashMap<>();
			for (List<String> g : groups) {
				if (g == tags || !g.contains(tag)) continue;
				for (String t : g) if (!t.equals(tag)) counts.merge(t, 1, Integer::sum);
			}
			List<String> with = new ArrayList<>(counts.keySet());
			with.sort((a, b) -> counts.get(b) - counts.get(a) != 0 ? counts.get(b) - counts.get(a) : a.compareTo(b));
			list.put(new JSONObject().put("tag", tag).put("correlated_tags", new JSONArray(with)));
		}
		return list;
	}

	private Set<String> knownTags() {
		Set<String> tags = new LinkedHashSet<>();
		for (Dblog d : dblogs.values()) tags.addAll(d.tags);
		for (Article a : articles.values()) tags.addAll(a.tags);
		return tags;
	}

	private JSONObject token(String bucket, String key) throws Exception {
		String token = UUID.randomUUID().toString();
		tokens.put(token, bucket + "/" + key);
		return new JSONObject().put("key", key).put("upload_token", token);
	}

	private JSONObject itemJson(Dblog d, boolean with_user) throws Exception {
		JSONObject json = new JSONObject().put("_id", d.id).put("_type", "Dblog").put("user_id", d.user_id)
				.put("created_at", d.created_at).put("updated_at", d.created_at).put("sort_value", String.valueOf(d.id))
				.put("created_via", d.created_via).put("digest", d.digest).put("have_content", d.have_content)
				.put("hidden", d.hidden).put("tags", new JSONArray(d.tags)).put("comments_count", count(d.id))
				.put("forwards_count", d.forwards_count).put("forward_id", d.forward_id);
		if (d.cover_image != null) json.put("cover_image", d.cover_image);
		if (d.article_id != -1) json.put("article_id", d.article_id);
		if (with_user) json.put("user_info", userJson(store.accounts.byId(d.user_id)));
		return json;
	}

	private JSONObject commentJson(Comment c) throws Exception {
		JSONObject json = new JSONObject().put("_id", c.id).put("_type", "Comment").put("dblog_id", c.dblog_id)
				.put("user_id", c.user_id).put("content", c.content).put("created_at", c.created_at).put("updated_at", c.created_at)
				.put("user_info", userJson(store.accounts.byId(c.user_id)));
		if (c.reply_to_user_id != 0) json.put("comment_user_info", userJson(store.accounts.byId(c.reply_to_user_id)));
		if (c.ats != null) json.put("ats", c.ats);
		return json;
	}

	private static JSONObject articleJson(Article a) throws Exception {
		return new JSONObject().put("_id", a.id).put("title", a.title).put("url", a.url).put("site_name", a.site_name)
				.put("digest", a.digest).put("created_at", a.created_at).put("cover_image", false);
	}

	private static JSONObject userJson(Accounts.User u) throws Exception {
		if (u == null) return new JSONObject();
		Object ver = u.extra.get("avatar_ver");
		return new JSONObject().put("_id", u.id).put("nick_name", u.nick).put("sex", u.sex.matches("\\d+") ? Integer.parseInt(u.sex) : 0)
				.put("avatar_ver", ver instanceof Integer ? ver : 0);
	}

	private int count(int dblog_id) {
		int n = 0;
		for (Comment c : comments.values()) if (c.dblog_id == dblog_id) n++;
		return n;
	}

	private int favCount(int dblog_id) {
		synchronized (favs) {
			int n = 0;
			for (Fav f : favs) if (!f.article && f.target == dblog_id) n++;
			return n;
		}
	}

	private boolean faved(Accounts.User u, int id, boolean article) {
		synchronized (favs) {
			for (Fav f : favs) if (u != null && f.user_id == u.id && f.target == id && f.article == article) return true;
		}
		return false;
	}

	private Accounts.User user(Request q) {
		return store.accounts.bySession(q);
	}

	private static <T> List<T> sorted(java.util.Collection<T> all, java.util.function.ToIntFunction<T> key) {
		List<T> list = new ArrayList<>(all);
		list.sort(java.util.Comparator.comparingInt(key));
		return list;
	}

	private static int lastId(Request q) {
		String id = q.lastSegment();
		return id.matches("\\d{1,9}") ? Integer.parseInt(id) : -1;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}



	/** The mind API's replies: {"data": ...}. */
	private static Reply mind(Object data) throws Exception {
		return Reply.json(new JSONObject().put("data", data));
	}
}
