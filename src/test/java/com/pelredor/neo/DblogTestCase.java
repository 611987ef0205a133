package com.pelredor.neo;

import com.pelredor.neo.DataBase.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import java.lang.reflect.Field;

/** The dblog tests' frame: fresh app singletons, a signed-in user, and the API as another client would call it. */
public abstract class DblogTestCase extends AppTestCase {

	/** The session of the signed-in user. */
	protected String session;

	/** The app's singletons keep the context of the test that made them: each test starts without. */
	@Before
	public void freshSingletons() throws Exception {
		// WebUtils, DBManager and OfflineDblogManager are forgotten by AppTestCase.
		String[][] fields = {{"com.pelredor.neo.Utils.WebPageCrawller", "crawller"},
				{"com.pelredor.neo.Utils.WebPageCrawller$Grabber", "grabber"}, {"com.anthonycr.grant.PermissionsManager", "instance"}};
		for (String[] f : fields) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The tables are made on a thread of their own (DBManager.DatabaseHelper.onCreate).
		final DBManager db = DBManager.getInstance(app());
		waitFor(() -> db.isTableExist(db, "offline") && db.isTableExist(db, "selectors"));
	}

	/** Makes a user and, as sign-in does, keeps its cookie and id. */
	protected void signIn(String nick) throws Exception {
		JSONObject user = new JSONObject(post("http://stub.example/users", "nick=" + nick + "&email=" + nick + "@mail.example&password=secret1"));
		session = user.getString("session");
		app().setStr(R.string.key_user_cookie, "_dblog_sess=" + session);
		app().setInt(R.string.key_user_id, user.getInt("id"));
	}

	/** Another user, who uses the API from elsewhere: {"id", "session"}. */
	protected static JSONObject otherUser(String nick) throws Exception {
		return new JSONObject(post("http://stub.example/users", "nick=" + nick));
	}

	/** Publishes a dblog as another client would: its id. */
	protected static int publish(String session, String tags, boolean hidden) throws Exception {
		int id = (Integer) api(session, "POST", "dblogs/pre_id", "");
		api(session, "POST", "dblogs", new JSONObject().put("_id", id).put("hidden", hidden)
				.put("tags", new JSONArray(tags.split(","))).toString());
		return id;
	}
}
