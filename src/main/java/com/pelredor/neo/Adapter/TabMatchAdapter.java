/*
 * Serves two pages, one list of people and one list of contents, and fills each from a "match"
 * request keyed by tid. Each small array field is indexed by tab (0 for people, 1 for contents),
 * and currentTab picks which page a load uses. getView builds a page's list once and wires its
 * footer, empty-text view and listeners back to this object. loadList sends a request for the
 * current tab, and on success setPelredorList or setContList adds the rows and shows or hides the
 * "load more" footer. initData can fill both pages at once from a single response, so neither page
 * then needs its first request.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.ContentActivity;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;
import com.pelredor.neo.view.MyListView.OnRefreshListener;
import com.pelredor.neo.view.TitleProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMatchAdapter extends BaseAdapter implements TitleProvider,
		OnItemClickListener, OnScrollListener, OnRefreshListener, OnClickListener {
	private static final String TAG = "TabMatchAdapter";
	/**
	 * Cached in getView so onItemClick and the load callbacks can reach each page's list directly.
	 */
	MyListView personlist, contlist;
	// lazy loading
	MyListView[] lists = new MyListView[2];
	/**
	 * A footer is shown only after a full page of 25 rows arrives, and a tap on it appends the
	 * next page.
	 */
	View[] footViews = new View[2];
	/**
	 * Next page number to request per tab: reset to 0 on refresh and increased by one after each
	 * successful response.
	 */
	int[] page = new int[2];
	/**
	 * First visible row per tab, saved when scrolling stops and restored by setListViews when a
	 * page is built.
	 */
	int[] pos = new int[2];
	/**
	 * Set once a tab has data, so load skips the first request for it.
	 */
	boolean[] hvLoaded = new boolean[2];
	List<JSONObject> pelredorData = new ArrayList<JSONObject>();
	List<JSONObject> contData = new ArrayList<JSONObject>();
	/**
	 * Per-tab empty or error message; tapping it reloads that tab from page 0.
	 */
	TextView[] tv_nothing = new TextView[2];

	private Context ctx;
	private LayoutInflater mInflater;
	private static final int VIEW1 = 0;
	private static final int VIEW2 = 1;
	private static final int VIEW_MAX_COUNT = 2;
	private String[] nodenames;
	int currentTab;
	/**
	 * Sent as the "tid" parameter with every request; initData may replace it with the value in
	 * its JSON.
	 */
	String tid;
	Handler handler;

	TagJsonAdapter pelredorAdapter;
	ContentJsonAdapter contAdapter;

	public TabMatchAdapter(Context ctx, String[] nodenames, 
			Handler handler, String tid) {
		this.ctx = ctx;
		this.tid = tid;
		this.nodenames = nodenames;
		this.handler = handler;
		this.mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapters hold the same list objects as pelredorData and contData, so adding to those
		// lists and calling notifyDataSetChanged is how rows appear.
		pelredorAdapter = new TagJsonAdapter(ctx, true, pelredorData, false);
		contAdapter = new ContentJsonAdapter(ctx, contData, true);
	}

	@Override
	public int getItemViewType(int position) {
		// Each position gets its own view type, so a recycled view is only passed back to the page
		// it was built for.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return nodenames.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Whichever page was built last becomes the current tab, so later loads and footer taps
		// act on it until setCurrent or load changes it.
		currentTab = position;
		MLog.v(TAG, "getview position=" + position);
		// Pages are built only when no view is passed in. A recycled view comes back unchanged,
		// keeping its list, footer and listeners.
		if (convertView == null) {
			switch (position) {
			case VIEW1:
				convertView = mInflater.inflate(R.layout.flip_item_list_my, null);
				personlist = (MyListView) convertView.findViewById(R.id.list_result);
				setListViews(0, convertView, personlist, pelredorAdapter);
				break;
			case VIEW2:
				convertView = mInflater.inflate(R.layout.flip_item_list_cont, null);
				contlist = (MyListView) convertView.findViewById(R.id.list_result);
				setListViews(1, convertView, contlist, contAdapter);
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * The id indexes the per-tab arrays, so the list, footer and empty-text view stored here are
	 * the ones later loads of that tab use.
	 */
	private void setListViews(int id, View convertView, MyListView listView,
			ArrayAdapter<JSONObject> adapter) {
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		// Restores where the list was when scrolling last stopped; this is 0 the first time.
		listView.setSelection(pos[id]);
		setListDivide(listView);
		lists[id] = listView;

		tv_nothing[id] = (TextView) convertView.findViewById(R.id.tv_nothing);
		tv_nothing[id].setOnClickListener(this);

		footViews[id] = LayoutInflater.from(ctx).inflate(
				R.layout.item_foot_load_more, null);
		listView.addFooterView(footViews[id]);
		footViews[id].setOnClickListener(this);
		// Hidden until setPelredorList or setContList sees a full page.
		footViews[id].setVisibility(View.GONE);
	}

	private void setListDivide(ListView lv) {
		// A cache color hint of 0 with no divider draws rows straight over the background, with no
		// separator lines.
		lv.setCacheColorHint(0);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setFastScrollEnabled(true);
	}

	public void load(int currentTab) {
		// Calls for a tab that already has data do nothing, and currentTab stays unchanged in that
		// case.
		if (!hvLoaded[currentTab]) {
			this.currentTab = currentTab;
			loadList(true);
		}
	}

	public void setCurrent(int num) {
		this.currentTab = num;
	}

	public void initData(JSONObject json, int type){

		// Type 2000 selects the contents tab, and any other type selects the people tab.
		if (type == 2000) {
			currentTab = VIEW2;
		} else {
			currentTab = VIEW1;
		}

		try {
			if (!json.isNull("tid")) {
				tid = json.getString("tid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The same JSON fills both pages: people come from "tags" and contents from "contents".
		setPelredorList(json, true);
		setContList(json, true);
		hvLoaded[1] = true;
		hvLoaded[0] = true;
		// Both pages now count as having page 0 loaded, so the next "load more" asks for page 1.
		page[0]++;
		page[1]++;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// The position is saved only once scrolling stops, for the list that scrolled.
			int id = view == lists[VIEW2] ? VIEW2 : VIEW1;
			pos[id] = view.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		return;
	}

	/****************** For all list *****************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject item;

		// The clicked list decides which screen opens. A person row opens ConversationActivity
		// with that row's "_id" as "tid".
		if (parent == personlist) {
			item = (JSONObject) personlist.getAdapter().getItem(position);
			try {
				String tid = item.getString("_id");
				Bundle b = new Bundle();
				b.putString("tid", tid);
				Intent i = new Intent(ctx, ConversationActivity.class);
				i.putExtras(b);
				ctx.startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (parent == contlist) {
			JSONObject j = (JSONObject) contlist.getAdapter().getItem(position);
			try {
				Bundle b = new Bundle();
				String cid = "-1";
				// A 24-character "_id" is passed as cid. Any other length leaves cid as "-1" and
				// passes the row's "cont" and "url" instead, so ContentActivity gets either an id
				// or the text and link.
				if (j.getString("_id").length() == 24) {
					cid = j.getString("_id");
				} else {
					b.putString("reason", j.getString("cont"));
					b.putString("url", j.getString("url"));
				}
				b.putString("cid", cid);
				b.putBoolean("isEssayPage", true);
				Intent i = new Intent(ctx, ContentActivity.class);
				i.putExtras(b);
				ctx.startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getTitle(int position) {
		return null;
	}

	@Override
	public void onRefresh() {
		return;
	}

	private void loadList(boolean isRefresh) {
		// Only tabs 0 and 1 load anything; any other currentTab makes this call do nothing.
		switch (currentTab) {
		case VIEW1:
			loadPelredor(isRefresh);
			break;

		case VIEW2:
			loadCont(isRefresh);
			break;
		}
	}

	/**
	 * recommend contents
	 * <p>
	 * refresh or change list: page[currentTab] = 0
	 * <p>
	 * loadmore list: page[currentTab]++
	 * 
	 * @param isRefresh
	 */
	private void loadCont(final boolean isRefresh) {
		final AppContext appContext = ((AppContext) ctx.getApplicationContext());
		if (isRefresh) {
			// A refresh starts again from page 0; a load-more keeps the stored page number. For
			// example, after one refresh page is 1, so tapping the footer requests page 1.
			page[currentTab] = 0;
		}

		RequestParams params = new RequestParams();
		params.put("tid", tid);
		params.put("flag", "2");
		params.put("func", "2");
		params.put("page", page[currentTab] + "");

		// Message 1000 is sent before each request and 1001 after it on both success and failure,
		// so the handler always receives a pair.
		handler.sendEmptyMessage(1000);
		tv_nothing[1].setVisibility(View.GONE); // empty tip-text
		contlist.setVisibility(View.VISIBLE);
		Web.executeGet(Web.getBaseUrl() + "match", params,
				new Web.CallBack() {
					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						// Marks the tab as loaded on any reply, even one with no contents.
						hvLoaded[1] = true;
						handler.sendEmptyMessage(1001);
						if (isRefresh)
							// refresh has finished
							contlist.onRefreshComplete();

						setContList(json, isRefresh);

						// Always increases page[1], whatever currentTab is now, because this
						// callback belongs to the contents tab.
						page[1]++;
					}

					@Override
					public void onFail(String error) {
						handler.sendEmptyMessage(1001);
						tv_nothing[1].setVisibility(View.VISIBLE);
						contlist.setVisibility(View.GONE);
						tv_nothing[1]
								.setText(ctx.getString(R.string.info_connection_fails));
					}
				});
	}

	private void setContList(JSONObject json, boolean isRefresh) {
		tv_nothing[1].setVisibility(View.GONE); // empty tip-text

		try {
			JSONArray jarr = json.getJSONArray("contents");
			int len = jarr.length();
			if (len != 0) {
				// if return Json size < 25, then disable "load more" TextView
				if (len < 25) {
					footViews[1].setVisibility(View.GONE);
				} else {
					footViews[1].setVisibility(View.VISIBLE);
				}

				// A refresh replaces the old rows, while a load-more appends after them.
				if (isRefresh) {
					contData.clear();
				}
				for (int i = 0; i < len; i++) {
					contData.add(jarr.getJSONObject(i));
				}
				contAdapter.notifyDataSetChanged();

			} else {
				// no more contents
				if (isRefresh) {
					tv_nothing[1].setVisibility(View.VISIBLE);
					tv_nothing[1].setText(ctx.getString(R.string.info_no_recommend_content));
				} else {
					Utils.getInstance().makeToast(R.string.feedback_no_more_content);
					footViews[1].setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadPelredor(final boolean isRefresh) {
		if (isRefresh) {
			page[currentTab] = 0;
		}

		RequestParams params = new RequestParams();
		params.put("tid", tid);
		params.put("flag", "2");
		params.put("func", "1");
		params.put("page", page[currentTab] + "");

		handler.sendEmptyMessage(1000);
		tv_nothing[0].setVisibility(View.GONE); // empty tip-text
		personlist.setVisibility(View.VISIBLE);
		// People use a different base URL from contents (getBaseCloudUrl rather than getBaseUrl),
		// and set func to "1" instead of "2".
		Web.executeGet(Web.getBaseCloudUrl() + "match", params,
				new Web.CallBack() {
					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						handler.sendEmptyMessage(1001);
						if (isRefresh)
							// refresh has finished
							personlist.onRefreshComplete();

						setPelredorList(json, isRefresh);

						// Always increases page[0], as the contents callback does for page[1].
						page[0]++;
					}

					@Override
					public void onFail(String error) {
						handler.sendEmptyMessage(1001);
						tv_nothing[0].setVisibility(View.VISIBLE);
						personlist.setVisibility(View.GONE);
						tv_nothing[0].setText(ctx.getString(R.string.info_connection_fails));
					}
				});
	}

	private void setPelredorList(JSONObject json, boolean isRefresh) {
		tv_nothing[0].setVisibility(View.GONE); // empty tip-text
		personlist.setVisibility(View.VISIBLE);
		try {
			JSONArray jarr = json.getJSONArray("tags");
			int len = jarr.length();
			if (len != 0) {
				// if return Json size < 25, then disable "load more" TextView
				if (len < 25) {
					footViews[0].setVisibility(View.GONE);
				} else {
					footViews[0].setVisibility(View.VISIBLE);
				}

				if (isRefresh) {
					pelredorData.clear();
				}
				for (int i = 0; i < len; i++) {
					pelredorData.add(jarr.getJSONObject(i));
				}
				pelredorAdapter.notifyDataSetChanged();

				// Unlike the contents reply, an empty people reply leaves hvLoaded[0] false, so a
				// later load call tries again.
				hvLoaded[0] = true;
			} else {
				// no more persons
				if (isRefresh) {
					tv_nothing[0].setVisibility(View.VISIBLE);
					tv_nothing[0].setText(ctx
							.getString(R.string.info_no_recommend_person));
				} else {
					Utils.getInstance().makeToast(R.string.feedback_no_more_content);
					footViews[0].setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Both targets act on currentTab: the empty text reloads from page 0, and the footer
		// appends the next page.
		switch (v.getId()) {
		case R.id.tv_nothing:
			loadList(true);
			break;

		case R.id.foot_root:
			loadList(false);
			break;
		}
	}

}
