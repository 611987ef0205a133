/*
 * A singleton helper bound to one Context, given by initUtils, that keeps the signed-in user's
 * state in AppContext string and boolean preferences. autoLogin posts the stored credentials. On
 * success, setUserData adds the returned token as a header on the client and copies each response
 * field it finds into preferences. The overload with ac and pw first records the account list and
 * the credentials. The counter methods change stored numbers, which are kept as strings, and raise
 * "has new" flags for other screens. convertTime and convertTime2Full turn server timestamps into
 * local text, and the static helpers wrap text, convert dp and px, or hand work to Util and Img.
 */
package com.pelredor.neo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelredor.neo.Utils.MLog;

public class Utils {
	public static final String TAG = "Utils";
	/**
	 * Shared instance, created on the first getInstance call; instance methods need initUtils to
	 * have run on it, because ctx stays null until then.
	 */
	private static Utils utils;
	/**
	 * One static Toast is reused, so a new message replaces the text of the one showing rather
	 * than queueing another; it keeps the context it was first made with.
	 */
	private static Toast mToast;
	private int offsetY;

	private Context ctx;

	public Utils() {

	}

	/**
	 * Instance methods use ctx in two ways: most call getApplicationContext, but
	 * updateTotalTagsSum, updateFavNum, updateFollowNum, resetTutorialSwitch and isSuperUser cast
	 * ctx itself, so ctx must be the AppContext for those.
	 */
	public void initUtils(Context ctx) {
		this.ctx = ctx;
	}

	public static Utils getInstance() {
		if (utils == null) {
			utils = new Utils();
		}
		return utils;
	}

	/**
	 * id must be a String, shown as is, or an Integer resource id; any other type throws
	 * ClassCastException.
	 */
	public void makeToast(Object id) {
		String str;
		if (id instanceof String)
			str = (String) id;
		else
			str = ctx.getString((Integer) id);
		if (mToast == null) {
			mToast = Toast.makeText(ctx, str, 200);
		}
		// Gravity is applied on every call, so a later setToastPosY value takes effect on the
		// reused toast.
		mToast.setGravity(Gravity.CENTER, 0, offsetY);
		mToast.setText(str);
		mToast.show();
	}

	public Context getCtx() {
		return this.ctx;
	}

	/**
	 * convert a server time string (yyyy-MM-ddTHH:mm:ss.xxx, GMT) to a
	 * relative description
	 * 
	 * @param timeStr
	 * @return hours + minutes + before, minutes + before, "just now", or the
	 *         medium date when older than a day
	 */
	public String convertTime(String timeStr) {
		String sentTime = "";
		AppContext app = (AppContext) ctx.getApplicationContext();
		// "0" is a sentinel for a message sent just now and skips parsing.
		if (timeStr.equals("0"))
			sentTime = app.getString(R.string.info_sent_just_now);
		else {
			String hour = app.getString(R.string.attach_hour);
			String minute = app.getString(R.string.attach_minute);
			String before = app.getString(R.string.attach_before);
			// For "2013-05-02T08:30:15.000", temp is [2013, 05, 02] and time is [08, 30, 15];
			// seconds are dropped here. A string without "T" or "." makes substring throw. The
			// month is reduced by 1 because Calendar months start at 0.
			String temp[] = timeStr.substring(0, timeStr.indexOf("T")).split(
					"-");
			String timeData = timeStr.substring(timeStr.indexOf("T") + 1,
					timeStr.indexOf("."));
			String[] time = timeData.split(":");
			GregorianCalendar serverCal = new GregorianCalendar(
					Str2Int(temp[0]), Str2Int(temp[1]) - 1, Str2Int(temp[2]),
					Str2Int(time[0]), Str2Int(time[1]));
			// The zone is set before the time is first computed, so the hour and minute fields are
			// read as GMT when getTime runs.
			serverCal.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			GregorianCalendar cal = new GregorianCalendar(
					TimeZone.getDefault());
			// cal holds the same instant in the local zone; only the date string built from it
			// depends on that zone.
			cal.setTime(serverCal.getTime());
			long distanceInMillis = System.currentTimeMillis()
					- cal.getTimeInMillis();
			// Integer division already truncates. For 2h35m ago (9,300,000 ms), hours is 2 and min
			// is 9300 % 3600 / 60 = 35. A time 30 minutes in the future gives hours 0 and min -30,
			// which ends in "just now".
			int hours = (int) Math.floor(distanceInMillis / (1000 * 60 * 60));
			int min = (int) Math.floor((distanceInMillis / 1000 % 3600L / 60L));
			boolean isToday = distanceInMillis < 1000 * 60 * 60 * 24;
			
			if (!isToday) {
				sentTime = DateUtils.getDate2MediumString(cal.getTime());
			} else {
				// The parts are joined with no spaces, for example 2 + hour + 35 + minute +
				// before.
				if (hours != 0)
					sentTime = hours + hour + min + minute + before;
				else {
					if( min<= 0)
						sentTime = app.getString(R.string.info_sent_just_now);
					else
						sentTime = min + minute + before;
				}
			}
		}
		return sentTime;
	}

	/**
	 * Unparseable text becomes 0 after the stack trace is printed. A month of 0 then becomes -1,
	 * which the lenient calendar rolls to December of the year before.
	 */
	private int Str2Int(String str) {
		int i = 0;
		try {
			i = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Parses the timestamp like convertTime but keeps seconds, and always returns the long local
	 * date instead of a relative phrase, except for the "0" sentinel.
	 */
	public String convertTime2Full(String timeStr) {
		AppContext app = (AppContext) ctx.getApplicationContext();
		if (timeStr.equals("0"))
			return app.getString(R.string.info_sent_just_now);
		String temp[] = timeStr.substring(0, timeStr.indexOf("T")).split("-");
		String timeData = timeStr.substring(timeStr.indexOf("T") + 1,
				timeStr.indexOf("."));
		String[] time = timeData.split(":");
		GregorianCalendar cal = new GregorianCalendar(Str2Int(temp[0]),
				Str2Int(temp[1]) - 1, Str2Int(temp[2]), Str2Int(time[0]),
				Str2Int(time[1]), Str2Int(time[2]));
		cal.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		GregorianCalendar userCal = new GregorianCalendar(TimeZone.getDefault());
		userCal.setTime(cal.getTime());
		return DateUtils.getDate2LongString(userCal.getTime());
	}

	/**
	 * keep track of account list under same device
	 * 
	 * @param ac
	 */
	public void updateAcList(String ac) {
		// The list is one comma-separated string, and the account is appended only when absent.
		AppContext app = (AppContext) ctx.getApplicationContext();
		String existAcList = app.getSpString(R.string.key_account_list);
		if (existAcList.equals("")) {
			app.setSpString(R.string.key_account_list, ac);
		} else {
			if (existAcList.contains(",")) {
				// Wrapping both sides in commas matches whole entries only, so "ab" is not found
				// inside "cab,xyz".
				if (!("," + existAcList + ",").contains("," + ac + ",")) {
					app.setSpString(R.string.key_account_list, existAcList
							+ "," + ac);
				}
			} else {
				// With a single stored entry, plain equality is enough.
				if (!existAcList.equals(ac)) {
					app.setSpString(R.string.key_account_list, existAcList
							+ "," + ac);
				}
			}
		}

	}

	/**
	 * loginCallBack runs after the response has been stored; loginFailCallBack runs when the
	 * request fails.
	 */
	public interface AfterLogin {
		public void loginCallBack(JSONObject json);

		public void loginFailCallBack();
	}

	public void autoLogin(final AfterLogin callBack) {
		MLog.v(TAG, "autologin");
		AppContext app = (AppContext) ctx.getApplicationContext();
		String user_account = app.getSpString(R.string.key_current_ac);
		RequestParams params = new RequestParams();
		// With no stored account, only a toast is shown, and neither callback is called.
		if (!user_account.equals("")) {
			String user_passwd = app.getSpString(R.string.key_current_pw);
			// An "@" in the stored account decides whether it is sent as email or as account.
			if (user_account.contains("@"))
				params.put("email", user_account);
			else
				params.put("account", user_account);
			params.put("pswd", user_passwd);

			Web.executePost("https://api.service.example/account/login", params, new Web.CallBack() {

				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					// Storing the data first lets the callback read the new preferences and use
					// the client with its token header.
					setUserData(json, client);
					callBack.loginCallBack(json);
				}

				@Override
				public void onFail(String failMsg) {
					MLog.i(TAG, "connection fails!");
					callBack.loginFailCallBack();
				}

			});
		} else
			makeToast(R.string.feedback_not_login_yet);
	}

	/**
	 * Blanks the listed preference keys, including the stored credentials, drops the listed tables
	 * and then calls recreateDB. The two cloud flags are raised so those screens reload.
	 */
	public void clearUserData() {
		AppContext app = (AppContext) ctx.getApplicationContext();
		int replaceKeys[] = { R.string.key_user_avatar,
				R.string.key_user_account, R.string.key_current_ac,
				R.string.key_user_email, R.string.key_current_pw,
				R.string.key_user_local_pass, R.string.key_user_all_my_follow,
				R.string.key_user_my_frequent_at, };
		for (int i = 0; i < replaceKeys.length; i++) {
			app.setSpString(replaceKeys[i], "");
		}
		DBManager db = DBManager.getInstance();
		String[] dbNames = new String[] { "my_fans", "my_follows",
				"my_taglist", "my_fav_cont", "my_fav_tags", };
		for (int i = 0; i < dbNames.length; i++) {
			db.getmDB().execSQL("DROP TABLE IF EXISTS " + dbNames[i]);
		}
		db.recreateDB();
		app.setSpBoolean(R.string.key_has_new_cloud_my, true);
		app.setSpBoolean(R.string.key_has_new_cloud_follow, true);
	}

	private void setUserData(JSONObject json, AsyncHttpClient client) {
		try {
			// Adds the token to the client's headers for later requests. A missing tokenid is only
			// logged, and the remaining fields are still stored.
			client.addHeader("pelredor-auth-token", json.getString("tokenid"));
			MLog.v(TAG, "tokenid=" + json.getString("tokenid"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		setUserData(json);
	}

	public void setUserData(JSONObject json) {
		MLog.i(TAG, "setuser data---" + json.toString());
		AppContext app = (AppContext) ctx.getApplicationContext();
		try {
			putString(app, R.string.key_user_uid, json, "uid");
			putString(app, R.string.key_user_sex, json, "sex");
			// Location is kept only when geo has exactly two entries, neither empty nor "-1", and
			// is stored as "first,second".
			JSONArray jarr = json.optJSONArray("geo");
			if (jarr != null && jarr.length() == 2
					&& !jarr.getString(0).equals("-1")
					&& !jarr.getString(1).equals("-1")
					&& !jarr.getString(0).equals("")
					&& !jarr.getString(1).equals(""))
				app.setSpString(R.string.key_user_latlng, jarr.getString(0)
						+ "," + jarr.getString(1));

			putString(app, R.string.key_user_nick, json, "nickname");
			putString(app, R.string.key_user_fans, json, "fans");
			putString(app, R.string.key_user_follows, json, "focus");
			putString(app, R.string.key_user_token, json, "tokenid");
			putString(app, R.string.key_user_totalTag, json, "alltags");
			// The favourite total is stored only when both counts are present. A JSONException
			// here or in the geo check skips every field after it.
			if (json.has("favtag") && json.has("favconts")) {
				int favnum = Integer.valueOf(json.getInt("favtag"))
						+ Integer.valueOf(json.getInt("favconts"));
				app.setSpString(R.string.key_user_total_favs, "" + favnum);
			}
			putString(app, R.string.key_user_email, json, "email");
			putString(app, R.string.key_user_phone, json, "phone");
			putString(app, R.string.key_user_avatar, json, "avatar");
			JSONObject jsonapi = json.optJSONObject("api");
			putFirst(app, R.string.key_web_base, jsonapi, "api");
			putFirst(app, R.string.key_web_img, jsonapi, "image");
			putFirst(app, R.string.key_web_cloud, jsonapi, "cloud");

			if (jsonapi != null)
				putString(app, R.string.key_ver, jsonapi, "ver");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void putString(AppContext app, int key, JSONObject json, String name) {
		// optString falls back to null, so an absent key leaves the stored value unchanged instead
		// of blanking it.
		String value = json.optString(name, null);
		if (value != null)
			app.setSpString(key, value);
	}

	private void putFirst(AppContext app, int key, JSONObject json, String name) {
		// Tolerates a missing "api" object and skips empty arrays; only the first element is kept.
		JSONArray arr = json == null ? null : json.optJSONArray(name);
		if (arr != null && arr.length() > 0)
			app.setSpString(key, arr.optString(0));
	}

	/**
	 * set user data after successfully logged in [1.update user data; 2. update
	 * account list; 3. update tokenid for future use]
	 * 
	 * @param json
	 * @param ac
	 */
	public void setUserData(JSONObject json, AsyncHttpClient client,
			String ac, String pw) {
		MLog.i("pelredor", json.toString());
		AppContext app = (AppContext) ctx.getApplicationContext();
		Utils utils = Utils.getInstance();
		// The account list and credentials are saved before the response fields, so autoLogin can
		// reuse them later.
		utils.updateAcList(ac);
		app.setSpString(R.string.key_current_ac, ac);
		app.setSpString(R.string.key_current_pw, pw);
		setUserData(json, client);
	}

	public void setToastPosY(int toastPosY) {
		this.offsetY = toastPosY;
	}

	public void updateTotalTagsSum(int num) {
		AppContext app = (AppContext) this.ctx;
		// notice his,sent or cloud tab to update
		app.setSpBoolean(R.string.key_has_new_sent, true);
		app.setSpBoolean(R.string.key_has_new_cloud_my, true);
		// self info
		int count = Integer.parseInt(app
				.getSpString(R.string.key_user_totalTag));
		count = count + num;
		app.setSpString(R.string.key_user_totalTag, "" + count);
	}

	public void updateFavNum(boolean isAdd) {
		AppContext app = (AppContext) this.ctx;
		// notice his fav tab needs to update
		app.setSpBoolean(R.string.key_has_new_fav, true);
		// Adds or subtracts one from the stored total set by setUserData; the same parse rule
		// applies.
		int favNum = Integer.parseInt(app
				.getSpString(R.string.key_user_total_favs));
		if (isAdd)
			favNum = favNum + 1;
		else
			favNum = favNum - 1;
		app.setSpString(R.string.key_user_total_favs, "" + favNum);
	}

	public void updateFollowNum(boolean isTryToFollow) {
		AppContext app = (AppContext) this.ctx;
		app.setSpBoolean(R.string.key_has_new_follow, true);
		// Uses the "focus" count stored by setUserData, and also flags the cloud follow screen.
		int followNum = Integer.parseInt(app
				.getSpString(R.string.key_user_follows));
		// now follow
		if (isTryToFollow)
			followNum = followNum + 1;
		else
			followNum = followNum - 1;
		app.setSpString(R.string.key_user_follows, "" + followNum);
		app.setSpBoolean(R.string.key_has_new_cloud_follow, true);
	}

	public void openBrowser(String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is needed when ctx is not an Activity, such as the application context.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel: 11dp at
		// density 1.5 gives 16.5 + 0.5 = 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public void resetTutorialSwitch() {
		AppContext app = (AppContext) this.ctx;
		// Sets each help-read flag back to false.
		app.setSpBoolean(R.string.key_read_help_tag0, false);
		app.setSpBoolean(R.string.key_read_help_tag1, false);
		app.setSpBoolean(R.string.key_read_help_posttag, false);
		app.setSpBoolean(R.string.key_read_help_mine, false);
		app.setSpBoolean(R.string.key_read_help_ta, false);
		app.setSpBoolean(R.string.key_read_help_match, false);
		app.setSpBoolean(R.string.key_read_help_gates, false);
		app.setSpBoolean(R.string.key_read_help_discover_search, false);
		app.setSpBoolean(R.string.key_read_help_newbie_pelredor, false);
		app.setSpBoolean(R.string.key_read_help_start_page, false);
	}

	public boolean isSuperUser() {
		boolean rtn = false;
		AppContext app = (AppContext) this.ctx;
		String uid = app.getSpString(R.string.key_user_uid);
		// Compares the stored uid against each entry of this fixed list. An empty uid matches none
		// of them, so it returns false.
		String specialUid = "4e76a64ffe01ce60a4000000,4e82bd5bfe01ce7133000000,500cbdacaf301d54a400029a,4edef592e13823271e000029,4e7884dffe01ce6f72000000";
		String[] group = specialUid.split(",");
		for (String s : group) {
			if (s.equals(uid)) {
				rtn = true;
				break;
			}
		}
		return rtn;
	}
	
	public static String wrapString(String rawStr, int eachLineLimit){
		// A limit of 0, or text that already fits, is returned unchanged.
		if(eachLineLimit == 0 || rawStr.length() <= eachLineLimit)
			return rawStr;
		// Ceiling division gives the chunk count: "abcdefg" with limit 3 gives n = 9 / 3 = 3, and
		// the result is "abc\ndef\ng".
		int n = (rawStr.length() + eachLineLimit - 1) / eachLineLimit;
		String temp[] = new String[n];
		for(int i=0; i<n; i++ ){
			int end = eachLineLimit * (i + 1);
			// Only the last chunk can be shorter than the limit.
			if(end  > rawStr.length())
				end = rawStr.length();
			temp[i] = rawStr.substring(i * eachLineLimit, end);
		}
		rawStr = "";
		for(int i=0; i<n; i++){
			if(i != 0)
				rawStr += ("\n" + temp[i]);
			else
				rawStr = temp[i];
		}
		return rawStr;
	}

	/**
	 * Saves the picture as JPEG (quality 85) named fileName + ".jpeg" in the app's folder
	 * (FileUtils.getRootPath); its path, or null when it cannot be written.
	 */
	public static String bitmapToFile(String fileName, Bitmap bm) {
		// Returns null before writing if there is no bitmap or the folder cannot be prepared.
		if (bm == null || !FileUtils.initialDir())
			return null;
		File file = new File(FileUtils.getRootPath(), fileName + ".jpeg");
		try {
			Img.write(bm, file, Bitmap.CompressFormat.JPEG, 85);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The picture of a file scaled down to fit in maxSize[0] x maxSize[1] (Util.compress). */
	public static Bitmap compress(String path, int[] maxSize) {
		return Util.compress(path, maxSize);
	}

	/** The screen's density: 1 at 160 dpi, 2 at 320 dpi. */
	public static float getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	/** The text (UTF-8) of an asset file, null when it cannot be read. */
	public static String getFromAssets(String fileName, Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			// Reads the whole asset into memory before decoding it. The finally block closes the
			// stream on both the success and the failure path.
			return new String(Util.readStream(in), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.closeQuietly(in);
		}
	}

	/** A file path for a picture's uri (Util.getImagePathFromURI). */
	public static String getImagePathFromURI(Activity activity, Uri uri) {
		return Util.getImagePathFromURI(activity, uri);
	}

	/** The screen's width and height in pixels. */
	public static int[] getScreenSize(Activity activity) {
		return Util.getScreenSize(activity);
	}

	/** The app's versionName. */
	public static String getVerName(Context context) {
		return Util.getVerName(context);
	}

	/** The app's versionCode. */
	public static int getVersion(Context context) {
		return Util.getVersion(context);
	}

	/** Draws an svg raw resource into the image view (Util.parseSvg). */
	public static void parseSvg(int rawId, ImageView iv, Context context) {
		Util.parseSvg(rawId, iv, context);
	}
	
}
