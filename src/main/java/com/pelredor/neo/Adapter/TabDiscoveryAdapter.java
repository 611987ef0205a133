/*
 * Builds three list pages for a pager (their tags, my tags, contents) and fills them from the
 * cloud service's match, pull and search endpoints. Each page is a MyListView with its own JSON
 * adapter, data list, load-more footer and empty-text view. doSearch and the empty-text and footer
 * clicks call loadData, which picks requestSearch, requestPull or requestMatch from the type
 * field. Each request captures currentTab, appends or replaces that tab's rows, and updates the
 * shared page, hvSearched, footViews and tv_nothing arrays. A tab's slots in lists, footViews and
 * tv_nothing are filled only when getView first inflates it, so a request or initMatchData for a
 * tab must come after that.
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
 * Pager adapter with three fixed tabs (0 their tags, 1 my tags, 2 contents), each backed by its
 * own list, footer and empty-text view. Each request keeps the tab that it was made for, and its
 * response fills that tab's arrays.
 */
public class TabDiscoveryAdapter extends BaseAdapter implements
		TitleProvider, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		MyListView.OnRefreshListener, View.OnClickListener {
	/* Search Types:
	 * 0: search within tag/contents
	 * 1: search something out of my interest -- pull
	 * 2: search match
	 */ 
	public static final int SEARCH = 0;
	public static final int CLOUD = 1;
	public static final int MATCH = 2;
	private static final String TAG = "TabAdapter";
	/**
	 * Size of every per-tab array and the view type count; tab indices VIEW1..VIEW3 must stay
	 * below it.
	 */
	private static final int VIEW_MAX_COUNT = 3;
	/**
	 * Indexed by tab and filled in setListViews; a slot stays null until getView has inflated that
	 * tab.
	 */
	MyListView[] lists = new MyListView[VIEW_MAX_COUNT];
	private static final int VIEW1 = 0;
	private static final int VIEW2 = 1;
	private static final int VIEW3 = 2;
	private Context ctx;
	private String[] nodenames;
	MyListView mylist, contlist, themlist;
	TagJsonAdapter themAdapter, meAdapter;
	ContentJsonAdapter contAdapter;
	private LayoutInflater mInflater;
	Handler handler;
	View[] footViews = new View[VIEW_MAX_COUNT];
	TextView[] tv_nothing = new TextView[VIEW_MAX_COUNT];
	/**
	 * Set by getView on every call, by setCurrent and by doSearch. Requests read it to choose func
	 * and page, then copy it into a final local so a response still fills the tab it was made for
	 * after the user switches tabs.
	 */
	int currentTab;
	/**
	 * First visible row per tab, saved when scrolling stops and restored as the selection when the
	 * tab's view is built.
	 */
	int[] pos = { 0, 0, 0 };
	/**
	 * Next page index per tab: a refresh response sets it to 0 and the following increment makes
	 * it 1, so the next load-more asks for page 1.
	 */
	int[] page = { 0, 0, 0 };
	/**
	 * Per-tab flag that makes doSearch skip a tab that already has results; set after a non-empty
	 * pull or search response or by initMatchData, and cleared only by resetSearchStatus.
	 */
	boolean[] hvSearched = { false, false, false };
	/**
	 * These lists are handed to the adapters in the constructor, so adding or clearing here
	 * followed by notifyDataSetChanged is what updates the visible rows.
	 */
	List<JSONObject> themData = new ArrayList<JSONObject>();
	List<JSONObject> meData = new ArrayList<JSONObject>();
	List<JSONObject> contData = new ArrayList<JSONObject>();
	String tid; // for match page
	String searchword = "";
	String quid = null; // sent as "quid" when pulling discovery data
	/**
	 * Sent by requestPull only when non-null; doSearch only ever overwrites it with a non-null
	 * value.
	 */
	String cdtm = null;
	int type; 
	// 0: SEARCH search within tag/contents, 
	// 1: CLOUD search something out of my interest -- pull
	// 2: MATCH search match
	boolean isSearchCont;

	/**
	 * Creates the three row adapters over the shared data lists; no views exist until getView is
	 * called for each position.
	 */
	public TabDiscoveryAdapter(Context ctx, String[] nodenames, Handler handler) {
		super();
		this.ctx = ctx;
		this.nodenames = nodenames;
		this.handler = handler;
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		meAdapter = new TagJsonAdapter(ctx, true, meData, true);
		themAdapter = new TagJsonAdapter(ctx, true, themData, false);
		contAdapter = new ContentJsonAdapter(ctx, contData, true);
	}

	/**
	 * Returning the position as the type gives each tab its own recycling pool, so a convertView
	 * passed back is always the same tab's layout. With three view types this only holds for
	 * positions 0 to 2.
	 */
	@Override
	public int getItemViewType(int position) {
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

	/**
	 * Inflates and wires a tab only when no view is recycled; a position outside 0..2 with no
	 * convertView returns null. currentTab is overwritten on every call, including for recycled
	 * views.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		currentTab = position;
		if (convertView == null) {
			switch (position) {
			case VIEW1:
				convertView = mInflater.inflate(R.layout.flip_item_list_their,
						null);
				setListViews(VIEW1, convertView, themlist, R.id.list_result, themAdapter);
				break;
			case VIEW2:
				convertView = mInflater.inflate(R.layout.flip_item_list_my,
						null);
				setListViews(VIEW2, convertView, mylist, R.id.list_result, meAdapter);
				break;
			case VIEW3:
				convertView = mInflater.inflate(R.layout.flip_item_list_cont,
						null);
				setListViews(VIEW3, convertView, contlist, R.id.list_result,
						contAdapter);
				break;
			}
		}
		return convertView;
	}

	/**
	 * Looks up the list by id, attaches the adapter and this object as scroll and click listener,
	 * restores the saved position and stores the list, empty-text view and a fresh footer in the
	 * id's slots. The footer starts hidden; responses show it when a full page arrives.
	 */
	private void setListViews(int id, View convertView, MyListView listView,
			int view, ArrayAdapter<JSONObject> adapter) {
		MyListView listView1 = (MyListView) convertView
				.findViewById(view);
		listView1.setAdapter(adapter);
		listView1.setOnScrollListener(this);
		listView1.setOnItemClickListener(this);
		listView1.setSelection(pos[id]);
		setListDivide(listView1);
		lists[id] = listView1;
		tv_nothing[id] = (TextView) convertView.findViewById(R.id.tv_nothing);
		tv_nothing[id].setOnClickListener(this);
		footViews[id] = LayoutInflater.from(ctx).inflate(
				R.layout.item_foot_load_more, null);
		listView1.addFooterView(footViews[id]);
		footViews[id].setOnClickListener(this);
		footViews[id].setVisibility(View.GONE);
	}

	@Override
	public String getTitle(int position) {
		return nodenames[position];
	}

	/**
	 * Transparent cache hint and no divider, plus fast scrolling.
	 */
	private void setListDivide(ListView lv) {
		lv.setCacheColorHint(0);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setFastScrollEnabled(true);
	}

	/**
	 * Under CLOUD, tabs 0 and 1 always pull; tab 2 searches only when isSearchCont is set. MATCH
	 * ignores isRefresh and always sends page[currentTab].
	 */
	private void loadData(boolean isRefresh) {
		switch(type) {
		case SEARCH:
			requestSearch(isRefresh);
			break;
		case CLOUD:
			if(currentTab != 2) {
				// list for tags
				requestPull(isRefresh);
			} else {
				if(isSearchCont) {
					requestSearch(isRefresh);
				} else {
					requestPull(isRefresh);
				}
				
			}
			break;
		case MATCH:
			requestMatch();
			break;
		}
	}


	/**
	 * Appends the three arrays of one match response without clearing, sets each tab's empty text
	 * and footer, then marks all tabs searched on page 1. A missing key throws JSONException: tabs
	 * filled before it keep their rows, but the flags and pages are left unset.
	 */
	public void initMatchData(JSONObject json) {
		try {
			JSONArray tagsArr = json.getJSONArray("tags");
			for (int i = 0, lenTags = tagsArr.length(); i < lenTags; i++) {
				themData.add(tagsArr.getJSONObject(i));
			}
			themAdapter.notifyDataSetChanged();
			initEmptyInfoForMatch(0, tagsArr.length(), true);

			JSONArray meArr = json.getJSONArray("my");
			for (int i = 0, lenMe = meArr.length(); i < lenMe; i++) {
				meData.add(meArr.getJSONObject(i));
			}
			meAdapter.notifyDataSetChanged();
			initEmptyInfoForMatch(1, meArr.length(), true);

			JSONArray contArr = json.getJSONArray("contents");
			for (int i = 0, lenCont = contArr.length(); i < lenCont; i++) {
				contData.add(contArr.getJSONObject(i));
			}
			contAdapter.notifyDataSetChanged();
			initEmptyInfoForMatch(2, contArr.length(), true);
			
			hvSearched[VIEW3] = hvSearched[VIEW2] = hvSearched[VIEW1] = true;
			page[VIEW3] = page[VIEW2] = page[VIEW1] = 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Match request for the current tab. The empty text is hidden before sending, and a failure
	 * replaces the list with the connection-failure text.
	 */
	private void requestMatch() {
		AppContext app = (AppContext) ctx.getApplicationContext();
		RequestParams p = new RequestParams();
		p.put("tid", tid);
		p.put("flag", "2");
		// Maps tab to func: tab 0 sends "1", tab 1 sends "3", tab 2 sends "2".
		p.put("func", String.valueOf(new int[] { 1, 3, 2 }[currentTab]));
		p.put("page", String.valueOf(page[currentTab]));
		handler.sendEmptyMessage(1000);
		tv_nothing[currentTab].setVisibility(View.GONE);
		final int tab = currentTab;
		Web.executeGet(Web.getBaseCloudUrl() + "match", p,
			new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				handler.sendEmptyMessage(1002);
				try {
					JSONArray jarr = new JSONArray();
					int len = 0;
					// The captured tab decides which response key is read and which list grows;
					// the other two keys are not required here.
					switch (tab) {
					case VIEW1:
						jarr = json.getJSONArray("tags");
						len = jarr.length();
						for (int i = 0; i < len; i++) {
							themData.add(jarr.getJSONObject(i));
						}
						themAdapter.notifyDataSetChanged();
						break;
					case VIEW2:
						jarr = json.getJSONArray("my");
						len = jarr.length();
						for (int i = 0; i < len; i++) {
							meData.add(jarr.getJSONObject(i));
						}
						meAdapter.notifyDataSetChanged();
						break;
					case VIEW3:
						jarr = json.getJSONArray("contents");
						len = jarr.length();
						for (int i = 0; i < len; i++) {
							contData.add(jarr.getJSONObject(i));
						}
						contAdapter.notifyDataSetChanged();
						break;
					}
					//	Set footer view as gone if size < 25
					//	else increase current page number by 1
					//	, add footer view and set visibility.
					if(len == 25) {
						page[tab] += 1;
						footViews[tab].setVisibility(View.VISIBLE);
					} else {
						footViews[tab].setVisibility(View.GONE);
					}
					// An empty page only shows a toast; the existing rows, empty text and page
					// number stay as they were.
					if(len == 0) {
						Utils.getInstance().makeToast(R.string.feedback_no_more_content);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Unlike the pull and search failure handlers, this leaves the footer's visibility
			// unchanged.
			@Override
			public void onFail(String message) {
				handler.sendEmptyMessage(1001);
				tv_nothing[tab].setVisibility(View.VISIBLE);
				lists[tab].setVisibility(View.GONE);
				tv_nothing[tab].setText(ctx
						.getString(R.string.info_connection_fails));
			}
		});
	}

	/**
	 * The footer is shown while a refresh is running. The local String[] named type shadows the
	 * int field inside this method.
	 */
	private void requestPull(final boolean isRefresh) {
		if(isRefresh) {
			footViews[currentTab].setVisibility(View.VISIBLE);
		}
		AppContext app = (AppContext) ctx.getApplicationContext();
		String[] funcs = { "2", "1", "2" };
		String[] type = { "tag", "tag", "content" };
		RequestParams p = new RequestParams();
		p.put("word", searchword);
		p.put("func", funcs[currentTab]);
		p.put("type", type[currentTab]);
		// Example: a refresh sends "0"; its non-empty response sets page[tab] to 1, so pressing
		// the footer next sends "1".
		p.put("page", isRefresh ? "0" : String.valueOf(page[currentTab]));
		// cdtm and quid are added only when non-null, so a null value leaves the parameter out.
		if (cdtm != null) {
			p.put("cdtm", this.cdtm);
		}
		if (quid != null) {
			p.put("quid", quid);
		}
		handler.sendEmptyMessage(1001);
		final int tab = currentTab;
		Web.executeGet(Web.getBaseCloudUrl() + "cloud/pull", p,
			new Web.CallBack() {
				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					handler.sendEmptyMessage(1004);
					try {
						JSONArray jArr;
						if (tab == 2) {
							jArr = json.getJSONArray("contents");
						} else {
							jArr = json.getJSONArray("tags");
						}
						int len = jArr.length();
						// No rows: on refresh the tab shows its no-result text; on load-more a
						// toast appears and the rows are kept. page and hvSearched are untouched,
						// so a later doSearch will try this tab again.
						if(len == 0) {
							if(isRefresh) {
								setInfoForNoResultOfRefresh(tab);
							} else {
								Utils.getInstance().makeToast(R.string.feedback_no_more_content);
							}
							return ;
						} else {
							tv_nothing[tab].setVisibility(View.GONE);
							lists[tab].setVisibility(View.VISIBLE);
						}
						if(isRefresh) {
							page[tab] = 0;
						}
						// A short page hides the footer; a full page of 25 leaves it as it was,
						// which after a refresh is visible.
						if(len < 25) {
							footViews[tab].setVisibility(View.GONE);
						}
						switch (tab) {
						case VIEW1:
							if(isRefresh) {
								themData.clear();
							}
							for (int i = 0; i < len; i++) {
								themData.add(jArr.getJSONObject(i));
							}
							themAdapter.notifyDataSetChanged();
							break;
						case VIEW2:
							if(isRefresh) {
								meData.clear();
							}
							for (int i = 0; i < len; i++) {
								meData.add(jArr.getJSONObject(i));
							}
							meAdapter.notifyDataSetChanged();
							break;
						case VIEW3:
							if(isRefresh) {
								contData.clear();
							}
							for (int i = 0; i < len; i++) {
								contData.add(jArr.getJSONObject(i));
							}
							contAdapter.notifyDataSetChanged();
							break;
						}
						page[tab] += 1;
						hvSearched[tab] = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Hides the footer and swaps the list for the connection-failure text on the tab
				// that made the request.
				@Override
				public void onFail(String message) {
					handler.sendEmptyMessage(1002);
					footViews[tab].setVisibility(View.GONE);
					tv_nothing[tab].setVisibility(View.VISIBLE);
					lists[tab].setVisibility(View.GONE);
					tv_nothing[tab].setText(ctx
							.getString(R.string.info_connection_fails));
				}
			});
	}

	// This method will initialize the empty information for ListView.
	private void initEmptyInfoForMatch(int tabId, int len, boolean isRefresh) {
		if (len == 0) {
			int infoid = 0;
			if (tabId == 0) {
				infoid = R.string.feedback_no_match_person;
			} else if (tabId == 1) {
				infoid = R.string.feedback_no_match_results;
			} else {
				infoid = R.string.feedback_no_match_content;
			}
			tv_nothing[tabId].setVisibility(View.VISIBLE);
			lists[tabId].setVisibility(View.GONE);
			tv_nothing[tabId].setText(infoid);
		} else {
			tv_nothing[tabId].setVisibility(View.GONE);
			lists[tabId].setVisibility(View.VISIBLE);
		}
		if(isRefresh) {
			page[tabId] = 0;
		}
		if (len < 25) {
			footViews[tabId].setVisibility(View.GONE);
		} else {
			footViews[tabId].setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same per-tab messages as initEmptyInfoForMatch, but the footer is left alone.
	 */
	private void setInfoForNoResultOfRefresh(int tab) {
		int infoid = 0;
		if (tab == 0) {
			infoid = R.string.feedback_no_match_person;
		} else if (tab == 1) {
			infoid = R.string.feedback_no_match_results;
		} else {
			infoid = R.string.feedback_no_match_content;
		}
		tv_nothing[tab].setVisibility(View.VISIBLE);
		lists[tab].setVisibility(View.GONE);
		tv_nothing[tab].setText(infoid);
	}

	/**
	 * Sends the query as "words", not "word" as the pull does, with func "2", "1" or "3" per tab.
	 * The response's "cloud" array is saved under key_related_tags before the tab's rows are read.
	 */
	private void requestSearch(final boolean isRefresh) {
		if(isRefresh) {
			footViews[currentTab].setVisibility(View.VISIBLE);
		}
		final AppContext app = (AppContext) ctx.getApplicationContext();
		String[] funcs = { "2", "1", "3" };
		RequestParams p = new RequestParams();
		p.put("words", searchword);
		p.put("func", funcs[currentTab]);
		p.put("page", isRefresh ? "0" : String.valueOf(page[currentTab]));
		handler.sendEmptyMessage(1001);
		final int tab = currentTab;
		Web.executeGet(Web.getBaseCloudUrl() + "search",p,  
			new Web.CallBack() {
				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					try {
						// If "cloud" is missing, the JSONException branch only sends 1002 and no
						// rows or footer change.
						JSONArray cloudArr = json.getJSONArray("cloud");
						app.setSpString(R.string.key_related_tags,
								cloudArr.toString());
						JSONArray jArr;
						if (tab != 2) {
							jArr = json.getJSONArray("tags");
						} else {
							jArr = json.getJSONArray("contents");
						}
						// 1003 is sent only once both the cloud array and the tab's array have
						// been read.
						handler.sendEmptyMessage(1003);
						int len = jArr.length();
						if(len == 0) {
							if(isRefresh) {
								setInfoForNoResultOfRefresh(tab);
							} else {
								Utils.getInstance().makeToast(R.string.feedback_no_more_content);
							}
							return ;
						} else {
							tv_nothing[tab].setVisibility(View.GONE);
							lists[tab].setVisibility(View.VISIBLE);
						}
						if(isRefresh) {
							page[tab] = 0;
						}
						// Same footer rule as the pull: fewer than 25 rows means no further page
						// is offered.
						if(len < 25) {
							footViews[tab].setVisibility(View.GONE);
						}
						switch (tab) {
						case VIEW1:
							if(isRefresh) {
								themData.clear();
							}
							for (int i = 0; i < len; i++) {
								themData.add(jArr.getJSONObject(i));
							}
							themAdapter.notifyDataSetChanged();
							break;
						case VIEW2:
							if(isRefresh) {
								meData.clear();
							}
							for (int i = 0; i < len; i++) {
								meData.add(jArr.getJSONObject(i));
							}
							meAdapter.notifyDataSetChanged();
							break;
						case VIEW3:
							if(isRefresh) {
								contData.clear();
							}
							for (int i = 0; i < len; i++) {
								contData.add(jArr.getJSONObject(i));
							}
							contAdapter.notifyDataSetChanged();
							break;
						}
						page[tab] += 1;
						hvSearched[tab] = true;
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1002);
					}
				}

				@Override
				public void onFail(String message) {
					handler.sendEmptyMessage(1002);
					footViews[tab].setVisibility(View.GONE);
					tv_nothing[tab].setVisibility(View.VISIBLE);
					lists[tab].setVisibility(View.GONE);
					tv_nothing[tab].setText(ctx
							.getString(R.string.info_connection_fails));
				}
		});
	}

	/**
	 * A null word does nothing. Otherwise type, isSearchCont and a non-null cdtm are stored even
	 * if the tab is already filled. A load starts only when the tab has not been searched.
	 * Example: doSearch("x", 1, SEARCH, false, null) on an unsearched tab 1 sets searchword to "x"
	 * and calls requestSearch(true), which sends func "1", page "0".
	 */
	public void doSearch(String word, int currentTab, int type, boolean isSearchCont,
			String cdtm) {
		if (word != null) {
			if (cdtm != null) {
				this.cdtm = cdtm;
			}
			this.type = type;
			this.isSearchCont = isSearchCont;
			if (!hvSearched[currentTab]) {
				this.currentTab = currentTab;
				if(type == MATCH) {
					tid = word;
				} else {
					searchword = word;
				}
				loadData(true);
			}
		}
	}

	/**
	 * Clears the flags and pages but not the data lists or saved scroll positions; a refresh by
	 * pull or search clears a tab's list only when its response has rows.
	 */
	public void resetSearchStatus() {
		hvSearched[VIEW3] = hvSearched[VIEW2] = hvSearched[VIEW1] = false;
		page[VIEW3] = page[VIEW2] = page[VIEW1] = 0;
	}

	/**
	 * Chooses the tab that the next loadData, including the empty-text and footer clicks, targets.
	 */
	public void setCurrent(int num) {
		currentTab = num;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Indices outside 0..2 give false instead of throwing.
	 */
	public boolean isTabFilled(int i) {
		return (i >= 0 && i <= 2) ? hvSearched[i] : false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The first visible row is saved only when scrolling stops, for the list that scrolled.
		if (scrollState == SCROLL_STATE_IDLE) {
			// Any view that is not the first or second list is treated as the contents tab.
			int id = view == lists[VIEW1] ? VIEW1 : view == lists[VIEW2] ? VIEW2 : VIEW3;
			pos[id] = view.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * The tab is found by the identity of the list. The click position is reduced by one before
	 * indexing the adapter, so row 1 maps to item 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject referJobj;
		switch (parent == lists[VIEW1] ? VIEW1 : parent == lists[VIEW2] ? VIEW2 : VIEW3) {
		// Tag rows open ConversationActivity with the row's "_id" as "tid".
		case VIEW1:
			referJobj = themAdapter.getItem(position - 1);
			try {
				String tid = referJobj.getString("_id");
				Bundle b = new Bundle();
				b.putString("tid", tid);
				Intent i = new Intent(ctx, ConversationActivity.class);
				i.putExtras(b);
				ctx.startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case VIEW2:
			referJobj = meAdapter.getItem(position - 1);
			try {
				String tid = referJobj.getString("_id");
				Bundle b = new Bundle();
				b.putString("tid", tid);
				Intent i = new Intent(ctx, ConversationActivity.class);
				i.putExtras(b);
				ctx.startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case VIEW3:
			referJobj = contAdapter.getItem(position - 1);
			try {
				Bundle b = new Bundle();
				String _id = "-1";
				// A 24-character _id is passed as "cid"; otherwise cid stays "-1" and the row's
				// "cont" and "url" are sent as "reason" and "url".
				if(referJobj.getString("_id").length() == 24) {
					_id = referJobj.getString("_id");
				} else {
					b.putString("reason", referJobj.getString("cont"));
					b.putString("url", referJobj.getString("url"));
				}
				b.putString("cid", _id);
				b.putBoolean("isEssayPage", true);
				
				Intent i = new Intent(ctx, ContentActivity.class);
				i.putExtras(b);
				ctx.startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Read by requestPull; setting null drops the "quid" parameter from later pulls.
	 */
	public void setQuid(String s) {
		this.quid = s;
	}

	/**
	 * Read by requestMatch; doSearch with type MATCH also writes it.
	 */
	public void setTid(String s) {
		this.tid = s;
	}

	/**
	 * Tapping the empty text reloads from page 0, and tapping the footer loads the next page. Both
	 * act on currentTab, not on the tab whose view was tapped.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tv_nothing:
			loadData(true);
			break;
		case R.id.foot_root:
			loadData(false);
			break;
		}
	}

	
}
