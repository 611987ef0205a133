package com.pelredor.neo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.Utils.MLog;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Requests to the older API through one shared AsyncHttpClient, which keeps the sign-in token
 * header (Constant.TOKEN) for every later request. A reply is a JSON object; one with a "code"
 * key is an error whose "info" text is shown as a toast and handed to CallBack.onFail. Callbacks
 * arrive on the main thread.
 */
public class Web {
	public static final String TAG = "Web";

	/**
	 * The type of the active network as set by haveNetWork(): ConnectivityManager.TYPE_MOBILE (0),
	 * TYPE_WIFI (1) and so on, or -1 when there is none.
	 */
	public static int connectionType = -1;

	private static AsyncHttpClient client;

	/** A segment naming an image size, as in ".../64/name.jpg". */
	private static final Pattern IMG_SIZE = Pattern.compile("(^|/)(ori|640|256|64)/");

	public interface CallBack {
		/** The reply, when it is a JSON object without "code"; client is the shared client. */
		public void setData(JSONObject json, AsyncHttpClient client);

		/** The server's "info" text, or the shown text of a network or format failure. */
		public void onFail(String info);
	}

	/** The shared client; it carries the stored token of the signed-in user, if any. */
	public static AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
			AppContext app = getApp();
			if (app != null && !app.getSpString(R.string.key_user_token).equals("")) {
				client.addHeader(Constant.TOKEN, app.getSpString(R.string.key_user_token));
			}
		}
		return client;
	}

	public static String getBaseUrl() {
		return Constant.BASE_URL;
	}

	/** The cloud API that the sign-in reply names, else the API base. */
	public static String getBaseCloudUrl() {
		return getStored(R.string.key_web_cloud);
	}

	public static void executeGet(String url, RequestParams params, CallBack callBack) {
		MLog.v(TAG, "get " + url + " " + params);
		getClient().get(url, params, new ReplyHandler(callBack));
	}

	public static void executePost(String url, RequestParams params, CallBack callBack) {
		MLog.v(TAG, "post " + url + " " + params);
		getClient().post(url, params, new ReplyHandler(callBack));
	}

	/**
	 * Posts an image upload (params holding the file stream) as multipart; the reply's "img" is
	 * the stored image path. kind names the upload ("avatar", "tag") in the log.
	 */
	public static void uploadImg(String url, RequestParams params, String kind, CallBack callBack) {
		MLog.v(TAG, "upload " + kind + " image to " + url);
		getClient().post(url, params, new ReplyHandler(callBack));
	}

	/** Whether a network is connected; sets connectionType. */
	public static boolean haveNetWork() {
		connectionType = -1;
		Context ctx = Utils.getInstance().getCtx();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		connectionType = info.getType();
		return true;
	}

	/**
	 * The full URL of an image at a size: a size segment ("ori/", "640/", "256/", "64/") in url
	 * is replaced by size, else size is put before the file name; a path without a host gets
	 * the image host that the sign-in reply names. For example "64/a.jpg" with "256/" gives
	 * "<image host>256/a.jpg".
	 */
	public static String replaceImgInsertUrl(String url, String size) {
		if (url == null)
			return null;
		Matcher m = IMG_SIZE.matcher(url);
		String s;
		if (m.find()) {
			s = url.substring(0, m.start(2)) + size + url.substring(m.end());
		} else {
			int i = url.lastIndexOf('/') + 1;
			if (url.contains("://") && i <= url.indexOf("://") + 3)
				s = url + "/" + size;
			else
				s = url.substring(0, i) + size + url.substring(i);
		}
		if (!s.contains("://"))
			s = getStored(R.string.key_web_img) + (s.startsWith("/") ? s.substring(1) : s);
		return s;
	}

	private static AppContext getApp() {
		Context ctx = Utils.getInstance().getCtx();
		return ctx == null ? null : (AppContext) ctx.getApplicationContext();
	}

	/** A host stored from the sign-in reply, or the API base before there is one. */
	private static String getStored(int key) {
		AppContext app = getApp();
		String s = app == null ? "" : app.getSpString(key);
		if (s.equals(""))
			return Constant.BASE_URL;
		return s.endsWith("/") ? s : s + "/";
	}

	private static void fail(CallBack callBack, String info) {
		if (Utils.getInstance().getCtx() != null)
			Utils.getInstance().makeToast(info);
		callBack.onFail(info);
	}

	/** Judges a reply on the main thread and hands it to the CallBack. */
	private static class ReplyHandler extends AsyncHttpResponseHandler {
		private final CallBack callBack;

		ReplyHandler(CallBack callBack) {
			super(Looper.getMainLooper());
			this.callBack = callBack;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			JSONObject json;
			try {
				json = new JSONObject(responseBody == null ? "" : new String(responseBody, "UTF-8"));
			} catch (JSONException | UnsupportedEncodingException e) {
				MLog.e(TAG, "not a JSON reply: " + e.getMessage());
				fail(callBack, text(R.string.web_error_invalid_data));
				return;
			}
			if (json.has("code")) {
				MLog.i(TAG, "error reply: " + json);
				fail(callBack, json.optString("info"));
				return;
			}
			callBack.setData(json, getClient());
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			MLog.e(TAG, "request failed: " + statusCode + " " + error);
			// An error status may still carry the API's error object; its "info" is shown then.
			try {
				JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
				if (json.has("info")) {
					fail(callBack, json.optString("info"));
					return;
				}
			} catch (Exception e) {
				// no JSON body: a network failure
			}
			fail(callBack, text(R.string.web_error_timeout));
		}

		private static String text(int id) {
			Context ctx = Utils.getInstance().getCtx();
			return ctx == null ? "" : ctx.getString(id);
		}
	}
}
