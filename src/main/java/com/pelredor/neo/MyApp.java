/*
 * One Volley queue, created in onCreate, carries both the image loads and the string requests to
 * the older API, so no request can be sent before onCreate has run. The signed-in user's data sits
 * in the preferences: setUserInfo writes it, and getAvatar and the token header read it back.
 * getData, getDataWithTag and postData all end in send, which parses each reply as JSON and turns
 * a server "code", a parse failure and a transport failure alike into a tip plus listener.error().
 */
package com.pelredor.neo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.pelredor.neo.dataobj.Constant;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Application object that the manifest names; it is also App and AppContext. It adds what the
 * older screens use: the signed-in user's data, JSON requests to the older API through Volley,
 * the image queue and caches, and the network state.
 */
public class MyApp extends App {

	/**
	 * The return values of haveNetWork.
	 */
	public static final int NET_NO_NETWORK = -1;
	public static final int NET_MOBILE = 0;
	public static final int NET_WIFI = 1;

	/** Gets the JSON reply of a request; a reply with a "code" is an error whose "info" is shown. */
	public interface ReqListenner {
		void finish(JSONObject json);

		void error();
	}

	public RequestQueue imgQueue;
	public ImageLoader.ImageCache imageCache;

	@Override
	public void onCreate() {
		super.onCreate();
		imgQueue = Volley.newRequestQueue(this);
		// LruCache counts entries here, as sizeOf is not overridden, so it keeps at most 64
		// bitmaps whatever their size.
		final LruCache<String, Bitmap> bitmaps = new LruCache<>(64);
		imageCache = new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return bitmaps.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				bitmaps.put(url, bitmap);
			}
		};
	}

	public ImageLoader.ImageCache getImageCache() {
		return imageCache;
	}

	public Cache getDiskCache() {
		return imgQueue.getCache();
	}

	public int haveNetWork() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one that is not available, gives NET_NO_NETWORK; any type other
		// than wifi, such as ethernet, counts as NET_MOBILE.
		if (info == null || !info.isAvailable()) return NET_NO_NETWORK;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
	}

	public long getLong(int key) {
		// The raw map is read so that a value stored as an int also comes back as a long; a
		// missing or non-numeric value gives 0.
		Object value = getPreferences().getAll().get(getString(key));
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public void setLong(int key, long value) {
		getPreferences().edit().putLong(getString(key), value).commit();
	}

	public void setDouble(int key, double value) {
		// Stored as its string form, so 1.5 becomes "1.5".
		setStr(key, String.valueOf(value));
	}

	/** The signed-in user's avatar at a size ("ori", "640", "256" or "64"). */
	public String getAvatar(String size) {
		// Only the first size segment followed by "/" is replaced: with size "64", ".../256/x"
		// becomes ".../64/x", and an avatar with no such segment comes back unchanged.
		return getStr(R.string.key_user_avatar).replaceFirst("(ori|640|256|64)/", size + "/");
	}

	/** Keeps what the sign-in reply tells of the user and of the API hosts; its email joins the past users. */
	public void setUserInfo(JSONObject json) {
		// fields and keys are parallel arrays; the field at index i is saved under the key at
		// index i, and absent fields keep their old values.
		String[] fields = {"tokenid", "uid", "nick", "avatar", "sex", "email", "phone", "api_tag", "api_img", "api_cloud",
				"fans", "alltags"};
		int[] keys = {R.string.key_user_token, R.string.key_user_uid, R.string.key_user_nick, R.string.key_user_avatar,
				R.string.key_user_sex, R.string.key_user_email, R.string.key_user_phone, R.string.key_api_tag,
				R.string.key_api_img, R.string.key_api_cloud, R.string.key_user_fans, R.string.key_user_totalTag};
		for (int i = 0; i < fields.length; i++) {
			if (json.has(fields[i])) setStr(keys[i], json.optString(fields[i]));
		}
		if (json.has("expire")) setLong(R.string.key_user_expire, json.optLong("expire"));
		if (json.has("follows")) setInt(R.string.key_user_follows, json.optInt("follows"));
		if (json.has("favcont")) setInt(R.string.key_user_favcont, json.optInt("favcont"));
		// The total is stored only when "favtag" is present; a missing "favconts" counts as 0, so
		// favtag 3 and favconts 4 store "7".
		if (json.has("favtag")) setStr(R.string.key_user_total_favs, "" + (json.optInt("favtag") + json.optInt("favconts")));
		ArrayList<String> users = getStrArr(R.string.key_user_array);
		// Each email is added once, so the list keeps the order in which users first signed in.
		if (json.has("email") && !users.contains(json.optString("email"))) {
			users.add(json.optString("email"));
			setStrArr(R.string.key_user_array, users);
		}
	}

	public void getData(String url, ReqListenner listener) {
		getDataWithTag(null, url, listener);
	}

	public void getDataWithTag(String tag, String url, ReqListenner listener) {
		send(Request.Method.GET, tag, url, null, listener);
	}

	public void postData(String url, HashMap<String, String> params, ReqListenner listener) {
		send(Request.Method.POST, null, url, params, listener);
	}

	private void send(int method, String tag, String url, final HashMap<String, String> params, final ReqListenner listener) {
		StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String reply) {
				try {
					JSONObject json = new JSONObject(reply);
					if (json.has("code")) {
						Tip(json.optString("info"));
						// A reply with "code" is an error even when it also holds data; finish is
						// not called.
						listener.error();
					} else {
						listener.finish(json);
					}
				} catch (JSONException e) {
					Tip(R.string.err_server);
					listener.error();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Tip(R.string.err_server);
				listener.error();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Null for GET requests, which send no form body.
				return params;
			}

			/** The older API knows the signed-in user by the token header. */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				headers.put(Constant.TOKEN, getStr(R.string.key_user_token));
				return headers;
			}
		};
		// Caching is off so that every call reaches the server.
		request.setShouldCache(false);
		if (tag != null) request.setTag(tag);
		// API requests share the image queue.
		imgQueue.add(request);
	}
}
