/*
 * Shows a user's profile: avatar, tag/fan/follow counts, gender and a force-directed tag cloud,
 * and lets the viewer follow, message or browse from it. onCreateView reads the arguments, decides
 * whether the profile is the signed-in user's own, then calls loadUserData. loadUserData fills in
 * the header and then calls getCloud to fetch the cloud for the chosen month, or the public cloud
 * for other users. The `isMe`, `uid`, `nn`, `years`, `query` and `removelist` fields carry state
 * between these network callbacks, the options menu and the node-click callBack. TimerDialog
 * reports a picked month back through timeChange.
 */
package com.pelredor.neo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.pelredor.neo.activity.PrtMsgActivity;
import com.pelredor.neo.activity.DiscoverActivity;
import com.pelredor.neo.MyFansActivity;
import com.pelredor.neo.activity.SearchActivity;
import com.pelredor.neo.ImageGalleryActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.TagsListActivity;
import com.pelredor.neo.UserActivity;
import com.pelredor.neo.dialog.TimerDialog;
import com.pelredor.neo.round.RoundedImageView;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.ForceDirectedView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment implements
		View.OnClickListener, ForceDirectedView.OnNodeClick,
		TimerDialog.DataSelectListener {
	/**
	 * Header views that loadUserData fills in; tag, fans and focus also open lists when clicked.
	 */
	private TextView tag, fans, focus, sex, loadingView;
	private ForceDirectedView keyView;

	/**
	 * `uid` can start null when the profile is opened by nickname only; loadUserData then fills it
	 * from the response. `nowstr` is the current month as year plus two-digit month, and `query`
	 * is the month last loaded into the cloud.
	 */
	private String uid, headurl, nn, nowstr, query;
	/**
	 * `isLoading` is set while a basic-info, cloud or follow request is in flight; favUser refuses
	 * to post while it is true.
	 */
	private boolean isFocus, isLoading;
	private RoundedImageView avatar;
	private boolean isMe;
	private Animation anim;
	/**
	 * Holds the tag keys from the loaded cloud, each preceded by a comma, and is passed to
	 * DiscoverActivity.
	 */
	private StringBuilder removelist;
	/**
	 * Selectable years for TimerDialog, taken from the first successful or failed cloud load of
	 * one's own profile.
	 */
	private String[] years;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without arguments `uid` and `nn` stay null and `isMe` stays false.
		Bundle b = getArguments();
		if (b != null) {
			uid = getArguments().getString("uid");
			nn = getArguments().getString("nn");
			// The profile counts as the signed-in user's own only when the argument uid equals the
			// stored one.
			isMe = ((MyApp) getActivity().getApplicationContext())
					.getStr(R.string.key_user_uid).equals(uid);
		}
		this.removelist = new StringBuilder();
		if (isMe) {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so one is added and a zero is prepended for months
			// below 9. MONTH 2 gives the year followed by "03", and MONTH 10 gives the year
			// followed by "11".
			nowstr = cal.get(Calendar.YEAR) + (cal.get(Calendar.MONTH) < 9 ? "0"
					: "") + (cal.get(Calendar.MONTH) + 1);
		}
		View view = inflater.inflate(R.layout.fragment_user, null);
		tag = (TextView) view.findViewById(R.id.tag);
		fans = (TextView) view.findViewById(R.id.fans);
		focus = (TextView) view.findViewById(R.id.focus);
		sex = (TextView) view.findViewById(R.id.sex);
		MyApp app = (MyApp) getActivity().getApplication();
		sex.setTypeface(app.getTypeface());
		tag.setOnClickListener(this);
		fans.setOnClickListener(this);
		focus.setOnClickListener(this);
		tag.setOnClickListener(this);
		avatar = (RoundedImageView) view.findViewById(R.id.avatar);
		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatar.setOnClickListener(this);
		avatar.setOval(true);
		avatar.setBorderWidth(2);
		avatar.setBorderColor(Color.DKGRAY);
		avatar.setDefaultImageResId(R.drawable.avatar_default);
		avatar.setErrorImageResId(R.drawable.avatar_default);
		keyView = (ForceDirectedView) view.findViewById(R.id.cloud);
		keyView.setOnNodeClickListener(this);
		loadingView = (TextView) view.findViewById(R.id.loading);
		loadingView.setTypeface(app.getTypeface());
		anim = AnimationUtils.loadAnimation(app, R.anim.rotate);
		// The load starts before the view is returned, so the callbacks may run once the views
		// exist; setHasOptionsMenu makes the host ask for this fragment's menu items.
		loadUserData();
		setHasOptionsMenu(true);
		return view;
	}

	public void loadUserData() {
		final MyApp myApp = (MyApp) getActivity().getApplication();
		isLoading = true;
		String s;
		try {
			// With no uid the profile is looked up by the URL-encoded nickname; otherwise it is
			// looked up by uid.
			s = uid == null ? "user/basic?qnick="
					+ URLEncoder.encode(nn, "utf-8") : "user/basic?quid="
					+ uid;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			isLoading = false;
			return;
		}
		// One's own profile uses the plain endpoint with no query parameter.
		if (uid != null && uid.equals(myApp.getStr(R.string.key_user_uid)))
			s = "user/basic";
		myApp.getData(myApp.getStr(R.string.key_api_tag) + s,
				new MyApp.ReqListenner() {
					@Override
					public void finish(JSONObject response) {
						// The response can arrive after the fragment has left its activity, and
						// the code below needs getActivity and the views.
						if (isRemoving() || isDetached()
								|| getActivity() == null)
							return;
						try {
							tag.setText(response.getString("alltags"));
							// The uid from the server replaces the field, so a profile opened by
							// nickname has a uid for getCloud, the follow request and the chat
							// screen.
							uid = response.getString("uid");
							if (getActivity() instanceof UserActivity) {
								((UserActivity) getActivity()).setUid(uid);
							}
							// For one fixed profile uid, the real counts are shown only if the
							// signed-in uid occurs in a fixed comma-separated string. Otherwise
							// both counts show the infinity sign and lose their click handlers.
							if (uid.equalsIgnoreCase("4e77251e4e27e1308a000000")) {
								String myuid = myApp
										.getStr(R.string.key_user_uid);
								if (myuid.length() > 0
										&& "4e76a64ffe01ce60a4000000,4e82bd5bfe01ce7133000000,500cbdacaf301d54a400029a,4edef592e13823271e000029,4e7884dffe01ce6f72000000"
												.indexOf(myuid) >= 0) {
									fans.setText(response.getString("fans"));
									focus.setText(response.getString("focus"));
								} else {
									fans.setText("\u221e");
									focus.setText("\u221e");
									fans.setOnClickListener(null);
									focus.setOnClickListener(null);
								}
							} else {
								fans.setText(response.getString("fans"));
								focus.setText(response.getString("focus"));
							}
							// For one's own profile the stored nickname is used instead of the
							// server's.
							nn = isMe ? myApp
									.getStr(R.string.key_user_nick) : response
									.getString("nickname");
							int gender = response.getInt("sex");
							// Only a non-negative sex value shows the gender icon: 0 selects the
							// woman icon and one translucent border colour, and any other value
							// selects the man icon and another colour.
							if (gender >= 0) {
								sex.setVisibility(View.VISIBLE);
								sex.setText(gender == 0 ? R.string.icon_woman
										: R.string.icon_man);
								avatar.setBorderColor(gender == 0 ? Color
										.parseColor("#88FFCCCC") : Color
										.parseColor("#886699FF"));
							}
							// The follow state only matters for other users; onCreateOptionsMenu,
							// run again through supportInvalidateOptionsMenu, turns it into the
							// heart icon.
							if (!isMe)
								isFocus = response.getBoolean("isfocus");
							if (getActivity() != null) {
								getActivity().supportInvalidateOptionsMenu();
								getActivity().setTitle(nn);
							}
							// The cloud is fetched only after this response, because getCloud
							// returns early while `uid` is null.
							getCloud(isMe ? nowstr : null);
							if (response.has("avatar")
									&& !response.isNull("avatar")) {
								String url = response.getString("avatar");
								if (url != null && !url.equalsIgnoreCase("")) {
									// Builds a full image URL from the avatar path; this URL is
									// later opened by the avatar click and stripped again in
									// callBack.
									headurl = ImgUrlManager.getInstance(
											getActivity()).getUrl(url, 1);
									avatar.setImageUrl(
											headurl,
											new ImageLoader(Volley
													.newRequestQueue(getActivity()),
													myApp.imageCache));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error() {
						isLoading = false;
						if (isRemoving()) {

						}
					}
				});
	}

	/**
	 * For one's own profile `t` must be a year-month string of at least four characters. The year
	 * is its first four characters and the whole string is sent as the month.
	 */
	public void getCloud(final String t) {
		if (uid == null)
			return;
		final MyApp myApp = ((MyApp) getActivity().getApplication());
		isLoading = true;
		String s = isMe ? Util.getCloudPrefix() + "cloud/my_new_lab?year="
				+ t.substring(0, 4) + "&month=" + t : Util.getCloudPrefix()
				+ "cloud/pub_new_lab?quid=" + uid;
		loadingView.setVisibility(View.VISIBLE);
		loadingView.setAnimation(anim);
		myApp.getData(s, new MyApp.ReqListenner() {
			@Override
			public void finish(JSONObject response) {
				loadingView.setVisibility(View.GONE);
				loadingView.clearAnimation();
				isLoading = false;
				if (isRemoving()) {

				} else if (isMe) {
					// Remembers the loaded month so callBack can reload the same one for node id
					// -2.
					query = t;
					try {
						if (response.has("tags")) {
							// The raw cloud response is stored in app preferences under
							// key_user_cloud.
							myApp.setStr(R.string.key_user_cloud,
									response.toString());
							JSONArray list = ((JSONObject) response
									.getJSONArray("tags").get(0))
									.getJSONArray("list");
							// Only the cloud shown now is listed.
							removelist.setLength(0);
							for (int i = 0; i < list.length(); i++) {
								removelist.append(",");
								// Takes the first key of each object in the first tag group's
								// list. Keys "a" and "b" produce ",a,b".
								removelist
										.append(((JSONObject) list.get(i))
												.keys().next());
							}
							// Mode 0 is used when the loaded month is the current one and mode 1
							// for an earlier month; other users' clouds use mode 2.
							keyView.setData(response,
									nowstr.equalsIgnoreCase(t) ? 0 : 1);
						}
						// The year list is built only once. Entries shorter than four characters,
						// or an empty list, fall back to the year of `t`.
						if (years == null) {
							JSONArray year = response.getJSONArray("year");
							if (year.length() > 0) {
								years = new String[year.length()];
								for (int i = 0; i < year.length(); i++) {
									years[i] = year.getString(i);
									if (years[i].length() < 4)
										years[i] = t.substring(0, 4);
								}
							} else {
								years = new String[1];
								years[0] = t.substring(0, 4);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					keyView.setData(response, 2);
				}
			}

			@Override
			public void error() {
				isLoading = false;
				loadingView.setVisibility(View.GONE);
				loadingView.clearAnimation();
				if (!isRemoving()) {
					if (isMe) {
						// After a failed load the year picker still gets at least the requested
						// year, and the cloud is given no data in mode 0.
						if (years == null) {
							years = new String[1];
							years[0] = t.substring(0, 4);
						}
						if (getActivity() != null && keyView != null) {
							keyView.setData(null, 0);
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tag:
			MyApp application = (MyApp) getActivity().getApplication();
			// One's own tag list opens without extras; for another user the nickname and uid are
			// passed.
			if (isMe) {
				startActivity(new Intent(getActivity(), TagsListActivity.class));
			} else {
				Bundle bt = new Bundle();
				bt.putString("nick", nn);
				bt.putString("quid", uid);
				Intent intag = new Intent(getActivity(), TagsListActivity.class);
				intag.putExtras(bt);
				startActivity(intag);
			}
			break;
		case R.id.fans:
		case R.id.focus:
			Intent it = new Intent();
			it.setClass(getActivity(), MyFansActivity.class);
			Bundle b = new Bundle();
			b.putString("uid", uid);
			b.putString("nn", nn);
			// FansActivity opens on page 0 for fans and page 1 for follows.
			b.putInt("page", view.getId() == R.id.fans ? 0 : 1);
			it.putExtras(b);
			startActivity(it);
			break;
		case R.id.avatar:
			// `headurl` is set only once the server returned a non-empty avatar, so the gallery
			// opens only then.
			if (headurl != null) {
				Intent intent = new Intent();
				String[] imgs = new String[1];
				imgs[0] = headurl;
				intent.putExtra("imgs", imgs);
				intent.putExtra("sbhide", false);
				intent.setClass(getActivity(), ImageGalleryActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Own profile gets the find-people action; other users get follow and message actions,
		// with a filled or outline heart chosen from `isFocus`.
		if (isMe) {
			inflater.inflate(R.menu.findone, menu);
			MenuItem menuItem = menu.findItem(R.id.action_findone);
			if (menuItem != null) {
				IconDrawable d = new IconDrawable(getActivity(),
						getString(R.string.icon_addfriend));
				menuItem.setIcon(d);
				menuItem.setTitle(R.string.action_addedfo);
				super.onCreateOptionsMenu(menu, inflater);
			}
		} else {
			inflater.inflate(R.menu.user, menu);
			MenuItem menuItem = menu.findItem(R.id.action_addfo);
			if (menuItem != null) {
				IconDrawable d = new IconDrawable(getActivity(),
						isFocus ? getString(R.string.icon_heart2)
								: getString(R.string.icon_heart));
				menuItem.setIcon(d);
			}
			MenuItem smsItem = menu.findItem(R.id.action_sms);
			if (smsItem != null) {
				IconDrawable d = new IconDrawable(getActivity(),
						getString(R.string.icon_msg));
				smsItem.setIcon(d);
			}
			menuItem.setTitle(R.string.action_addedfo);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_findone:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		case R.id.action_addfo:
			// Follow requests go through favUser, which ignores the tap while another request is
			// loading.
			favUser();
			break;
		case R.id.action_sms:
			Intent it3 = new Intent();
			it3.setClass(getActivity(), PrtMsgActivity.class);
			Bundle b3 = new Bundle();
			b3.putString("quid", uid);
			b3.putString("nn", nn);
			it3.putExtras(b3);
			it3.putExtra("sbhide", false);
			startActivity(it3);
			break;
		}
		// Every selection is also passed on to the superclass, whose return value is returned.
		return super.onOptionsItemSelected(item);
	}

	private void favUser() {
		if (!isLoading) {
			isLoading = true;
			final MyApp myApp = (MyApp) getActivity().getApplication();
			myApp.Tip(R.string.tip_operating);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("quid", uid);
			// Sends the wanted new state, the inverse of the current one, so the same action both
			// follows and unfollows.
			map.put("isFocus", isFocus ? "false" : "true");
			myApp.postData(myApp.getStr(R.string.key_api_tag)
					+ "relation/focus", map, new MyApp.ReqListenner() {

				@Override
				public void finish(JSONObject response) {
					isLoading = false;
					// The local state flips only after the server confirms. The stored follow
					// count then moves by one, for example from 5 to 6 when following.
					isFocus = !isFocus;
					if (getActivity() != null)
						getActivity().supportInvalidateOptionsMenu();
					myApp.Tip(isFocus ? R.string.tip_addfo_success
							: R.string.tip_unfo_success);
					int focus = myApp.getInt(R.string.key_user_follows);
					focus += isFocus ? 1 : -1;
					myApp.setInt(R.string.key_user_follows, focus);
				}

				@Override
				public void error() {
					isLoading = false;
					if (getActivity() != null)
						getActivity().supportInvalidateOptionsMenu();
					// On failure `isFocus` is unchanged, so the tip names the opposite of the
					// attempted action.
					myApp.Tip(isFocus ? R.string.tip_addfo_failed
							: R.string.tip_unfo_failed);
				}

			});
		}
	}

	@Override
	public void callBack(String word, int id) {
		MyApp app = (MyApp) getActivity().getApplicationContext();
		if (isMe) {
			if (id == 0 || id == -1) {
				new TimerDialog(getActivity(), years, this).show();
			} else if (id == -2) {
				// Before any cloud has loaded, the current month is asked for again.
				getCloud(query == null ? nowstr : query);
			} else {
				Intent it = new Intent();
				it.setClass(getActivity(), DiscoverActivity.class);
				Bundle b = new Bundle();
				b.putString("words", word);
				b.putString("quid", app.getStr(R.string.key_user_uid));
				b.putString("avatar", headurl != null ? headurl.replace(
						app.getStr(R.string.key_api_img), "") : null);
				b.putString("nick", app.getStr(R.string.key_user_nick));
				b.putString("cdtm", nowstr);
				b.putString("list", removelist.toString());
				// Type 1 marks one's own cloud and sends the current month as `cdtm`; type 2 marks
				// another user's cloud.
				b.putInt("type", 1);
				it.putExtras(b);
				startActivity(it);
			}
		} else {
			if (id == 0 || id == -1) {

			} else if (id == -2) {
				getCloud(null);
			} else {
				Intent it = new Intent();
				it.setClass(getActivity(), DiscoverActivity.class);
				Bundle b = new Bundle();
				b.putString("words", word);
				b.putString("quid", uid);
				b.putString("avatar", headurl != null ? headurl.replace(
						app.getStr(R.string.key_api_img), "") : null);
				b.putString("nick", nn);
				b.putString("list", removelist.toString());
				b.putInt("type", 2);
				it.putExtras(b);
				startActivity(it);
			}
		}
	}

	@Override
	public void timeChange(String time) {
		// Called from TimerDialog with the picked year-month. The old graph is cleared before the
		// new month is fetched.
		keyView.clearView();
		this.getCloud(time);
	}
}
