/* Part of the stand-in server (StubServer): the start: update check, selectors, message check. */
package stubserver;

import org.json.JSONObject;

final class StartApi implements StubServer.Api {

	/** The release that the server offers: the app's own until another is published. */
	static volatile JSONObject release;

	@Override
	public void register(StubServer server) throws Exception {
		release = new JSONObject().put("ver", 74).put("vern", "v5.0.26").put("url", "http://static.example/neo.apk").put("info", "");
		// The older API's version check (type 1: Android).
		server.on("GET", "*/update/checkver", request -> Reply.json(release));
		// Publishes a release, as the makers would (for tests and tries): ver, vern, url, info.
		server.on("POST", "stub.example/release", request -> {
			release = new JSONObject().put("ver", request.intParam("ver", 0)).put("vern", request.param("vern", ""))
					.put("url", request.param("url", "")).put("info", request.param("info", ""));
			return Reply.json(release);
		});
	}
}
