/* Part of the stand-in server (StubServer): the start: update check, selectors, message check. */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

final class StartApi implements StubServer.Api {

	/** The fields of a selector (UpdateService keeps them), besides "_id" and "priority". */
	private static final String[] SELECTOR_FIELDS = {"site", "channel_id", "link_pattern", "link_prefix", "home_page", "title_rex",
			"auth_rex", "cont_rex", "extra_rex", "tag_rex", "source", "wrapper", "wrapper_style", "user_agent", "keep_title",
			"remove_eles", "img_prefix", "img_src"};

	/** The release that the server offers: the app's own until another is published. */
	static volatile JSONObject release = new JSONObject(Map.of(
			"ver", 74, "vern", "v5.0.26", "url", "http://static.example/neo.apk", "info", "", "old_max_ver", 0));
	/** The page selectors of the sites that the app reads, by site id, and their version. */
	private final Map<Integer, JSONObject> selectors = new TreeMap<>();
	private int selectorVer;

	@Override
	public void register(StubServer server) {
		// The older API's version check (type 1: Android).
		server.on("GET", "*/update/checkver", request -> Reply.json(release));
		// Publishes a release, as the makers would (for tests and tries): ver, vern, url, info,
		// and old_max_ver: versions below it must update.
		server.on("POST", "stub.example/release", request -> {
			release = new JSONObject().put("ver", request.intParam("ver", 0)).put("vern", request.param("vern", ""))
					.put("url", request.param("url", "")).put("info", request.param("info", ""))
					.put("old_max_ver", request.intParam("old_max_ver", 0));
			return Reply.json(release);
		});
		// The selector file of UpdateService: whether old versions must update, and the selectors.
		StubServer.Endpoint selectorFile = request -> {
			synchronized (selectors) {
				int oldMaxVer = release.getInt("old_max_ver");
				return Reply.json(new JSONObject().put("update", oldMaxVer > 0).put("old_max_ver", oldMaxVer)
						.put("ver", selectorVer).put("list", new JSONArray(selectors.values())));
			}
		};
		server.on("GET", "static.example/json/selector.json", selectorFile);
		server.on("GET", "static.example/json/selector.txt", selectorFile);
		// Publishes the selector of a site, as the makers would: _id (the site's id; a new one if
		// absent), priority and the fields above, but the one named by omit; the selector version goes up.
		server.on("POST", "stub.example/selectors", request -> {
			synchronized (selectors) {
				JSONObject selector = new JSONObject().put("_id", request.intParam("_id", selectors.size() + 1))
						.put("priority", request.intParam("priority", 0));
				for (String field : SELECTOR_FIELDS) if (!field.equals(request.param("omit"))) selector.put(field, request.param(field, ""));
				selectors.put(selector.getInt("_id"), selector);
				selectorVer++;
				return Reply.json(selector);
			}
		});
		// The older API's new-message check: the signed-in user's news since the last check.
		server.on("GET", "*/message/check", request -> {
			Accounts.User user = server.store.accounts.byToken(request);
			if (user == null) return Reply.error(401, "Please sign in first");
			return Reply.json(PeopleApi.counts(server.store, user.id));
		});
	}
}
