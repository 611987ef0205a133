/*
 * The cover users come from the server and are kept as a JSON array under key_cover_users, and
 * drawing always reads that stored copy. onCreate first draws what was stored before, then asks
 * for op_config/cover_users; a reply that looks like an array is stored and a message to the
 * handler draws the row again. The header reads only the stored nick, id and avatar version, which
 * is why the profile broadcast just calls showUser. The receiver registered in onCreate is
 * unregistered in onDestroy. getNewVerInfo is static and uses the Web client rather than WebUtils,
 * so any activity can call it.
 */
package com.pelredor.neo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.pelredor.neo.Fragments.ArticlesListFragment;
import com.pelredor.neo.Fragments.DblogsListFragment;
import com.pelredor.neo.Models.Brain;
import com.pelredor.neo.Services.UploadOfflineDblogsService;
import com.pelredor.neo.Utils.AccountManager;
import com.pelredor.neo.Utils.RoundedTransformation;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.dialog.UpdateDialog;
import com.pelredor.neo.service.ClipboardMonitor;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;

/**
 * The home of the signed-in user: the avatar and nick (the own profile), the cover users by
 * position (each opens that user's profile, a free position SelectBrainActivity), ways to write a
 * dblog, to the messages and to the settings, and the recommended dblogs and articles. It takes
 * the broadcast "com.pelredor.neo.HomeActivity.broadcast": type 0 (a cover user was set) reloads
 * the cover users, type 1 (the profile changed) the header, type 2 (signed out) goes back to the
 * start, signed out.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Sets both the array size and the number of views drawn; a stored position outside 0 to 2 is
	 * dropped.
	 */
	private static final int COVER_POSITIONS = 3;
	/**
	 * Serves both as the request code and as the handler's message code.
	 */
	private static final int REQUEST_COVER_USERS = 8;

	private LinearLayout cont_cover_users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The message is posted only after a new list has been stored, so showCoverUsers
				// reads the fresh copy.
				if (msg.what == REQUEST_COVER_USERS) showCoverUsers();
			}
		};
		cont_cover_users = (LinearLayout) findViewById(R.id.cont_cover_users);
		for (int id : new int[] {R.id.cont_user, R.id.tv_create, R.id.tv_messages, R.id.tv_settings})
			findViewById(id).setOnClickListener(this);
		// The stored copies are drawn first so the header and the row are filled while the request
		// runs.
		showUser();
		showCoverUsers();
		loadCoverUsers();

		showPages(new Fragment[] {page(new DblogsListFragment(), DblogsListFragment.TYPE_RECOMMEND_DBLOGS),
				page(new ArticlesListFragment(), ArticlesListFragment.TYPE_RECOMMEND)},
				getResources().getStringArray(R.array.tabs_dblogs_and_articles), 0);

		registerReceiver(homeReceiver, new IntentFilter("com.pelredor.neo.HomeActivity.broadcast"));
		// Both services are started on every onCreate of this screen.
		startService(new Intent(this, ClipboardMonitor.class));
		startService(new Intent(this, UploadOfflineDblogsService.class));
	}

	BroadcastReceiver homeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type gives -1, which matches no case and is ignored.
			switch (intent.getIntExtra("type", -1)) {
				case 0:
					loadCoverUsers();
					break;
				case 1:
					showUser();
					break;
				case 2:
					// The stored profile is cleared before the start screen opens, so it finds no
					// signed-in user.
					AccountManager.clearUserProfile(app);
					startActivity(new Intent(HomeActivity.this, PrefaceActivity.class));
					finish();
					break;
			}
		}
	};

	private void showUser() {
		((TextView) findViewById(R.id.tv_nick)).setText(app.getStr(R.string.key_user_nick_name));
		ImageView iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		int avatar_ver = app.getInt(R.string.key_user_avatar_ver);
		// The rounding radius is 24 dp, converted to pixels for this screen.
		RoundedTransformation round = new RoundedTransformation(Utils.dip2px(this, 24.0F), 0);
		// Version 0 means no avatar was uploaded, so the default picture is used; otherwise the
		// version goes into the url, and a failed load also falls back to the default.
		if (avatar_ver == 0)
			Picasso.with(this).load(R.drawable.default_avatar_round).transform(round).fit().into(iv_avatar);
		else
			Picasso.with(this).load(WebUtils.get_qiniu_url("" + app.getInt(R.string.key_user_id), WebUtils.QINIU_AVATARS, 64, avatar_ver))
					.error(R.drawable.default_avatar_round).transform(round).fit().into(iv_avatar);
	}

	private void loadCoverUsers() {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = "get";
		params.url = "op_config/cover_users";
		params.request_code = REQUEST_COVER_USERS;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	/** The cover users that the server gave last (key_cover_users), a view for each position. */
	private void showCoverUsers() {
		// Indexed by position, so covers[1] is the user stored with position 1 and null marks a
		// free place.
		Brain.BrainBean[] covers = new Brain.BrainBean[COVER_POSITIONS];
		try {
			// When the stored text is not a JSON array, parsing throws and every position stays
			// free.
			JSONArray jarr = new JSONArray(app.getStr(R.string.key_cover_users));
			for (int i = 0; i < jarr.length(); i++) {
				Brain.BrainBean cover = Brain.json2bean(jarr.getJSONObject(i));
				// When two entries share a position, the later one wins.
				if (cover.position >= 0 && cover.position < COVER_POSITIONS) covers[cover.position] = cover;
			}
		} catch (JSONException e) {
			// none stored yet
		}
		// Clearing first lets each redraw replace the row instead of adding three more views.
		cont_cover_users.removeAllViews();
		for (int position = 0; position < COVER_POSITIONS; position++) {
			// Final because the click listener captures it; each view opens its own intent.
			final Intent intent;
			TextView tv_cover = new TextView(this);
			if (covers[position] == null) {
				tv_cover.setText(R.string.add_cover_user);
				intent = new Intent(this, SelectBrainActivity.class);
				intent.putExtra("position", position);
			} else {
				tv_cover.setText(covers[position].user_info_bean.nick_name);
				intent = new Intent(this, UserActivity.class);
				intent.putExtra("user_id", covers[position].user_info_bean._id);
			}
			tv_cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(intent);
				}
			});
			// Width 0 with weight 1 gives each of the three views an equal share of the row.
			cont_cover_users.addView(tv_cover, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		// Only a reply starting with "[" is stored; anything else keeps the previous copy and
		// posts no redraw.
		if (request_code == REQUEST_COVER_USERS && result != null && result.startsWith("[")) {
			app.setStr(R.string.key_cover_users, result);
			handler.sendEmptyMessage(REQUEST_COVER_USERS);
		}
		return true;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		// Errors are ignored here, so the row keeps showing the stored cover users.
		return true;
	}

	@Override
	public void onClick(View view) {
		if (!isValidClick()) return;
		switch (view.getId()) {
			case R.id.cont_user:
				// No user_id extra is passed, so UserActivity opens the signed-in user's own
				// profile.
				startActivity(new Intent(this, UserActivity.class));
				break;
			case R.id.tv_create:
				startActivity(new Intent(this, CreateDblogActivity.class));
				break;
			case R.id.tv_messages:
				startActivity(new Intent(this, MessagesActivity.class));
				break;
			case R.id.tv_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
		}
	}

	/**
	 * The update check of the settings screens: asks the server (update/checkver, as AutoUpdate
	 * does) for the newest version and, when it is newer than the installed one, shows its name
	 * and notes in the UpdateDialog (download now, remind later, never remind); otherwise tells
	 * that this version is the newest.
	 */
	public static void getNewVerInfo(final Activity activity) {
		RequestParams p = new RequestParams();
		p.put("type", "1");
		Web.executeGet(Web.getBaseUrl() + "update/checkver", p, new Web.CallBack() {

			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				// Once the activity is closing, no dialog or toast is shown.
				if (activity.isFinishing()) return;
				try {
					// "ver" is compared as an int with the installed version number from
					// Utils.getVersion: 12 against 11 shows the dialog, and 11 against 11 shows
					// the toast.
					if (json.getInt("ver") > Utils.getVersion(activity)) {
						// The text joins the app label, the version name, the version label and
						// the notes.
						String info = activity.getString(R.string.attach_pelredor) + " "
								+ json.getString("vern") + " "
								+ activity.getString(R.string.attach_ver) + json.getString("info");
						new UpdateDialog(activity, activity.getString(R.string.dialog_title_update),
								info, json.getString("url")).show();
					} else {
						Toast.makeText(activity, R.string.tip_no_newver, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String message) {}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(homeReceiver);
	}
}
