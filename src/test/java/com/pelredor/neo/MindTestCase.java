package com.pelredor.neo;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelredor.neo.Models.Users;
import com.pelredor.neo.Utils.AccountManager;
import com.pelredor.neo.Views.MindMapView.Layout;
import com.pelredor.neo.Views.MindMapView.MindMapView;
import com.pelredor.neo.Views.MindMapView.Node;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests of the discovery, brains, coins, chat and profile screens: users signed in
 * as the app keeps them after sign-in, and what others did made on the stand-in server.
 */
abstract class MindTestCase extends AppTestCase {

	private static int count;

	/** A new user: {"id", "session", "token", "nick"}. */
	static JSONObject user(String name) throws Exception {
		String nick = name + (++count) + "x" + System.nanoTime() % 100000;
		return new JSONObject(post("http://stub.example/users", "nick=" + nick + "&password=secret1")).put("nick", nick);
	}

	/** Signs the user in as sign-in leaves it: the session cookie and the profile in the preferences. */
	static void signIn(JSONObject user) throws Exception {
		app().setStr(R.string.key_user_cookie, "_dblog_sess=" + user.getString("session"));
		Users.UserBean bean = new Users.UserBean();
		bean._id = user.getInt("id");
		bean.nick_name = user.getString("nick");
		AccountManager.setUserProfile(bean, app());
	}

	/** A request of the newer API made by the user, with a JSON body or none: the reply's "data". */
	static String rapi(JSONObject user, String method, String url, Object body) throws Exception {
		Object data = api(user.getString("session"), method, url, body == null ? null : body.toString());
		return data == null ? "" : data.toString();
	}

	/** The user follows the others. */
	static void follow(JSONObject user, JSONObject... others) throws Exception {
		JSONArray ids = new JSONArray();
		for (JSONObject o : others) ids.put(o.getInt("id"));
		rapi(user, "POST", "http://rapi.example/relations/follows", ids);
	}

	/** A dblog with tags that the user wrote at a time (seconds), made directly on the server. */
	static void dblog(JSONObject user, long seconds, String... tags) throws Exception {
		post("http://stub.example/dblogs", new JSONObject().put("user_id", user.getInt("id"))
				.put("created_at", seconds).put("tags", new JSONArray(tags)).toString());
	}

	/** The fragment of a screen whose arguments hold the value. */
	static Fragment fragment(AppCompatActivity activity, String key, Object value) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f.getArguments() != null && value.equals(f.getArguments().get(key))) return f;
		}
		return null;
	}

	/** A list's rows as its adapter binds them: the row views, in order. */
	static List<RecyclerView.ViewHolder> rows(RecyclerView list) {
		RecyclerView.Adapter adapter = list.getAdapter();
		List<RecyclerView.ViewHolder> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			rows.add(row);
		}
		return rows;
	}

	/** The text of one view in each of a list's rows. */
	static List<String> texts(RecyclerView list, int id) {
		List<String> texts = new ArrayList<>();
		for (RecyclerView.ViewHolder row : rows(list)) texts.add(((TextView) row.itemView.findViewById(id)).getText().toString());
		return texts;
	}

	/** The tags around the centre of a mind map, as it holds them. */
	static List<String> tagsAround(MindMapView map) {
		List<String> names = new ArrayList<>();
		for (Node n : ReflectionHelpers.<Layout>getField(map, "layout").nodes) if (n.level == 1) names.add(n.tag_info.name);
		return names;
	}
}
