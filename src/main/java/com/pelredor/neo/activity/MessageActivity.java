/*
 * Shows a paged list of messages fetched from the server's message/list endpoint. It reloads from
 * the first page on creation, on a new intent, on pull-to-refresh, after mark-all-read, and on
 * resume when a stored new-message flag is set. Loaded JSON objects pile up in msgData, which the
 * adapter renders, while msgLastId and msgListPos carry the paging cursor and scroll position
 * between loads. Tapping a row opens ConversationActivity and marks that message read both locally
 * and on the server.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.MsgAdapter;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MyListView.OnRefreshListener, AdapterView.OnItemLongClickListener {
	public static final String TAG = "MessageActivity";
	MyListView msglist;
	/**
	 * Shared with MsgAdapter: a refresh clears it and every load appends to it, so rows keep the
	 * order the server returned them in.
	 */
	List<JSONObject> msgData = new ArrayList<JSONObject>();
	MsgAdapter msgAdapter;
	View msgFootView;
	/**
	 * First visible row, captured whenever scrolling stops and restored after each append so that
	 * a load does not jump the list back to the top.
	 */
	int msgListPos;
	/**
	 * _id of the last message received, sent as lastId to fetch the next page; an empty page
	 * leaves it unchanged.
	 */
	String msgLastId;
	private static final int MENU_MARK_READ = 32;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_msg);
		setView();
		pocessData(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		pocessData(intent);
	}

	private void pocessData(Intent intent) {
		loadMsgList(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before loading, so each time it is set it triggers at most one
		// reload.
		if (app.getSpBoolean(R.string.key_has_new_msg)) {
			app.setSpBoolean(R.string.key_has_new_msg, false);
			loadMsgList(true);
		}
	}

	private void setView() {
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);

		TextView tv_title = (TextView) findViewById(R.id.bar_title);
		tv_title.setText(getString(R.string.page_title_msg));

		View footView = LayoutInflater.from(this).inflate(R.layout.item_foot_load_more, null);
		footView.setOnClickListener(this);
		msglist = (MyListView) findViewById(R.id.msgList);
		msgFootView = LayoutInflater.from(this).inflate(R.layout.item_foot_load_more, null);
		msgFootView.setOnClickListener(this);
		// Only msgFootView is attached to the list; footView is inflated from the same layout but
		// is not added here.
		msglist.addFooterView(msgFootView);
		msglist.setOnScrollListener(this);
		msglist.setOnItemClickListener(this);
		msglist.setonRefreshListener(this);
		msgAdapter = new MsgAdapter(this, msgData);
		msglist.setAdapter(msgAdapter);
	}

	/** load messages **/
	private void loadMsgList(final boolean isRefresh) {
		RequestParams p = new RequestParams();
		// A refresh sends no cursor, only a placeholder parameter, so the server starts from the
		// first page; loading more passes msgLastId instead.
		if (isRefresh) {
			p.put("nouse", "");
		} else {
			p.put("lastId", msgLastId);
		}
		showDialog(0);
		Web.executeGet(Web.getBaseUrl() + "message/list", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				// Clearing happens in the callback rather than before the request, so old rows
				// stay visible until the new first page arrives, and a failed refresh keeps them.
				if (isRefresh) {
					msglist.onRefreshComplete();
					msgData.clear();
					msgAdapter.notifyDataSetChanged();
				}
				setMsgList(json);
			}

			@Override
			public void onFail(String error) {
				removeDialog(0);
				if (isRefresh) {
					msglist.onRefreshComplete();
				}
			}
		});
	}

	/** set messages **/
	private void setMsgList(JSONObject json) {
		try {
			JSONArray jArr = json.getJSONArray("msg");
			int len = jArr.length();
			// An empty page means there are no more messages: the footer is hidden and a toast is
			// shown, while the adapter and msgLastId are left as they were.
			if (len != 0) {
				for (int i = 0; i < len; i++) {
					msgData.add(jArr.getJSONObject(i));
				}
				msgAdapter.notifyDataSetChanged();
				msglist.setSelection(msgListPos);
				// For example, a page of 20 items sets msgLastId to item 19's _id, which becomes
				// the cursor for the next load.
				msgLastId = jArr.getJSONObject(len - 1).getString("_id");
			} else {
				msgFootView.setVisibility(View.GONE);
				Utils.getInstance().makeToast(R.string.feedback_no_more_msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	public void onRefresh() {
		loadMsgList(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem uses the list's own position, which the code treats as one row ahead of msgData,
		// hence position - 1 below; for example, position 3 is msgData[2].
		JSONObject j = (JSONObject) msglist.getAdapter().getItem(position);
		try {
			final String tid = j.getJSONObject("sc").getString("id");
			Bundle b = new Bundle();
			b.putString("tid", tid);
			Intent i = new Intent(this, ConversationActivity.class);
			i.putExtras(b);
			startActivity(i);
			// mark item read
			j.put("flag", 0);
			msgData.set(position - 1, j);
			msgAdapter.notifyDataSetChanged();
			final String mid = j.getString("_id");
			RequestParams p = new RequestParams();
			p.put("mid", mid);
			Web.executePost(Web.getBaseUrl() + "message/readone", p, new Web.CallBack() {
				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
				}

				@Override
				public void onFail(String error) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			msgListPos = msglist.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Pull-to-refresh is enabled only while one of the first three rows is at the top of the
		// list.
		msglist.setRefreshState(firstVisibleItem < 3);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.foot_root:
			loadMsgList(false);
			break;
		case R.id.btn_back:
			this.finish();
			break;
		}
	}

	/*** menu stuff - start ***/
	public boolean onCreateOptionsMenu(Menu menu) {
		// MENU_MARK_READ serves as both the item's id and its order.
		menu.add(0, MENU_MARK_READ, 32, R.string.menu_mark_read).setIcon(R.drawable.btn_mark);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MARK_READ:
			// mark all as read.
			markAllMsgRead();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** mark all read **/
	private void markAllMsgRead() {
		RequestParams p = new RequestParams();
		p.put("nouse", "");
		// Only on success is a toast shown and the list reloaded from the first page, so the new
		// read state appears.
		Web.executePost(Web.getBaseUrl() + "message/readall", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				Utils.getInstance().makeToast(R.string.feedback_succeed_mark_all_msg_read);
				loadMsgList(true);
			}

			@Override
			public void onFail(String error) {
			}
		});
	}
}
