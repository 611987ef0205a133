/*
 * Shows a mind map of tags around the tags passed in the intent, plus three pager tabs of list
 * fragments that search those tags. Tapping a node replaces tags and calls sendMapRequest, which
 * either steps back through history_tags or requests a new map from the server. The map response
 * arrives in requsetOnSuccess, which stores mind_map_data, appends it to the history and posts
 * REFRESH_MAP. The handler then redraws the map, pushes the map's name into all three fragments,
 * starts a search in the visible one and shows a coin tip. A response carrying "permission" posts
 * NO_COINS instead, which shows a tip and closes the activity.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.pelredor.neo.Fragments.ArticlesListFragment;
import com.pelredor.neo.Fragments.BaseFragment;
import com.pelredor.neo.Fragments.DblogsListFragment;
import com.pelredor.neo.Models.MindMap;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.MindMapView.MindMapView;
import com.pelredor.neo.Views.MindMapView.Node;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryActivity extends BaseActivity implements WebUtils.RequestCallback,
		Node.OnNodeClick {

	/**
	 * Handler message codes; REQUEST_MAP is also the request code of the map request.
	 */
	private final static int NO_COINS = 872;
	private static final int REFRESH_MAP = 420;
	private static final int REQUEST_MAP = 455;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;

	private DblogsListFragment fragment_related_persons;
	private DblogsListFragment fragment_ones_dblogs;
	private ArticlesListFragment fragment_related_articles;
	/**
	 * The pager opens on tab 1, the fragment_ones_dblogs tab.
	 */
	private int current_tab = 1;

	private MindMapView mind_map_view;

	private boolean is_me;
	private String tags;
	private int user_id = -1;

	/**
	 * Maps loaded so far, in order; the last entry is the map currently shown.
	 */
	private ArrayList<MindMap.MindMapBean> history_tags = new ArrayList<MindMap.MindMapBean>();
	private MindMap.MindMapBean mind_map_data;

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		CollapsingToolbarLayout toolbar_layout = (CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);
		toolbar_layout.setExpandedTitleColor(Color.TRANSPARENT);

		tags = getIntent().getStringExtra("tags");
		// With no tags the activity finishes before the handler and views are set up, which is why
		// onDestroy checks mind_map_view for null.
		if (TextUtils.isEmpty(tags)) {
			this.finish();
		} else {
			// Defaults to the logged-in user's id, so is_me is true when no user_id extra is
			// given.
			user_id = getIntent().getIntExtra("user_id",
					app.getInt(R.string.key_user_id));
			is_me = app.getInt(R.string.key_user_id) == user_id;
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case REFRESH_MAP:
						fragment_ones_dblogs.setCoinsStatus(true);
						if (mind_map_data != null && mind_map_view != null)
							mind_map_view.setData(mind_map_data, MindMapView.ONE_LEVEL_TAGS, is_me);
						sendContentRequest();
						// The cost tip appears only when arg1 is positive and the map belongs to
						// someone else; otherwise the obtained tip shows arg1, for example 0.
						if (msg.arg1 > 0 && !is_me)
							app.Tip(getString(R.string.tip_search_cost_coins, msg.arg1));
						else
							app.Tip(getString(R.string.tip_obtained_coins, msg.arg1));
						break;
					case NO_COINS:
						app.Tip(R.string.tip_no_enough_coins_to_search);
						DiscoveryActivity.this.finish();
						break;
					}
				}
			};
			
			NestedScrollView scrollView = (NestedScrollView)findViewById(R.id.nested_scroll_view);
			scrollView.setFillViewport(true);

			mind_map_view = (MindMapView) findViewById(R.id.mindmap);
			mind_map_view.setOnNodeClick(this);

			// related || ones
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			fragment_related_persons = new DblogsListFragment();
			// All three fragments get the same user_id and tags and differ only in fragment_type.
			Bundle bundle_01 = new Bundle();
			bundle_01.putInt("fragment_type", 20);
			bundle_01.putInt("user_id", user_id);
			bundle_01.putString("tags", tags);
			fragment_related_persons.setArguments(bundle_01);
			fragment_ones_dblogs = new DblogsListFragment();
			Bundle bundle_02 = new Bundle();
			bundle_02.putInt("fragment_type", 21);
			bundle_02.putInt("user_id", user_id);
			bundle_02.putString("tags", tags);
			fragment_ones_dblogs.setArguments(bundle_02);
			fragment_related_articles = new ArticlesListFragment();
			Bundle bundle_03 = new Bundle();
			bundle_03.putInt("fragment_type", 232);
			bundle_03.putInt("user_id", user_id);
			bundle_03.putString("tags", tags);
			fragment_related_articles.setArguments(bundle_03);

			mViewPager = (ViewPager) findViewById(R.id.container);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setCurrentItem(current_tab);

			TabLayout tab = (TabLayout) findViewById(R.id.tab);
			tab.setupWithViewPager(mViewPager);

			sendMapRequest();
		}
	}

	private void sendContentRequest() {
		// All three fragments receive the new tags, but only the tab currently shown starts a
		// search right away.
		fragment_ones_dblogs.setTagsForSearch(mind_map_data.name);
		fragment_related_persons.setTagsForSearch(mind_map_data.name);
		fragment_related_articles.setTagsForSearch(mind_map_data.name);
		if (mViewPager.getCurrentItem() == 0) {
			fragment_related_persons.startNewSearch(mind_map_data.name);
		} else if (mViewPager.getCurrentItem() == 1) {
			fragment_ones_dblogs.startNewSearch(mind_map_data.name);
		} else if (mViewPager.getCurrentItem() == 2) {
			fragment_related_articles.startNewSearch(mind_map_data.name);
		}
	}

	private void sendMapRequest() {
		boolean is_back;
		// Stepping back needs at least two history entries. With history [A, B], tags B removes B
		// and redisplays A without a request. With [A], tags A does nothing, because the first
		// entry's name matches. With [A, B], tags C sends a request.
		if (history_tags.size() < 2) {
			is_back = false;
		}else{
        	MindMap.MindMapBean m = history_tags.get(history_tags.size() - 1);
        	is_back = tags.equals(m.name);
		}
		if (is_back) {
			history_tags.remove(history_tags.size() - 1);
			mind_map_data = history_tags.get(history_tags.size() - 1);
			handler.sendEmptyMessage(REFRESH_MAP);
		} else if (is_back
				|| (!(history_tags.size() > 0 && history_tags.get(0).name
						.equals(tags)))) {
			WebUtils.Request_params params = new WebUtils.Request_params();
			params.api = "mindapi";
			// The user_id parameter is added only when viewing someone else's map.
			params.url = "mindmaps/next_tags" + "?tags=" + android.net.Uri.encode(tags) + "&full="
					+ "false" + (is_me ? "" : ("&user_id=" + user_id));
			params.method = "get";
			params.request_code = REQUEST_MAP;
			WebUtils.getInstance(this).sendRequest(params, this);
			mind_map_view.showLoading();
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code)
			throws IOException {
		switch (request_code) {
		case REQUEST_MAP:
			// An empty body, a parse error, a missing "coins" value or the permission case all
			// return false; only a parsed map returns true.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("permission")) {
						handler.sendEmptyMessage(NO_COINS);
					} else {
						Message msg = handler.obtainMessage();
						msg.arg1 = json.getInt("coins");
						msg.what = REFRESH_MAP;
						mind_map_data = MindMap.json2Bean(json
								.getJSONArray("mindmap"));
						// The name is replaced by the requested tags so that the back check in
						// sendMapRequest compares like with like.
						String requested_tags = call.request().url().queryParameter("tags");
						if (requested_tags == null)
							requested_tags = tags;
						mind_map_data.name = requested_tags;
						mind_map_data.display_name = requested_tags;
						history_tags.add(mind_map_data);
						msg.sendToTarget();
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		// Network errors are acknowledged with true and nothing else is done.
		return true;
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 2 map to the three fragment fields built in onCreate, matching
			// getCount.
			BaseFragment fragment = null;
			switch (position) {
			case 0:
				fragment = fragment_related_persons;
				break;
			case 1:
				fragment = fragment_ones_dblogs;
				break;
			case 2:
				fragment = fragment_related_articles;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// if self, then display ONES; else keep same with dblogs
			String[] tabs_names = getResources().getStringArray(R.array.tabs_discovery);
			// For another user's map, tab 1 takes the other user's dblogs title.
			if (!is_me) {
				tabs_names[1] = getString(R.string.title_activity_ta_dblogs);
			}
			return tabs_names[position];
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate finished early for missing tags.
		if (mind_map_view != null) {
			mind_map_view.onDestroy();
		}
	}

	@Override
	public void onNodeClick(String word, int id) {
		// The clicked word becomes the new tags, so the history back-check in sendMapRequest
		// applies to it.
		tags = word;
		sendMapRequest();
	}

}
