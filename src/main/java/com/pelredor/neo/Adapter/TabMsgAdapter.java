/*
 * Serves as the page adapter for a two-page view: position 0 builds a paged list of messages and
 * position 1 a paged list of private messages, each backed by its own JSON list adapter. getView
 * builds each page once and wires its list, empty-state text and load-more footer back to this
 * object, so clicks, scroll stops and row taps all arrive here. load or a tap on the empty text
 * starts a refresh, and the footer requests the next batch; the network callbacks then fill
 * msgData or smsData and notify the inner adapter. currentTab, set by getView, load and
 * setCurrent, decides which page loadList acts on, so it must point at the right page before
 * loading.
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
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.activity.PrtMsgActivity;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;
import com.pelredor.neo.view.TitleProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMsgAdapter extends BaseAdapter implements TitleProvider,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		MyListView.OnRefreshListener, View.OnClickListener {

	private static final String TAG = "TabMsgAdapter";
	/**
	 * Per-page slots indexed by VIEW1 (0) and VIEW2 (1), filled in setListViews when getView
	 * builds each page.
	 */
	MyListView[] lists = new MyListView[2];

	View[] footViews = new View[2];

	int[] page = new int[2]; // 第几页
	/**
	 * First visible row of each list, saved when scrolling stops and restored by setSelection when
	 * the page is built.
	 */
	int[] pos = new int[2];
	boolean[] hvLoaded = new boolean[2]; // 判断是否加载过了

	/**
	 * These lists are handed to msgAdapter and smsAdapter in the constructor, so adding or
	 * clearing here and then calling notifyDataSetChanged updates what the lists show.
	 */
	List<JSONObject> msgData = new ArrayList<JSONObject>();
	List<JSONObject> smsData = new ArrayList<JSONObject>();
	TextView[] tv_nothing = new TextView[2];

	private Context ctx;
	private String[] nodenames;
	private LayoutInflater mInflater;
	MsgAdapter msgAdapter;
	SmsJsonAdapter smsAdapter;
	Handler handler;
	private static final int VIEW1 = 0;
	private static final int VIEW2 = 1;
	private static final int VIEW_MAX_COUNT = 2;

	public TabMsgAdapter(Context ctx, String[] nds, Handler handler) {
		this.ctx = ctx;
		this.nodenames = nds;
		this.handler = handler;
		this.mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.msgAdapter = new MsgAdapter(ctx, msgData);
		this.smsAdapter = new SmsJsonAdapter(ctx, smsData);
	}

	@Override
	public int getItemViewType(int position) {
		// View types must lie in 0..getViewTypeCount()-1, so positions 0 and 1 map to types 0 and
		// 1, and a recycled view is only offered back to its own page.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_MAX_COUNT;
	}

	@Override
	public int getCount() {
		// One page per name passed in; getTitle returns null, so the names only set the count.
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

	MyListView msglist;
	MyListView smslist;

	int currentTab;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Set before the null check, so currentTab follows the last page the framework asked for,
		// even when a recycled view is returned.
		this.currentTab = position;
		// A page is built only on first request; a reused convertView already has its list, footer
		// and listeners set up. Positions other than 0 and 1 build nothing.
		if (convertView == null) {
			switch (position) {
			case VIEW1:
				convertView = mInflater.inflate(R.layout.flip_item_list_my,
						null);
				msglist = (MyListView) convertView
						.findViewById(R.id.list_result);
				setListViews(VIEW1, convertView, msglist, msgAdapter);
				break;

			case VIEW2:
				convertView = mInflater.inflate(R.layout.flip_item_list_cont,
						null);
				smslist = (MyListView) convertView
						.findViewById(R.id.list_result);
				setListViews(VIEW2, convertView, smslist, smsAdapter);
				break;

			default:
				break;
			}
		}
		return convertView;
	}

	private void setListViews(int id, View convertView, MyListView listView,
			ArrayAdapter<JSONObject> adapter) {
		// Wires one page: this object becomes scroll and item-click listener, the saved scroll
		// position is restored, and the empty text and a hidden load-more footer are stored in the
		// id slot and routed to onClick.
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		listView.setSelection(pos[id]);

		setListDivide(listView);

		lists[id] = listView;
		tv_nothing[id] = (TextView) convertView.findViewById(R.id.tv_nothing);
		tv_nothing[id].setOnClickListener(this);

		footViews[id] = LayoutInflater.from(ctx).inflate(
				R.layout.item_foot_load_more, null);
		listView.addFooterView(footViews[id]);
		footViews[id].setOnClickListener(this);
		// The footer stays hidden until a loaded batch has 25 or more rows.
		footViews[id].setVisibility(View.GONE);
	}

	/**
	 * 将列表的分隔线设置为0
	 * 
	 * @param lv
	 */
	private void setListDivide(ListView lv) {
		// A cache color hint of 0 makes the list draw a transparent background while scrolling.
		lv.setCacheColorHint(0);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setFastScrollEnabled(true);
	}

	/**
	 * 加载
	 * 
	 * @param currentTab
	 */
	public void load(int currentTab) {
		MLog.i(TAG, "currentTab=" + currentTab);
		this.currentTab = currentTab;
		// A refresh here is dropped by loadMsg or loadSms when the page already has data and no
		// push flag is set.
		loadList(true);
	}

	public void setCurrent(int num) {
		this.currentTab = num;
	}

	private void loadList(boolean isRefresh) {
		// Dispatches on currentTab, not on the view that was tapped, so onClick relies on
		// currentTab already naming the page whose text or footer was tapped.
		switch (currentTab) {
		case VIEW1:
			loadMsg(isRefresh);
			break;

		case VIEW2:
			loadSms(isRefresh);
			break;

		default:
			break;
		}
	}

	/**
	 * 加载私信
	 * 
	 * @param isRefresh
	 */
	private void loadSms(final boolean isRefresh) {
		AppContext app = (AppContext) ctx.getApplicationContext();

		// 消息推送是否来过私信
		if (app.getSpBoolean(R.string.key_has_new_sms)) {
			app.setSpBoolean(R.string.key_has_new_sms, false);
		} else if (hvLoaded[1] && isRefresh) {
			return;
		}

		// A refresh restarts paging at 0; the request sends the current page number as p.
		if (isRefresh)
			page[currentTab] = 0;

		RequestParams params = new RequestParams();
		params.put("p", page[currentTab] + "");

		// Message 1000 is sent before the request and 1001 in both callbacks, so the handler gets
		// one of each per request.
		handler.sendEmptyMessage(1000);
		tv_nothing[1].setVisibility(View.GONE);
		smslist.setVisibility(View.VISIBLE);

		Web.executeGet(Web.getBaseUrl() + "sms", params, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				handler.sendEmptyMessage(1001);

				if (isRefresh)
					smslist.onRefreshComplete();

				setSmsList(json, isRefresh);
				// Advanced only on success: a refresh sends p=0 and leaves page at 1, then the
				// footer sends p=1 and leaves it at 2.
				page[VIEW2]++;
			}

			@Override
			public void onFail(String info) {
				handler.sendEmptyMessage(1001);

				// On failure the list is hidden and the connection error shown in the empty text;
				// tapping that text retries with a refresh.
				tv_nothing[1].setVisibility(View.VISIBLE);
				smslist.setVisibility(View.GONE);
				tv_nothing[1].setText(ctx
						.getString(R.string.info_connection_fails));
			}
		});
	}

	/**
	 * 设置私信列表
	 * 
	 * @param json
	 * @param isRefresh
	 */
	private void setSmsList(JSONObject json, boolean isRefresh) {
		// A non-empty sms array replaces the rows on refresh or appends on load-more; e.g. 25 rows
		// show the footer, 12 hide it. An empty array shows the no-messages text on refresh, or a
		// toast on load-more. A missing array is only logged and the rows stay as they were.
		tv_nothing[1].setVisibility(View.GONE);
		int len;
		try {
			JSONArray jarr = json.getJSONArray("sms");
			len = jarr.length();
			if (len != 0) {

				if (len < 25) {
					footViews[VIEW2].setVisibility(View.GONE);
				} else {
					footViews[VIEW2].setVisibility(View.VISIBLE);
				}

				if (isRefresh)
					smsData.clear();
				for (int i = 0; i < len; i++)
					smsData.add(jarr.getJSONObject(i));
				smsAdapter.notifyDataSetChanged();
				hvLoaded[1] = true;

			} else {
				if (isRefresh) {
					tv_nothing[1].setVisibility(View.VISIBLE);
					tv_nothing[1].setText(ctx
							.getString(R.string.info_no_prt_msg));
				} else {
					Utils.getInstance().makeToast(R.string.info_no_more_prt_msg);
					footViews[VIEW2].setVisibility(View.GONE);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Id of the last message row received, sent as lastId on load-more and replaced whenever a
	 * non-empty batch arrives.
	 */
	String msgLastId;

	/**
	 * 加载消息
	 * 
	 * @param isRefresh
	 */
	private void loadMsg(final boolean isRefresh) {

		AppContext app = (AppContext) ctx.getApplicationContext();

		// 消息推送是否来过消息
		if (app.getSpBoolean(R.string.key_has_new_msg)) {
			app.setSpBoolean(R.string.key_has_new_msg, false);
		} else if (hvLoaded[0] && isRefresh) {
			return;
		}

		RequestParams params = new RequestParams();

		// Messages page by last id rather than by page number: a refresh sends a placeholder nouse
		// parameter, and a load-more sends the stored last id.
		if (isRefresh) {
			params.put("nouse", "");
		} else {
			params.put("lastId", msgLastId);
		}

		handler.sendEmptyMessage(1000);
		tv_nothing[0].setVisibility(View.GONE);
		msglist.setVisibility(View.VISIBLE);
		Web.executeGet(Web.getBaseUrl() + "message/list", params,
				new Web.CallBack() {
					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						handler.sendEmptyMessage(1001);
						// Rows are cleared only in the success callback, so a failed refresh keeps
						// the old rows.
						if (isRefresh) {
							msglist.onRefreshComplete();
							msgData.clear();
						}

						setMsgList(json, isRefresh);
					}

					@Override
					public void onFail(String info) {
						handler.sendEmptyMessage(1001);
						tv_nothing[0].setVisibility(View.VISIBLE);
						msglist.setVisibility(View.GONE);
						tv_nothing[0].setText(ctx
								.getString(R.string.info_connection_fails));
					}
				});
	}

	/**
	 * 设置消息
	 * 
	 * @param json
	 * @param isRefresh
	 */
	private void setMsgList(JSONObject json, boolean isRefresh) {
		// Unlike setSmsList this always appends; clearing for a refresh has already happened in
		// loadMsg's callback.
		tv_nothing[0].setVisibility(View.GONE);
		msglist.setVisibility(View.VISIBLE);
		int len;
		try {
			JSONArray jarr = json.getJSONArray("msg");
			len = jarr.length();
			if (len != 0) {
				if (len < 25) {
					footViews[VIEW1].setVisibility(View.GONE);
				} else {
					footViews[VIEW1].setVisibility(View.VISIBLE);
				}

				for (int i = 0; i < len; i++)
					msgData.add(jarr.getJSONObject(i));

				// The last element's _id becomes the starting point for the next load-more
				// request.
				msgLastId = jarr.getJSONObject(len - 1).getString("_id");

				msgAdapter.notifyDataSetChanged();

				hvLoaded[0] = true;
			} else {

				if (isRefresh) {
					tv_nothing[0].setVisibility(View.VISIBLE);
					tv_nothing[0].setText(ctx
							.getString(R.string.feedback_no_msg));
				} else {
					Utils.getInstance().makeToast(R.string.feedback_no_more_msg);
					footViews[VIEW1].setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == 0) {
			// 0 is SCROLL_STATE_IDLE; the position is stored for the list that scrolled.
			int id = view == lists[VIEW2] ? VIEW2 : VIEW1;
			pos[id] = view.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The parent is compared with the stored lists to tell the two pages apart.
		if (parent == msglist) {
			JSONObject item = (JSONObject) msglist.getAdapter().getItem(
					position);
			try {
				// The conversation id comes from the nested sc object; if a key is missing,
				// JSONException is logged and nothing opens.
				String tid = item.getJSONObject("sc").getString("id");
				Bundle bundle = new Bundle();
				bundle.putString("tid", tid);
				Intent intent = new Intent();
				intent.setClass(ctx, ConversationActivity.class);
				intent.putExtras(bundle);
				ctx.startActivity(intent);

				// 本地设为已读
				item.put("flag", 0);
				// Setting flag 0 on the shared row object makes the re-rendered list show it as
				// read at once; the readone request's result is ignored.
				msgAdapter.notifyDataSetChanged();

				// 通过接口设为已读
				String mid = item.getString("_id");
				RequestParams params = new RequestParams();
				params.put("mid", mid);

				Web.executePost(Web.getBaseUrl() + "message/readone", params,
						new Web.CallBack() {
							@Override
							public void setData(JSONObject json,
									AsyncHttpClient client) {
							}

							@Override
							public void onFail(String info) {
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (parent == smslist) {
			JSONObject item = (JSONObject) smslist.getAdapter().getItem(
					position);
			try {
				// Private messages open with the other party's id and the message id, and the read
				// flag is changed only locally.
				String mid = item.getString("_id");
				Intent intent = new Intent();
				intent.setClass(ctx, PrtMsgActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("quid", getQuid(item));
				bundle.putString("mid", mid);
				intent.putExtras(bundle);
				ctx.startActivity(intent);

				// 设为已读
				item.put("flag", 0);
				smsAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 根据两id，判断出私信的对方id
	 * 
	 * @param j
	 * @return
	 */
	private String getQuid(JSONObject j) throws JSONException {
		AppContext app = (AppContext) ctx.getApplicationContext();
		// If the stored user id equals fr._id the user sent the message, so the other party is
		// to._id; otherwise fr._id. E.g. user u1, fr u1, to u2 gives u2; fr u3 gives u3.
		return (app.getSpString(R.string.key_user_uid)).equals(j.getJSONObject(
				"fr").getString("_id")) ? j.getJSONObject("to").getString("_id")
				: j.getJSONObject("fr").getString("_id");
	}

	@Override
	public String getTitle(int position) {
		// No titles are provided; every position returns null.
		return null;
	}

	@Override
	public void onClick(View v) {

		// The footer's click arrives with its inflated root view, matched here by foot_root; the
		// empty text refreshes and the footer loads more, both on the page in currentTab.
		switch (v.getId()) {
		case R.id.tv_nothing:
			loadList(true);
			break;

		case R.id.foot_root:
			loadList(false);
			break;

		default:
			break;
		}
	}

}
