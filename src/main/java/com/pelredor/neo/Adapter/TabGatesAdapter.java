/*
 * Supplies three swipeable pages, each wrapping its own pull-list of JSON rows: recommended tags,
 * followed tags and recommended content. getView builds a page's list once and wires this object
 * in as its scroll, click and footer listener. load, a tap on the empty-page text or a tap on the
 * footer goes through loadList, which picks a loader by currentTab. The loader sends a GET
 * request, and its callback fills that page's data list and footer. The page index 0 to 2 is
 * shared by the per-page arrays, so a page must be built by getView before anything loads it.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;
import com.pelredor.neo.view.TitleProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a pager adapter whose items are pages, not rows; each page holds an inner list adapter
 * over its own JSON data list.
 */
public class TabGatesAdapter extends BaseAdapter implements TitleProvider,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		MyListView.OnRefreshListener, View.OnClickListener {

	private LayoutInflater mInflater;
	private final static int VIEW1 = 0;
	private final static int VIEW2 = 1;
	private final static int VIEW3 = 2;
	private final static int VIEW_MAX_COUNT = 3;

	private final static String TAG = "TabGatesAdapter";

	private Context ctx;

	Handler handler;

	// List related objects.
	MyListView personlist, followlist, contlist;
	/**
	 * These per-page arrays are all indexed by page index: VIEW1 is recommended tags, VIEW2 is
	 * followed tags and VIEW3 is content.
	 */
	MyListView[] lists = new MyListView[VIEW_MAX_COUNT];

	View[] footViews = new View[VIEW_MAX_COUNT];
	TextView[] tv_nothing = new TextView[VIEW_MAX_COUNT];
	/**
	 * Only slot 1 is written, and it holds the followed-tag paging cursor.
	 */
	String[] lastId = new String[VIEW_MAX_COUNT];
	/**
	 * Holds the first visible row of each list, saved when scrolling stops and restored when the
	 * list is rebuilt.
	 */
	int[] pos = new int[VIEW_MAX_COUNT];
	/**
	 * Holds the next page number to request for the two recommendation pages; a refresh resets it
	 * to 0.
	 */
	int[] page = new int[VIEW_MAX_COUNT];
	/**
	 * Stops load from fetching a page again once it has data.
	 */
	boolean[] hvLoaded = new boolean[VIEW_MAX_COUNT];

	/**
	 * This is the page that loads act on. getView, load and setCurrent all
	 * overwrite it, so callbacks that arrive later use whatever page is current then, not the page
	 * that made the request.
	 */
	int currentTab;

	// Three list are corresponding with three different adapters.
	List<JSONObject> followData = new ArrayList<JSONObject>();
	List<JSONObject> personData = new ArrayList<JSONObject>();
	List<JSONObject> contData = new ArrayList<JSONObject>();

	ContentJsonAdapter contAdapter;
	TagJsonAdapter followAdapter, personAdapter;

	private String[] nodenames;

	public TabGatesAdapter(Context ctx, String[] nodenames, Handler handler) {
		this.ctx = ctx;
		this.nodenames = nodenames;
		this.handler = handler;

		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each inner adapter keeps the list object it is given, so the loaders change these lists
		// in place and then call notifyDataSetChanged.
		followAdapter = new TagJsonAdapter(ctx, followData, false);
		personAdapter = new TagJsonAdapter(ctx, true, personData, false);
		contAdapter = new ContentJsonAdapter(ctx, contData, false);

	}

	@Override
	public int getItemViewType(int position) {
		// The view type equals the page index, so a recycled view is only given back to the same
		// page.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_MAX_COUNT;
	}

	/**
	 * Get the number of pages.
	 */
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

		currentTab = position;
		// A recycled view comes back unchanged, so each page's list is set up once and keeps its
		// data and scroll position.
		if (null == convertView) {

			switch (position) {
			case VIEW1: {
				convertView = mInflater.inflate(R.layout.flip_item_list_my, null);
				personlist = (MyListView)convertView.findViewById(R.id.list_result);
				setListViews(VIEW1, convertView, personlist, personAdapter);
			}
				break;
			case VIEW2: {
				convertView = mInflater.inflate(R.layout.flip_item_list_their, null);
				followlist = (MyListView)convertView.findViewById(R.id.list_result);
				// Only the followed-tag list gets pull-to-refresh; onRefresh then always reloads
				// that list.
				followlist.setonRefreshListener(this);
				setListViews(VIEW2, convertView, followlist, followAdapter);
			}
				break;
			case VIEW3: {
				convertView = mInflater.inflate(R.layout.flip_item_list_cont, null);
				contlist = (MyListView)convertView.findViewById(R.id.list_result);
				setListViews(VIEW3, convertView, contlist, contAdapter);
			}
				break;
			}
		}
		return convertView;
	}

	private void setListViews(int id, View convertView, MyListView listView, 
			ArrayAdapter<JSONObject> adapter) {
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		// Restores the scroll position saved by onScrollStateChanged. On first build the position
		// is 0.
		listView.setSelection(pos[id]);
		setListDivide(listView);
		
		lists[id] = listView;

		tv_nothing[id] = (TextView) convertView
				.findViewById(R.id.tv_nothing);
		// A tap on the empty-state text retries through onClick as a refresh.
		tv_nothing[id].setOnClickListener(this);

		footViews[id] = LayoutInflater.from(ctx).inflate(
				R.layout.item_foot_load_more, null);
		listView.addFooterView(footViews[id]);
		footViews[id].setOnClickListener(this);
		// The load-more footer starts hidden; the set*List methods show it only after a full batch
		// arrives.
		footViews[id].setVisibility(View.GONE);
	}

	private void setListDivide(ListView lv) {
		lv.setCacheColorHint(0);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		// The followed-tag list later turns fast scroll back off unless it has more than 40 rows.
		lv.setFastScrollEnabled(true);
	}

	public void load(int i) {
		// Once a page has loaded, later calls for it do nothing; the page can still be reloaded by
		// pulling, by a tap on the empty text or by the footer.
		if (! hvLoaded[i]) {
			currentTab = i;
			loadList(true);
		}
	}

	public void setCurrent(int num) {
		currentTab = num;
	}
	
	/**
	 * Refresh (true) starts from the first page or has no cursor; false appends the next batch.
	 * Both act on currentTab.
	 */
	private void loadList(boolean isRefresh){
		switch (currentTab) {
		case VIEW1:
			loadPelredor(isRefresh);
			break;
		case VIEW2:
			loadFollowList(isRefresh);
			break;
		case VIEW3:
			loadCont(isRefresh);
			break;
		}

	}

	private void loadCont(final boolean isRefresh) {
		AppContext applicationContext = (AppContext) ctx
				.getApplicationContext();
		// A refresh restarts at page 0. A load-more sends the counter that the last success left
		// there, e.g. 2 after two batches.
		if (isRefresh)
			page[currentTab] = 0;

		RequestParams p = new RequestParams();
		p.put("type", "content");
		p.put("page", page[currentTab] + "");

		// Message 1000 goes out before each request, and 1001 is sent when it ends, whether it
		// succeeds or fails.
		handler.sendEmptyMessage(1000);
		tv_nothing[2].setVisibility(View.GONE);
		contlist.setVisibility(View.VISIBLE);
		Web.executeGet(Web.getBaseCloudUrl() + "cloud/recom", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						// Set on any successful response, even an empty one, unlike the tag page.
						hvLoaded[VIEW3] = true;
						handler.sendEmptyMessage(1001);
						if (isRefresh)
							contlist.onRefreshComplete();
						setContList(json, isRefresh);
						// This increments the content page's own counter.
						page[VIEW3]++;
					}

					@Override
					public void onFail(String msg) {
						handler.sendEmptyMessage(1001);
						tv_nothing[2].setVisibility(View.VISIBLE);
						contlist.setVisibility(View.GONE);
						tv_nothing[VIEW3].setText(ctx
								.getString(R.string.info_connection_fails));
					}
				});
	}

	/**
	 * A refresh clears contData before the new rows are added, so old rows are not shown
	 * twice.
	 */
	private void setContList(JSONObject json, boolean isRefresh) {
		tv_nothing[2].setVisibility(View.GONE);

		try {
			JSONArray jarr = json.getJSONArray("contents");
			int len = jarr.length();
			if (len != 0) {
				// A batch of exactly 25 rows shows the footer, since more may follow; for example,
				// 12 rows hides it.
				if (len < 25)
					footViews[VIEW3].setVisibility(View.GONE);
				else
					footViews[VIEW3].setVisibility(View.VISIBLE);
				if (isRefresh)
					contData.clear();
				for (int i = 0; i < len; i++) {
					contData.add(jarr.getJSONObject(i));
				}
				contAdapter.notifyDataSetChanged();
			} else if (isRefresh) {
				tv_nothing[2].setVisibility(View.VISIBLE);
				tv_nothing[VIEW3].setText(ctx.getString(R.string.info_no_recommend_content));
			} else {
				Utils.getInstance().makeToast(R.string.feedback_no_more_content);
				footViews[VIEW3].setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void loadPelredor(final boolean isRefresh) {
		AppContext applicationContext = (AppContext) ctx
				.getApplicationContext();
		if (isRefresh)
			page[currentTab] = 0;

		RequestParams p = new RequestParams();
		p.put("type", "tag");
		p.put("page", page[currentTab] + "");

		handler.sendEmptyMessage(1000);
		tv_nothing[0].setVisibility(View.GONE);
		personlist.setVisibility(View.VISIBLE);
		Web.executeGet(Web.getBaseCloudUrl() + "cloud/recom", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						handler.sendEmptyMessage(1001);
						if (isRefresh)
							personlist.onRefreshComplete();
						setPersonList(json, isRefresh);
						// The page advances after every successful response, including an empty
						// one.
						page[VIEW1]++;
					}

					@Override
					public void onFail(String msg) {
						handler.sendEmptyMessage(1001);
						tv_nothing[0].setVisibility(View.VISIBLE);
						personlist.setVisibility(View.GONE);
						tv_nothing[0].setText(ctx
								.getString(R.string.info_connection_fails));
					}
				});
	}

	/**
	 * As with content, a refresh clears personData before appending. hvLoaded[VIEW1]
	 * becomes true only when at least one tag arrives.
	 */
	private void setPersonList(JSONObject json, boolean isRefresh) {

		tv_nothing[0].setVisibility(View.GONE);
		personlist.setVisibility(View.VISIBLE);

		try {
			JSONArray jarr = json.getJSONArray("tags");
			int len = jarr.length();
			if (len != 0) {
				if (len < 25)
					footViews[VIEW1].setVisibility(View.GONE);
				else {
					footViews[VIEW1].setVisibility(View.VISIBLE);
				}
				if (isRefresh)
					personData.clear();
				for (int i = 0; i < len; i++) {
					personData.add(jarr.getJSONObject(i));
				}
				personAdapter.notifyDataSetChanged();
				hvLoaded[VIEW1] = true;

			} else if (isRefresh) {
				tv_nothing[0].setVisibility(View.VISIBLE);
				tv_nothing[0].setText(ctx.getString(R.string.info_no_recommend_person));
			} else {
				Utils.getInstance().makeToast(R.string.feedback_no_more_content);
				footViews[VIEW1].setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void loadFollowList(final boolean isRefresh) {

		// The followed-tag request pages by the _id of the last row held, not by a page number.
		RequestParams p = new RequestParams();
		p.put("nouse", "");
		if (!isRefresh && !lastId.equals(""))
			p.put("lastId", lastId[1]);

		handler.sendEmptyMessage(1000);
		tv_nothing[1].setVisibility(View.GONE);
		followlist.setVisibility(View.VISIBLE);
		Web.executeGet(Web.getBaseUrl() + "tag/follow", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						handler.sendEmptyMessage(1001);
						if (isRefresh)
							followlist.onRefreshComplete();
						setFollowList(json, isRefresh);
					}

					@Override
					public void onFail(String msg) {
						handler.sendEmptyMessage(1001);
						tv_nothing[1].setVisibility(View.VISIBLE);
						followlist.setVisibility(View.GONE);
						tv_nothing[1].setText(ctx.getString(R.string.feedback_fail_to_load_server_data));
					}
				});
	}

	private void setFollowList(JSONObject json, boolean isRefresh) {

		// The footer is shown at once on refresh. Only a load-more compares the batch with 25 to
		// decide whether to hide it.
		if (isRefresh)
			footViews[1].setVisibility(View.VISIBLE);

		try {
			JSONArray jarr = json.getJSONArray("tags");
			int len = jarr.length();
			if (isRefresh) {
				if (len == 0) {
					followlist.setVisibility(View.GONE);
					tv_nothing[1].setVisibility(View.VISIBLE);
					tv_nothing[1].setText(ctx.getString(R.string.feedback_no_tags_from_follow_yet));
					// Returns before the data is cleared, so an empty refresh leaves the old rows
					// in followData behind the hidden list.
					return;
				} else {
					followlist.setVisibility(View.VISIBLE);
					tv_nothing[1].setVisibility(View.GONE);
				}
			} else {
				if (len < 25)
					footViews[1].setVisibility(View.GONE);
				else {
					footViews[1].setVisibility(View.VISIBLE);
				}
			}

			if (isRefresh)
				followData.clear();
			for (int i = 0; i < len; i++) {
				followData.add(jarr.getJSONObject(i));
			}

			// The cursor is the _id of the last row across all batches. After 25 then 10 rows,
			// that is row 35's _id.
			len = followData.size();
			lastId[1] = followData.get(len - 1).getString("_id");
			followAdapter.notifyDataSetChanged();
			// Fast scroll is on only past 40 rows, e.g. 41 rows turns it on and 40 leaves it off.
			followlist.setFastScrollEnabled(followAdapter.getCount() > 40);
			hvLoaded[VIEW2] = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The first visible row is saved only when scrolling stops, and it is stored under the
		// index of the list that scrolled.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The listener is shared by all three lists, so the list is matched by identity to
			// find its slot.
			for (int i = 0; i < VIEW_MAX_COUNT; i++)
				if (lists[i] == view)
					pos[i] = view.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (currentTab == VIEW2) {
			// Pull-to-refresh is armed only while the first visible index is 0 or 1, and only when
			// the followed-tag page is current.
			followlist.setRefreshState(firstVisibleItem < 2 ? true : false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The clicked list is matched by identity. Tag rows open ConversationActivity with the
		// row's _id under "tid", and content rows open ContentActivity with it under "cid".
		if (parent == personlist) {
			JSONObject item = (JSONObject) personlist.getAdapter().getItem(
					position);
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
		} else if (parent == followlist) {
			JSONObject item = (JSONObject) followlist.getAdapter().getItem(
					position);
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
			// Reads the row through the list's own adapter, which counts the same positions the
			// click reports.
			JSONObject item = (JSONObject) contlist.getAdapter().getItem(
					position);
			try {
				String cid = item.getString("_id");
				Bundle b = new Bundle();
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
		return nodenames[position];
	}

	@Override
	public void onRefresh() {
		loadFollowList(true);
	}

	@Override
	public void onClick(View v) {
		// Both taps act on whichever page is current: the empty text refreshes it, and the view
		// whose id is foot_root loads its next batch.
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
