/*
 * Part of the stand-in server (StubServer): the accounts, kept in memory, that both API
 * generations share, with their sessions (the newer API's "_dblog_sess" cookie) and tokens (the
 * older API's "pelredor-auth-token").
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Accounts {

	public static final class User {
		public final int id;
		public String email = "", mobile = "", nick = "", password = "", avatar = "", sex = "", signature = "";
		/** Anything else an area keeps of a user. */
		public final Map<String, Object> extra = new ConcurrentHashMap<>();

		User(int id) {
			this.id = id;
		}
	}

	private final AtomicInteger ids = new AtomicInteger(1000);
	private final Map<Integer, User> users = new ConcurrentHashMap<>();
	private final Map<String, User> sessions = new ConcurrentHashMap<>();
	private final Map<String, User> tokens = new ConcurrentHashMap<>();

	public synchronized User create(String email, String mobile, String nick, String password) {
		User user = new User(ids.incrementAndGet());
		user.email = email == null ? "" : email.toLowerCase();
		user.mobile = mobile == null ? "" : mobile;
		user.nick = nick == null ? "" : nick;
		user.password = password == null ? "" : password;
		users.put(user.id, user);
		return user;
	}

	public User byId(int id) {
		return users.get(id);
	}

	public List<User> all() {
		return new ArrayList<>(users.values());
	}

	public User byEmail(String email) {
		for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	public User byMobile(String mobile) {
		for (User u : users.values()) if (!u.mobile.isEmpty() && u.mobile.equals(mobile)) return u;
		return null;
	}

	public User byNick(String nick) {
		for (User u : users.values()) if (!u.nick.isEmpty() && u.nick.equals(nick)) return u;
		return null;
	}

	/** A user by email, mobile number or nick name. */
	public User byAccount(String account) {
		User u = byEmail(account);
		if (u == null) u = byMobile(account);
		return u == null ? byNick(account) : u;
	}

	/** Opens a session of the newer API; the value of its "_dblog_sess" cookie. */
	public String newSession(User user) {
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, user);
		return session;
	}

	/** The user of the request's "_dblog_sess" cookie, or null. */
	public User bySession(Request request) {
		String session = request.cookie("_dblog_sess");
		return session == null ? null : sessions.get(session);
	}

	/** Ends the request's session of the newer API (signing out); its user, or null. */
	public User endSession(Request request) {
		String session = request.cookie("_dblog_sess");
		return session == null ? null : sessions.remove(session);
	}

	/** Gives a token of the older API. */
	public String newToken(User user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user);
		return token;
	}

	/** The user of a token of the older API (its header, or a "token" parameter), or null. */
	public User byToken(Request request) {
		String token = request.header("pelredor-auth-token");
		if (token == null || token.isEmpty()) token = request.param("token");
		return token == null ? null : tokens.get(token);
	}
}
