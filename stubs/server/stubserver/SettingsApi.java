/* Part of the stand-in server (StubServer): the profile and avatar settings, and signing out. */
package stubserver;

import static stubserver.Reply.data;
import static stubserver.Reply.error;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The newer API (rapi.example, {"code":0,"data":...}; errors 3 no session, 4 a wrong value, 7 not
 * yours, 21 taken): profile edits, the avatar's upload token and signing out. The avatar itself
 * goes to the upload host with that token and is kept in store.files under "avatars/<user id>",
 * which avatar.example serves. The older API (account/modify, on any of its hosts): a JSON object,
 * an error with "code" and "info".
 */
final class SettingsApi implements StubServer.Api {
	private static final String RAPI = "rapi.example/";

	@Override
	public void register(StubServer server) {
		final Store store = server.store;
		final Accounts accounts = store.accounts;
		// SettingsActivity: one field a time (nick_name, sex, signature), or "avatar": true when a
		// new avatar is on its way (its version goes up).
		server.on("PUT", RAPI + "user/profile/basic", r -> {
			Accounts.User user = accounts.bySession(r);
			if (user == null) return error(3);
			String nick = r.param("nick_name"), sex = r.param("sex"), signature = r.param("signature");
			if (nick != null) {
				if (nick.trim().isEmpty()) return error(4);
				Accounts.User other = accounts.byNick(nick);
				if (other != null && other != user) return error(21);
			}
			if (sex != null && !sex.matches("-1|0|1")) return error(4);
			if (signature != null && signature.length() > 20) return error(4);
			if (nick != null) user.nick = nick;
			if (sex != null) user.sex = sex;
			if (signature != null) user.signature = signature;
			if ("true".equals(r.param("avatar"))) user.extra.merge("avatar_ver", 1, (a, b) -> (Integer) a + (Integer) b);
			return data(new JSONObject().put("_id", user.id).put("nick_name", user.nick).put("sex", user.sex)
					.put("signature", user.signature).put("avatar_ver", user.extra.getOrDefault("avatar_ver", 0)));
		});
		// A token to upload one's own avatar: [{"space", "key", "upload_token"}].
		server.on("GET", RAPI + "qiniu/upload_token/avatars/*", r -> {
			Accounts.User user = accounts.bySession(r);
			if (user == null) return error(3);
			String key = r.lastSegment();
			if (!key.equals(String.valueOf(user.id))) return error(7);
			String token = UUID.randomUUID().toString();
			store.uploadTokens.put(token, "avatars/" + key);
			return data(new org.json.JSONArray().put(new JSONObject().put("space", "avatars").put("key", key).put("upload_token", token)));
		});
		// The avatars' storage: "/<user id>", whatever version or size ("?ver=2!128") is asked.
		server.on("GET", "avatar.example/*", r -> {
			byte[] file = store.files.get("avatars" + r.path);
			return file == null ? Reply.status(404, "no such avatar") : Reply.bytes("image/png", file);
		});
		// The older API's profile edits (activity.SettingsActivity, ModifyActivity): nickname, sex
		// or mobile, for the user of the token.
		server.on("POST", "*/account/modify", r -> {
			Accounts.User user = accounts.byToken(r);
			if (user == null) return error(401, "Please sign in again");
			String nick = r.param("nickname"), sex = r.param("sex"), mobile = r.param("mobile");
			if (nick != null) {
				Accounts.User other = accounts.byNick(nick);
				if (nick.trim().isEmpty()) return error(400, "A nickname is needed");
				if (other != null && other != user) return error(409, "This nickname is taken");
			}
			if (sex != null && !sex.matches("-1|0|1")) return error(400, "No such gender");
			if (mobile != null) {
				Accounts.User other = accounts.byMobile(mobile);
				if (!mobile.matches("1\\d{10}")) return error(400, "Not a mobile number");
				if (other != null && other != user) return error(409, "This mobile number is taken");
			}
			if (nick != null) user.nick = nick;
			if (sex != null) user.sex = sex;
			if (mobile != null) user.mobile = mobile;
			return Reply.json(new JSONObject().put("uid", String.valueOf(user.id)).put("nickname", user.nick)
					.put("sex", user.sex).put("mobile", user.mobile));
		});
	}



}
