/*
 * Shows one month's word cloud in a ForceDirectedView, fetching it through MyApp.getData with a
 * month string made of a four-digit year followed by a two-digit month. onCreateView loads the
 * current month, and timeChange or a retry node loads others. Only one request runs at a time: a
 * month picked while isLoading is set waits in pendingQuery until the reply or error arrives. The
 * first reply also fills y, the years offered by TimerDialog.
 */
package com.pelredor.neo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.PullActivity;
import com.pelredor.neo.R;
import com.pelredor.neo.dialog.TimerDialog;
import com.pelredor.neo.view.ForceDirectedView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements ForceDirectedView.OnNodeClick,
		TimerDialog.DataSelectListener {
	private ForceDirectedView cv;
	private String[] y;
	private StringBuilder removelist;
	private TextView loading;
	private Animation anim;
	private boolean isLoading;
	private String query, nowstr;
	private String pendingQuery;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main, null);

		cv = (ForceDirectedView) v.findViewById(R.id.cloudview);
		cv.setOnNodeClickListener(this);
		removelist = new StringBuilder();
		final MyApp app = (MyApp) getActivity().getApplicationContext();
		loading = (TextView) v.findViewById(R.id.loading);
		loading.setTypeface(app.getTypeface());

		anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

		Time t = new Time();
		t.setToNow();
		// Time.month counts from 0, so month 8 becomes "09" with padding, while month 9 becomes
		// "10" with none, since 9 < 9 is false.
		nowstr = t.year + (t.month < 9 ? "0" : "") + (t.month + 1);
		loadData(nowstr);

		return v;
	}

	/**
	 * Expects t in year-then-month form, since its first four characters become the year
	 * parameter; a call made while a request is in flight is dropped.
	 */
	public void loadData(final String t) {
		if (isLoading == false) {
			isLoading = true;
			query = t;
			loading.setAnimation(anim);
			loading.setVisibility(View.VISIBLE);
			final MyApp app = (MyApp) getActivity().getApplicationContext();
			String url = app.getStr(R.string.key_api_cloud)
					+ "cloud/my_new_lab?year=" + t.substring(0, 4) + "&month="
					+ t;
			app.getData(url, new MyApp.ReqListenner() {
				@Override
				public void finish(JSONObject json) {
					isLoading = false;
					// The reply can arrive after the fragment has left its activity, so views are
					// touched only while it is still attached.
					if (!isDetached() && getActivity() != null
							&& !getActivity().isFinishing()) {
						try {
							if (json.has("tags")) {
								app.setStr(R.string.key_user_cloud,
										json.toString());
								// save user's cloud Word to remove
								JSONArray tmp = ((JSONObject) json.getJSONArray(
										"tags").get(0)).getJSONArray("list");
								// Each entry's first key is appended as ",word"; removelist is not
								// reset here, so it keeps growing across loads.
								for (int i = 0; i < tmp.length(); i++) {
									removelist.append(",");
									removelist
											.append(((JSONObject) tmp.get(i))
													.keys().next());
								}
								// Passes 0 when the shown month is the current one, 1 otherwise.
								cv.setData(json,
										(nowstr.equalsIgnoreCase(t) ? 0 : 1));
							}
							// get user's record year
							if (y == null) {
								// y is filled only once, from the first reply that reaches here;
								// an empty year list falls back to the queried year.
								JSONArray ja = json.getJSONArray("year");
								if (ja.length() > 0) {
									y = new String[ja.length()];
									for (int i = 0; i < ja.length(); i++) {
										y[i] = ja.getString(i);
										if (y[i].length() < 4)
											y[i] = t.substring(0, 4);
									}
								} else {
									y = new String[1];
									y[0] = t.substring(0, 4);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Even on a parse failure, y gets the queried year so the month picker
							// has at least one year.
							if (y == null) {
								y = new String[1];
								y[0] = t.substring(0, 4);
							}
						}
						loading.clearAnimation();
						loading.setVisibility(View.GONE);
						// isLoading is already false here, so the deferred month is loaded rather
						// than dropped.
						if (pendingQuery != null) {
							String p = pendingQuery;
							pendingQuery = null;
							loadData(p);
						}
					}
				}

				@Override
				public void error() {
					isLoading = false;
					if (y == null) {
						y = new String[1];
						y[0] = t.substring(0, 4);
					}
					if (getActivity() != null) {
						loading.clearAnimation();
						loading.setVisibility(View.GONE);
						if (cv != null)
							cv.setData(null, 0);
						if (pendingQuery != null) {
							String p = pendingQuery;
							pendingQuery = null;
							loadData(p);
						}
					}
				}
			});
		}
	}

	@Override
	public void callBack(String words, int type) {
		// Types 0 and -1 open the month picker, -2 retries the last query, and any other type
		// opens PullActivity with the clicked words.
		switch (type) {
		case 0:
		case -1:
			new TimerDialog(getActivity(), y, this).show();
			break;
		case -2:
			loadData(query);
			break;
		default:
			Intent it2 = new Intent();
			it2.setClass(getActivity(), PullActivity.class);
			Bundle b = new Bundle();
			b.putString("words", words);
			b.putString("list", words);
			b.putInt("type", 1);
			it2.putExtras(b);
			startActivity(it2);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cv != null)
			cv.setIsWork(false);
	}
	
	@Override
	public void timeChange(String t) {
		cv.clearView();
		// A month picked during a load replaces any earlier pending one, so only the latest pick
		// is fetched.
		if (isLoading)
			pendingQuery = t;
		else
			loadData(t);
	}

}
