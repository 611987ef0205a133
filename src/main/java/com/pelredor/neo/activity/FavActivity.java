/*
 * Shows the user's favourites as two switchable lists, favourited tags and favourited contents,
 * each filled page by page from the server. isTagTab is the shared switch: tab clicks flip it and
 * call alterTab, and every list callback (scroll, click, long press, refresh, footer click,
 * context menu) branches on it rather than on the view that fired. Loads go through
 * loadListDataTag or loadListDataCont, which either restart the list or append after the stored
 * lastId cursor. Unfavouriting takes two steps: a long press records the row's id, then the
 * context menu item posts the removal and reloads the first page.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.ContentJsonAdapter;
import com.pelredor.neo.adapter.TagJsonAdapter;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MyListView.OnRefreshListener,AdapterView.OnItemLongClickListener {
	public static final String TAG = "FavActivity";
	boolean isTagTab = true;// currently we are in the tag fav tab;

	TagJsonAdapter tagAdapter;
	ContentJsonAdapter contAdapter;
	MyListView taglist,contentlist;
	View tagCont,contentCont,tv_no_tags,tv_no_conts,footViewTag,footViewCont;
	int tagListPos,contListPos;

	/**
	 * Paging cursors taken from each response's "lastId". They change only when a non-empty batch
	 * parses, and are sent back when the footer asks for more.
	 */
	String lastTagId = "",lastContId="";
	/**
	 * Backing lists shared with the adapters built in setView. They are mutated in place and then
	 * notifyDataSetChanged is called; they are never replaced, so the adapters keep seeing the
	 * same lists.
	 */
	List<JSONObject> tagData = new ArrayList<JSONObject>();
	List<JSONObject> contData = new ArrayList<JSONObject>();
	
	/**
	 * Set by onItemLongClick just before the context menu opens, and read by delFavTag or
	 * delFavCont when the menu item is picked.
	 */
	String longClickedTagTid;
	static final int MENU_CANCEL_FAV= 0;
	String logClickedContCid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_fav);
		setView();
		alterTab();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(taglist != null){
			taglist.setUpdateTime(app
					.getSpString(R.string.key_last_refresh_time_my_fav_tags));
		}
		if (contentlist != null) {
			contentlist.setUpdateTime(app
					.getSpString(R.string.key_last_refresh_time_my_fav_contents));
		}
		// When the stored flag is set, only the tab now showing is reloaded and the flag is then
		// cleared. The hidden tab keeps its old rows until it is empty on switch or is refreshed.
		if(app.getSpBoolean(R.string.key_has_new_fav_for_list)){
			if(isTagTab){
				loadListDataTag(true);
			}else{
				loadListDataCont(true);
			}
			app.setSpBoolean(R.string.key_has_new_fav_for_list, false);
		}
	}

	private void setView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);

		TextView tvLeft =  ((TextView) findViewById(R.id.slide_txt_left));
		TextView tvRight =  ((TextView) findViewById(R.id.slide_txt_right));
		tvLeft.setText(getString(R.string.btn_tag));
		tvRight.setText(getString(R.string.btn_info));
		tvLeft.setOnClickListener(this);
		tvRight.setOnClickListener(this);

		tagCont = findViewById(R.id.tagCont);
		contentCont = findViewById(R.id.conentCont);
		tv_no_tags = findViewById(R.id.tv_no_tags);
		tv_no_conts = findViewById(R.id.tv_no_conts);
		
		tagAdapter = new TagJsonAdapter(this, tagData,false);
		contAdapter = new ContentJsonAdapter(this, contData,false);
		
		taglist = (MyListView) findViewById(R.id.tagList);
		taglist.setCacheColorHint(0x00000000);
		taglist.setDivider(null);
		taglist.setDividerHeight(0);
		// Both footers inflate the same layout, so onClick sees the same root id for either one,
		// and the current tab decides which list pages forward.
		footViewTag = LayoutInflater.from(this).inflate(
				R.layout.item_foot_load_more, null);
		taglist.addFooterView(footViewTag);
		footViewTag.setOnClickListener(this);
		taglist.setOnScrollListener(this);
		taglist.setOnItemLongClickListener(this);
		taglist.setOnItemClickListener(this);
		taglist.setonRefreshListener(this);
		
		// The tag list is registered for the context menu here, the content list further down.
		registerForContextMenu(taglist);
		taglist.setAdapter(tagAdapter);
		
		contentlist = (MyListView) findViewById(R.id.contentList);
		contentlist.setCacheColorHint(0x00000000);
		contentlist.setDivider(null);
		contentlist.setDividerHeight(0);
		footViewCont = LayoutInflater.from(this).inflate(
				R.layout.item_foot_load_more, null);
		contentlist.addFooterView(footViewCont);
		footViewCont.setOnClickListener(this);
		contentlist.setOnScrollListener(this);
		contentlist.setOnItemLongClickListener(this);
		contentlist.setOnItemClickListener(this);
		contentlist.setonRefreshListener(this);
		registerForContextMenu(contentlist);
		contentlist.setAdapter(contAdapter);
	}

	private void alterTab() {
		if (isTagTab) {
			findViewById(R.id.left_on).setVisibility(View.VISIBLE);
			findViewById(R.id.right_on).setVisibility(View.GONE);
			tagCont.setVisibility(View.VISIBLE);
			contentCont.setVisibility(View.GONE);
			
			taglist.setUpdateTime(app
					.getSpString(R.string.key_last_refresh_time_my_fav_tags));
			// Loads only when the tab's adapter reports no rows, so switching back and forth keeps
			// pages already loaded.
			if(tagAdapter.getCount() == 0){
				loadListDataTag(true);
			}
		} else {
			findViewById(R.id.left_on).setVisibility(View.GONE);
			findViewById(R.id.right_on).setVisibility(View.VISIBLE);
			tagCont.setVisibility(View.GONE);
			contentCont.setVisibility(View.VISIBLE);
			
			contentlist.setUpdateTime(app
					.getSpString(R.string.key_last_refresh_time_my_fav_contents));
			if(contAdapter.getCount() == 0){
				loadListDataCont(true);
			}
		}
	}

	private void loadListDataTag(final boolean isRefresh) {
		RequestParams p = new RequestParams();
		// Paging requests pass the cursor; refresh requests omit it, which asks for the first
		// page, and send an empty "nouse" parameter instead. A refresh also shows the footer
		// again.
		if (!isRefresh) {
			p.put("lastId", lastTagId);
		}else{
			footViewTag.setVisibility(View.VISIBLE);
			p.put("nouse", "");
		}

		showDialog(0);
		Web.executeGet(Web.getBaseUrl() + "fav/tags_list", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						removeDialog(0);
						// Stores the list's lastUpdateTime under the tags key, so onResume and
						// alterTab can show it again through setUpdateTime.
						app.setSpString(
								R.string.key_last_refresh_time_my_fav_tags,
								taglist.lastUpdateTime);
						try {
							// Old rows are cleared only once a response arrives, so a failed
							// refresh leaves the previous list in place.
							if (isRefresh) {
								taglist.onRefreshComplete();
								tagData.clear();
							}
							JSONArray arr = json.getJSONArray("favtags");
							int len = arr.length();
							MLog.v(TAG, "tag len=" + len);
							// An empty batch ends paging: the footer hides, the list is redrawn
							// (emptied if this was a refresh), and lastTagId stays unchanged.
							if (len == 0) {
								Utils.getInstance().makeToast(
										R.string.feedback_no_more_content);
								footViewTag.setVisibility(View.GONE);
								tagAdapter.notifyDataSetChanged();
								return;
							}
							for (int i = 0; i < len; i++) {
								tagData.add(arr.getJSONObject(i));
							}
							tagAdapter.notifyDataSetChanged();
							// A full batch is taken to be 25 rows. For example, 25 rows keeps the
							// footer for another page, while 12 rows hides it as the end of the
							// list.
							if(len < 25){
								footViewTag.setVisibility(View.GONE);
							}else{
								footViewTag.setVisibility(View.VISIBLE);
							}
							// The cursor is read last, so a response without "lastId" still shows
							// its rows but throws here and keeps the old cursor.
							lastTagId = json.getString("lastId");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFail(String error) {
						// A refresh still calls onRefreshComplete on failure, as on success; the
						// rows are left untouched.
						if(isRefresh){
							taglist.onRefreshComplete();
						}
						removeDialog(0);
					}
				});
	}

	/**
	 * Follows the same flow as loadListDataTag, but against the contents endpoint and the
	 * "favconts" array. Here "nouse" is always sent, and a refresh does not show the footer again.
	 */
	private void loadListDataCont(final boolean isRefresh) {
		RequestParams p = new RequestParams();
		p.put("nouse", "");
		if (!isRefresh) {
			p.put("lastId", lastContId);
		}
		showDialog(0);
		Web.executeGet(Web.getBaseUrl() + "fav/conts_list", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						removeDialog(0);
						app.setSpString(
								R.string.key_last_refresh_time_my_fav_contents,
								contentlist.lastUpdateTime);
						try {
							if (isRefresh) {
								contentlist.onRefreshComplete();
								contData.clear();
							}
							JSONArray arr = json.getJSONArray("favconts");
							int len = arr.length();
							if (len == 0) {
								Utils.getInstance().makeToast(
										R.string.feedback_no_more_content);
								footViewCont.setVisibility(View.GONE);
								contAdapter.notifyDataSetChanged();
								return;
							}
							for (int i = 0; i < len; i++) {
								contData.add(arr.getJSONObject(i));
							}
							contAdapter.notifyDataSetChanged();
							if(len < 25){
								footViewCont.setVisibility(View.GONE);
							}else{
								footViewCont.setVisibility(View.VISIBLE);
							}
							lastContId = json.getString("lastId");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFail(String error) {
						removeDialog(0);
						if(isRefresh){
							contentlist.onRefreshComplete();
						}
					}
				});
	}
	
	/**
	 * Unfavourites the long-pressed tag, then reloads from the first page rather than removing the
	 * row locally. onFail closes the dialog shown here.
	 */
	private void delFavTag() {
		RequestParams p = new RequestParams();
		p.put("tid", longClickedTagTid);
		p.put("isFav", "false");
		showDialog(0);
		Web.executePost(Web.getBaseUrl() + "fav/tag", p, new Web.CallBack() {

			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				Utils.getInstance().makeToast(R.string.feedback_cancel_fav_success);
				loadListDataTag(true);
			}

			@Override
			public void onFail(String error) {
				removeDialog(0);
			}
		});
	}

	/**
	 * Content counterpart of delFavTag, keyed by logClickedContCid. The failure path also closes
	 * the dialog.
	 */
	private void delFavCont() {
		RequestParams p = new RequestParams();
		p.put("cid", logClickedContCid);
		p.put("isFav", "false");
		showDialog(0);
		Web.executePost(Web.getBaseUrl() + "fav/content", p, new Web.CallBack() {

			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				Utils.getInstance().makeToast(R.string.feedback_cancel_fav_success);
				loadListDataCont(true);
			}

			@Override
			public void onFail(String error) {
				removeDialog(0);
			}
		});
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Every long-pressed row of either list gets this same single item; which removal runs is
		// decided later from isTagTab.
		menu.add(0, MENU_CANCEL_FAV, 0,
				getString(R.string.menu_cancel_fav));
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CANCEL_FAV:
			if(isTagTab){
				delFavTag();
			}else{
				delFavCont();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Paging forward passes false, so the request carries the stored cursor of the tab on
		// screen.
		case R.id.foot_root:
			if(isTagTab){
				loadListDataTag(false);
			}else{
				loadListDataCont(false);
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.slide_txt_left:
			isTagTab = true;
			alterTab();
			break;
		case R.id.slide_txt_right:
			isTagTab = false;
			alterTab();
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		try {
			if (isTagTab) {
				// List positions run one ahead of the data lists: position 1 maps to index 0. A
				// JSONException leaves the previously stored id in place.
				longClickedTagTid = tagAdapter.getItem(position - 1).getString("_id");
			}else{
				logClickedContCid = contAdapter.getItem(position - 1).getString("_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returning false leaves the long press unconsumed, so the context menu registered in
		// setView still opens.
		return false;
	}

	@Override
	public void onRefresh() {
		if(isTagTab){
			loadListDataTag(true);
		}else{
			loadListDataCont(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isTagTab) {
			try {
				// Uses the same one-off mapping as onItemLongClick. A tag id goes to
				// ConversationActivity under "tid", and a content id goes to ContentActivity under
				// "cid".
				String tid = tagData.get(position - 1).getString("_id");
				Bundle b = new Bundle();
				b.putString("tid", tid);
				Intent i = new Intent(this, ConversationActivity.class);
				i.putExtras(b);
				startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				String cid = contData.get(position - 1).getString("_id");
				Bundle b = new Bundle();
				b.putString("cid", cid);
				Intent i = new Intent(this, ContentActivity.class);
				i.putExtras(b);
				startActivity(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Records where the visible list stopped scrolling; only the current tab's position is
		// updated.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (isTagTab) {
				tagListPos = taglist.getFirstVisiblePosition();
			} else {
				contListPos = contentlist.getFirstVisiblePosition();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (isTagTab) {
			// Pull-to-refresh is allowed only near the top: a firstVisibleItem of 0 to 2 gives
			// true, and 3 or more gives false. This shared listener checks isTagTab, not the view
			// argument.
			taglist.setRefreshState(firstVisibleItem >= 3 ? false : true);
		} else {
			contentlist.setRefreshState(firstVisibleItem >= 3 ? false : true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
