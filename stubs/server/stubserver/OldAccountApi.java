/* Part of the stand-in server (StubServer): the older account API: sign in, token refresh, registration, password, image upload. */
package stubserver;

import static stubserver.Reply.error;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class OldAccountApi implements StubServer.Api {

	/** How long a token of the older API lasts. */
	static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000;
	/** The API bases that a sign-in names; the older screens build their URLs on them. */
	static final String API = "http://api.sample.example/", IMAGE = "http://image.example/", CLOUD = "http://api.sample.example/";

	@Override
	public void register(StubServer server) {
		Accounts accounts = server.store.accounts;
		// Sign in by "email" or "account" (mobile number or nick) and the MD5 of the password.
		server.on("POST", "*/account/login", request -> {
			Accounts.User user = accounts.byAccount(request.param("email", request.param("account", "")).trim());
			if (user == null || !passwordMatches(user, request.param("pswd", ""))) return error(101, "Wrong account or password");
			return Reply.json(signedIn(server, user));
		});
		server.on("POST", "api.sample-host.example/account/refreshtoken", request -> refreshToken(server, request));
		server.on("POST", "*/register/basic", request -> {
			String email = request.param("email", "").trim().toLowerCase(), nick = request.param("nickname", "").trim();
			String pswd = request.param("pswd", "");
			if (email.isEmpty() || nick.isEmpty() || pswd.isEmpty()) return error(201, "Email, nick name and password are needed");
			if (accounts.byEmail(email) != null) return error(202, "This email is registered already");
			if (accounts.byNick(nick) != null) return error(203, "This nick name is taken");
			return Reply.json(signedIn(server, accounts.create(email, null, nick, pswd)));
		});
		// The profile extras of the signed-in user: sex, mobile, avatar, position.
		server.on("POST", "*/register/extra", request -> {
			Accounts.User user = accounts.byToken(request);
			if (user == null) return error(401, "Please sign in again");
			String mobile = request.param("mobile", "").trim();
			Accounts.User owner = mobile.isEmpty() ? null : accounts.byMobile(mobile);
			if (owner != null && owner != user) return error(204, "This mobile number is taken");
			if (!mobile.isEmpty()) user.mobile = mobile;
			user.sex = request.param("sex", user.sex);
			if (request.param("avatar") != null) user.avatar = request.param("avatar");
			if (request.param("latlng") != null) user.extra.put("latlng", request.param("latlng"));
			return Reply.json(new JSONObject().put("uid", String.valueOf(user.id)));
		});
		server.on("POST", "*/account/change_pw", request -> {
			Accounts.User user = accounts.byToken(request);
			if (user == null) return error(401, "Please sign in again");
			if (!passwordMatches(user, request.param("oldpw", ""))) return error(102, "The old password is wrong");
			user.password = request.param("newpw", "");
			return Reply.json(new JSONObject().put("uid", String.valueOf(user.id)));
		});
		// Sends (as the mail would) the way to set a new password; the account must exist.
		server.on("POST", "*/account/reset_pw", request -> {
			Accounts.User user = accounts.byEmail(request.param("email", "").trim());
			if (user == null) return error(103, "No account has this email");
			return Reply.json(new JSONObject().put("email", user.email));
		});
		// An image (multipart "image"), kept under a new key; "img" is its path on the image hosts,
		// with the size segment "ori/" that the app swaps for "640/", "256/" or "64/".
		server.on("POST", "*/img/upload", request -> {
			Accounts.User user = accounts.byToken(request);
			if (user == null) return error(401, "Please sign in again");
			byte[] image = request.files.get("image");
			if (image == null || image.length == 0) return error(301, "No image was sent");
			String name = request.fileNames.get("image"), key = server.store.old.newId();
			server.store.files.put(key, image);
			String img = "pic/ori/" + key + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg");
			String type = request.param("type", "");
			if (type.equals("avatar") || type.equals("1")) user.avatar = img;
			return Reply.json(new JSONObject().put("img", img));
		});
		// The images uploaded, on every image host, at every size: /pic/<size>/<key>.<ext>.
		server.on("GET", "*/pic/*", request -> {
			String file = request.lastSegment();
			byte[] image = server.store.files.get(file.replaceFirst("\\.[^.]*$", ""));
			if (image == null) return Reply.status(404, "no such image");
			return Reply.bytes(file.endsWith(".png") ? "image/png" : "image/jpeg", image);
		});
	}

	/**
	 * A new token for the token of the request ("token" or the header): {"tokenid","uid","expire",
	 * "ver"}. Served here for LoginActivity's TOKENURL; the newer area may serve TokenManager's with it.
	 */
	static Reply refreshToken(StubServer server, Request request) throws Exception {
		Accounts.User user = server.store.accounts.byToken(request);
		if (user == null) return error(401, "Please sign in again");
		return Reply.json(new JSONObject().put("tokenid", server.store.accounts.newToken(user)).put("uid", String.valueOf(user.id))
				.put("expire", System.currentTimeMillis() + TOKEN_LIFE).put("ver", StartApi.release.getInt("ver")));
	}

	/**
	 * Whether a password sent matches the user's, either kept as it was set (the newer API) or as
	 * its MD5 (the older API sends and registers that).
	 */
	static boolean passwordMatches(Accounts.User user, String sent) {
		return !sent.isEmpty() && (sent.equals(user.password) || sent.equals(md5(user.password)) || md5(sent).equals(user.password));
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new token and what both older sign-ins keep of the user: LoginActivity's MyApp.setUserInfo
	 * reads "nick", "api_tag", "api_img", "api_cloud", ..., activity.LoginActivity's
	 * Utils.setUserData reads "nickname", "fans", "focus", "alltags", "favtag", "favconts", "geo", "api".
	 */
	private static JSONObject signedIn(StubServer server, Accounts.User user) throws Exception {
		OldContent old = server.store.old;
		int fans = old.fansOf(user.id).size(), tags = 0;
		for (JSONObject tag : old.tags.values()) if (tag.optInt("uid") == user.id) tags++;
		int follows = old.followsOf(user.id).size();
		int favTags = old.favTags.getOrDefault(user.id, java.util.Collections.emptySet()).size();
		int favConts = old.favContents.getOrDefault(user.id, java.util.Collections.emptySet()).size();
		String[] latLng = ((String) user.extra.getOrDefault("latlng", "-1,-1")).split(",");
		int ver = StartApi.release.getInt("ver");
		return new JSONObject().put("tokenid", server.store.accounts.newToken(user)).put("uid", String.valueOf(user.id))
				.put("expire", System.currentTimeMillis() + TOKEN_LIFE).put("ver", ver)
				.put("nick", user.nick).put("nickname", user.nick).put("email", user.email)
				.put("phone", user.mobile.isEmpty() ? "null" : user.mobile).put("avatar", user.avatar)
				.put("sex", user.sex.isEmpty() ? "-1" : user.sex).put("geo", new JSONArray().put(latLng[0]).put(latLng[1]))
				.put("follows", follows).put("focus", follows).put("fans", fans).put("alltags", tags)
				.put("favtag", favTags).put("favconts", favConts).put("favcont", favConts)
				.put("api_tag", API).put("api_img", IMAGE).put("api_cloud", CLOUD)
				.put("api", new JSONObject().put("api", new JSONArray().put(API)).put("image", new JSONArray().put(IMAGE))
						.put("cloud", new JSONArray().put(CLOUD)).put("ver", String.valueOf(ver)));
	}

}
