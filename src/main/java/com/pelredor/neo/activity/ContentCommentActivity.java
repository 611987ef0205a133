/*
 * Shows the paged comment list for the item in the "cid" extra, fetched from comment/clist as a
 * "tags" array. A refresh, whether pull-down, first load or a resume with the new-comment flag,
 * omits lastId and replaces the list. Clicking the footer sends the last loaded _id to append the
 * next page. Each reply rebuilds the adapter from the accumulated items and restores the scroll
 * position saved when scrolling last stopped. Tapping a comment opens ConversationActivity; the
 * right button or the empty-list text opens the writing screen.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TagJsonAdapter;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentCommentActivity extends BaseActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MyListView.OnRefreshListener,
		AdapterView.OnItemLongClickListener {

	private static final String TAG = "ContentCommentActivity";
	TextView tvNoComments;
	MyListView commentlist;
	View footView;
	/**
	 * lastId holds the _id of the last item of the latest non-empty page; it is the cursor sent
	 * when loading more.
	 */
	String cid, lastId;
	/**
	 * Accumulates every page loaded since the last refresh.
	 */
	List<JSONObject> cmtData = new ArrayList<JSONObject>();
	/**
	 * First visible position, captured whenever scrolling stops and reapplied after each adapter
	 * swap.
	 */
	int listPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_content_comments);
		// setView runs first because the load callback uses commentlist and footView.
		setView();
		processData(this.getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is not called, so only this call uses the new intent and getIntent still
		// returns the first one.
		processData(intent);
	}
	
	private void processData(Intent intent) {
		cid = intent.getExtras().getString("cid");
		loadList(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (app.getSpBoolean(R.string.key_has_new_comment)) {
			app.setSpBoolean(R.string.key_has_new_comment, false);
			loadList(true);
		}
	}


	private void setView() {
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_right1).setVisibility(View.VISIBLE);
		ImageView btn_tag = (ImageView) findViewById(R.id.btn_right1);
		btn_tag.setImageResource(R.drawable.btn_add_tag_for_content);
		btn_tag.setOnClickListener(this);

		TextView tv_pageTitle = (TextView) findViewById(R.id.bar_title);
		tv_pageTitle.setText(this.getString(R.string.page_title_content_comment));
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_nocomment).setOnClickListener(this);
		tvNoComments = (TextView) findViewById(R.id.tv_nocomment);
		tvNoComments.setVisibility(View.GONE);
		
		commentlist = (MyListView) findViewById(R.id.commentlist);
		commentlist.setCacheColorHint(0);
		commentlist.setDivider(null);
		commentlist.setDividerHeight(0);
		commentlist.setonRefreshListener(this);
		// The footer's clicks reach onClick, which matches it by R.id.foot_root to load the next
		// page.
		this.footView = LayoutInflater.from(this).inflate(R.layout.item_foot_load_more, null);
		commentlist.addFooterView(this.footView);
		this.footView.setOnClickListener(this);
		commentlist.setOnScrollListener(this);
		commentlist.setOnItemClickListener(this);
	}
	
	private void loadList(final boolean isRefresh) {
		RequestParams p = new RequestParams();
		p.put("cid", this.cid);
		// A refresh leaves lastId out, so the server returns the first page.
		if (!isRefresh) {
			p.put("lastId", this.lastId);
		}		
		
		this.showDialog(0);
		
		Web.executeGet(Web.getBaseUrl() + "comment/clist", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						ContentCommentActivity.this.removeDialog(0);
						if (isRefresh) {
							// Only a refresh ends the pull-to-refresh state; footer loads never
							// start it.
							commentlist.onRefreshComplete();
						}
						ContentCommentActivity.this.setTagList(json, isRefresh);
					}
					
					@Override
					public void onFail(String arg1) {
						ContentCommentActivity.this.removeDialog(0);
						if (isRefresh) {
							commentlist.onRefreshComplete();
						}
					}
				});
	}
	
	private void setTagList(JSONObject json, boolean isRefresh) {//true 代表刷新
		JSONArray jarr;
		try {
			// A reply without "tags" throws, is caught, and leaves the list as it was.
			jarr = json.getJSONArray("tags");
			int len = jarr.length();
			TextView tv_no = (TextView) findViewById(R.id.tv_nocomment);
			tv_no.setVisibility(View.GONE);
			
			if (len != 0) {
				List<JSONObject> data = new ArrayList<JSONObject>();
				for (int i = 0; i < len; i++) {
					data.add(jarr.getJSONObject(i));
				}
				// keep earlier pages when loading more
				if (isRefresh) {
					cmtData.clear();
				}
				cmtData.addAll(data);
				// The adapter gets a copy, so later changes to cmtData only show after the next
				// setAdapter.
				TagJsonAdapter pAdapter = new TagJsonAdapter(this, new ArrayList<JSONObject>(cmtData), false);
				commentlist.setAdapter(pAdapter);
				commentlist.setSelection(listPos);
				
				// A page shorter than 25 is taken as the last one: 25 items keep the footer, 24
				// hide it.
				if (len < 25) {
					footView.setVisibility(View.GONE);
				}else{
					footView.setVisibility(View.VISIBLE);
				}
				
				lastId = jarr.getJSONObject(len - 1).getString("_id");
			} else {
				// An empty refresh clears the list and shows the no-comment text. An empty
				// load-more keeps the list and shows a message dialog instead.
				if (isRefresh) {
					cmtData.clear();
					commentlist.setAdapter(new TagJsonAdapter(this, new ArrayList<JSONObject>(), false));
					footView.setVisibility(View.GONE);
					tv_no.setVisibility(View.VISIBLE);
				}else{
					this.strId = R.string.feedback_no_more_comment;
					this.showDialog(this.DIALOG_MSG);
					// showDialog has already created msgDialog at this point, so the field is not
					// null.
					this.msgDialog.changeMsg(this.strId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public void onRefresh() {
		loadList(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item's _id is passed to ConversationActivity as "tid".
		JSONObject item = (JSONObject) commentlist.getAdapter().getItem(position);
		try {
			String tid = item.getString("_id");
			Bundle b = new Bundle();
			b.putString("tid", tid);
			Intent i = new Intent(this, ConversationActivity.class);
			i.putExtras(b);
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// State 0 is SCROLL_STATE_IDLE, so the position is only saved once scrolling stops.
		if (scrollState == 0) {// 空闲状态，记住位置
			listPos = commentlist.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Pull-to-refresh is enabled only while one of the first three rows is at the top.
		commentlist.setRefreshState(firstVisibleItem < 3);
	}

	private void writePelredor() {
		Intent intent = new Intent(this, AttachActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("forContent", true);
		b.putString("cid", cid);
		intent.putExtras(b);
		startActivity(intent);
	}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			switch (v.getId()) {
			case R.id.foot_root:
				this.loadList(false);
				break;
			case R.id.tv_nocomment:
			// The empty-list text and the right-hand button both open the writing screen for this
			// cid.
			case R.id.btn_right1:
				this.writePelredor();
				break;
			case R.id.btn_back:
				finish();
				break;
			}
		}
	
}
