/* Part of the stand-in server (StubServer): the newer account API: sign in, register, reset, bind, verification codes. */
package stubserver;

import static stubserver.Reply.data;
import static stubserver.Reply.error;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Replies in the newer API's form, {"code":0,"data":...}; errors by the codes that
 * WebUtils.analysicResponse reads: 3 authorization failed (a wrong password, no session), 5 a
 * wrong verification code, 13 no such account, 18 an email bound before (binding after a
 * third-party sign-in), 21 taken. Verification types: 0 reset the password, 1 a change by the
 * signed-in user (sent to the address that the account holds), 2 register, 3 sign in.
 */
final class AccountApi implements StubServer.Api {
	private static final String RAPI = "rapi.example/";
	private final SecureRandom random = new SecureRandom();
	private Store store;

	@Override
	public void register(StubServer server) {
		store = server.store;
		Accounts accounts = store.accounts;
		server.on("POST", RAPI + "user/session/via_email", r -> {
			Accounts.User user = accounts.byEmail(r.param("email", ""));
			if (user == null) return error(13);
			return OldAccountApi.passwordMatches(user, r.param("password", "")) ? signedIn(user, true) : error(3);
		});
		// A mobile number with its password, or with a code sent for signing in.
		server.on("POST", RAPI + "user/session/via_sms", r -> {
			Accounts.User user = accounts.byMobile(r.param("mobile_number", ""));
			if (user == null) return error(13);
			if (r.param("verify_code") != null) return takeCode(user.mobile, r) ? signedIn(user, true) : error(5);
			return OldAccountApi.passwordMatches(user, r.param("password", "")) ? signedIn(user, true) : error(3);
		});
		// The account of a third-party sign-in, made at its first sign-in.
		server.on("POST", RAPI + "user/session/via_third_party", r -> {
			String party = r.param("third_party", ""), id = r.param("third_party_id", "");
			if (party.isEmpty() || id.isEmpty()) return error(4);
			Accounts.User user = null;
			for (Accounts.User u : accounts.all())
				if (party.equals(u.extra.get("third_party")) && id.equals(u.extra.get("third_party_id"))) user = u;
			if (user == null) {
				user = accounts.create(null, null, r.param("nick_name", ""), null);
				user.avatar = r.param("avatar_url", "");
				user.extra.put("third_party", party);
				user.extra.put("third_party_id", id);
			}
			return signedIn(user, false);
		});
		for (final String field : new String[] {"email", "nick_name", "mobile_number"}) {
			server.on("GET", RAPI + "user/unique/check/" + field, r -> {
				String v = r.param("v", "");
				Accounts.User user = field.equals("email") ? accounts.byEmail(v)
						: field.equals("nick_name") ? accounts.byNick(v) : accounts.byMobile(v);
				return data(user == null);
			});
		}
		server.on("POST", RAPI + "user/register/via_email", r -> {
			String email = r.param("email", ""), nick = r.param("nick_name", "");
			if (email.isEmpty() || nick.isEmpty() || r.param("password", "").isEmpty()) return error(4);
			if (accounts.byEmail(email) != null || accounts.byNick(nick) != null) return error(21);
			return signedIn(accounts.create(email, null, nick, r.param("password")), false);
		});
		// By a code sent to the mobile number; via_sms_password also takes a nick name and a password.
		for (final boolean full : new boolean[] {true, false}) {
			server.on("POST", RAPI + "user/register/" + (full ? "via_sms_password" : "via_sms"), r -> {
				String mobile = r.param("mobile_number", ""), nick = r.param("nick_name", "");
				if (mobile.isEmpty() || full && (nick.isEmpty() || r.param("password", "").isEmpty())) return error(4);
				if (accounts.byMobile(mobile) != null || !nick.isEmpty() && accounts.byNick(nick) != null) return error(21);
				if (!takeCode(mobile, r)) return error(5);
				return signedIn(accounts.create(null, mobile, nick, r.param("password")), false);
			});
		}
		// Signs out: the session ends.
		server.on("DELETE", RAPI + "user/session", r -> accounts.endSession(r) == null ? error(3) : data(true));
		server.on("POST", RAPI + "sms/verify_code", r -> {
			int type = r.intParam("verify_type", -1);
			String mobile = r.param("mobile_number", "");
			if (type == 1) {
				Accounts.User user = accounts.bySession(r);
				if (user == null) return error(3);
				mobile = user.mobile;
			} else if (type == 2 ? accounts.byMobile(mobile) != null : accounts.byMobile(mobile) == null) {
				return error(type == 2 ? 21 : 13);
			}
			return issueCode(mobile);
		});
		server.on("POST", RAPI + "email/verify_code", r -> {
			int type = r.intParam("verify_type", -1);
			String email = r.param("email", "").toLowerCase();
			if (type == 1) {
				Accounts.User user = accounts.bySession(r);
				if (user == null) return error(3);
				email = user.email;
			} else if (accounts.byEmail(email) == null) {
				return error(13);
			}
			return issueCode(email);
		});
		server.on("PUT", RAPI + "user/password/reset/via_email", r -> reset(accounts.byEmail(r.param("email", "")), r));
		server.on("PUT", RAPI + "user/password/reset/via_sms", r -> reset(accounts.byMobile(r.param("mobile_number", "")), r));
		// Step one of binding an email to the account of a third-party sign-in: a code to the email.
		server.on("POST", RAPI + "user/bind/email/via_third_party", r -> {
			Accounts.User user = accounts.bySession(r);
			if (user == null || user.extra.get("third_party") == null) return error(3);
			String email = r.param("email", "").toLowerCase();
			if (!user.email.isEmpty() || accounts.byEmail(email) != null) return error(18);
			return issueCode(email);
		});
		// Binds an email with the code sent to it, or to the account's mobile number; a password
		// given with it becomes the account's.
		server.on("POST", RAPI + "user/bind/email", r -> {
			Accounts.User user = accounts.bySession(r);
			if (user == null) return error(3);
			String email = r.param("email", "").toLowerCase();
			if (email.isEmpty()) return error(4);
			if (accounts.byEmail(email) != null) return error(21);
			if (!takeCode(email, r) && !takeCode(user.mobile, r)) return error(5);
			user.email = email;
			if (!r.param("password", "").isEmpty()) user.password = r.param("password");
			return data(true);
		});
		// A new mobile number, with the code sent to the account's email.
		server.on("PUT", RAPI + "user/profile/mobile_number", r -> {
			Accounts.User user = accounts.bySession(r);
			if (user == null) return error(3);
			String mobile = r.param("mobile_number", "");
			if (mobile.isEmpty()) return error(4);
			if (accounts.byMobile(mobile) != null) return error(21);
			if (!takeCode(user.email, r)) return error(5);
			user.mobile = mobile;
			return data(true);
		});
		// The older API's token refresh (Utils.TokenManager): a new token for a valid one.
		server.on("POST", "api.notes-app.example/account/refreshtoken", r -> {
			Accounts.User user = accounts.byToken(r);
			if (user == null) return Reply.json(new JSONObject().put("code", 401).put("info", "invalid token"));
			return Reply.json(new JSONObject().put("tokenid", accounts.newToken(user)).put("uid", String.valueOf(user.id))
					.put("expire", System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
		});
	}

	private Reply reset(Accounts.User user, Request r) throws Exception {
		if (user == null) return error(13);
		String address = r.param("email") != null ? user.email : user.mobile;
		if (!takeCode(address, r)) return error(5);
		if (r.param("password", "").isEmpty()) return error(4);
		user.password = r.param("password");
		return data(true);
	}

	private Reply issueCode(String to) throws Exception {
		if (to == null || to.isEmpty()) return error(13);
		store.codes.put(to, String.format("%06d", random.nextInt(1000000)));
		return data(JSONObject.NULL);
	}

	/** Whether the request's code is the one sent to the address; a code serves once. */
	private boolean takeCode(String to, Request r) {
		String code = store.codes.get(to);
		return code != null && !to.isEmpty() && code.equals(r.param("verify_code")) && store.codes.remove(to, code);
	}

	/** Opens a session for the user: its "_dblog_sess" cookie, and the profile (under "user_info" for a sign-in). */
	private Reply signedIn(Accounts.User user, boolean asUserInfo) throws Exception {
		JSONObject info = new JSONObject().put("_id", user.id).put("nick_name", user.nick).put("email", user.email)
				.put("mobile_number", user.mobile).put("sex", user.sex.matches("\\d+") ? Integer.parseInt(user.sex) : 0)
				.put("have_invited_friends", Boolean.TRUE.equals(user.extra.get("have_invited_friends"))).put("coins", MindApi.balance(store, user));
		return data(asUserInfo ? new JSONObject().put("user_info", info) : info)
				.header("Set-Cookie", "_dblog_sess=" + store.accounts.newSession(user) + "; Path=/; HttpOnly");
	}


}
