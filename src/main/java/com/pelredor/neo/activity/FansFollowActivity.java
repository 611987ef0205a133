/*
 * Shows the fans list or the follows list, either for the signed-in user or for another user as
 * chosen by intent extras, and pages through it from the server. For the own list, each server
 * page is written into a local table, and the view is rebuilt from a cursor over that table, so a
 * later visit can skip the network. For another user, pages are kept in memory as JSON objects. A
 * paging cursor, lastId, is sent with every page after the first, and for the own list it is also
 * kept in shared preferences. Pull-to-refresh clears the data and restarts paging, and a tap on
 * the footer loads the next page.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.database.Cursor;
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
import com.pelredor.neo.adapter.PeopleCursorAdapter;
import com.pelredor.neo.adapter.PeopleJsonAdapter;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansFollowActivity extends BaseEndActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, MyListView.OnRefreshListener {
	static final int COUNT_PER_PAGE = 25;
	public static final String TAG = "FansFollowActivity";
	MyListView peopleList;
	
	DBManager db;
	
	View footView;
	
	/**
	 * Paging cursor returned by the server; it is sent as lastId only on non-refresh loads, so a
	 * refresh requests the first page.
	 */
	String lastId = "";
	/**
	 * First visible row, remembered when scrolling stops and restored after each adapter swap so
	 * that appending a page does not jump back to the top.
	 */
	int listPos;
	/**
	 * Entry count passed in by the caller; it is compared with the shown rows to decide whether
	 * the load-more footer stays visible.
	 */
	int total;
	boolean isMe;
	boolean isFansPage;
	/**
	 * Set only for another user's list; the own list sends the stored user uid instead.
	 */
	String quid;
	
	PeopleJsonAdapter jAdapter;
	
	Cursor myCursor;
	
	/**
	 * Accumulated rows for another user's list; each page is appended, and a refresh replaces the
	 * list with an empty one.
	 */
	List<JSONObject> pjData = new ArrayList<JSONObject>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.page_fans_follow);
		db = DBManager.getInstance();
		setView();
		
		pocessData(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		pocessData(intent);
	}
	
	/**
	 * Runs on both create and new intent, so each field it sets is overwritten per intent; the
	 * extras must be present, since the bundle is used without a null check.
	 */
	private void pocessData(Intent intent) {
		Bundle b = intent.getExtras();
		this.isFansPage = b.getBoolean("isFansPage");
		this.isMe = b.getBoolean("isMe");
		this.total = b.getInt("total");
		if(!isMe)
			this.quid = b.getString("quid");
		
		TextView title = (TextView)findViewById(R.id.bar_title);
		if(isFansPage) {
			if(isMe)
				title.setText(getString(R.string.page_title_fans));
			else
				title.setText(getString(R.string.page_title_fans_ta));
		} else {
			if(isMe)
				title.setText(getString(R.string.page_title_follows));
			else
				title.setText(getString(R.string.page_title_follows_ta));
		}
		
		// For the own list, a pending new-fans flag on the fans page or new-follow flag on the
		// follows page forces a full reload and is cleared right after, so the next visit reads
		// from the local table instead of the server.
		if(isMe) {
			if(isFansPage && app.getSpBoolean(R.string.key_has_new_fans)) { // 有新粉丝，去服务器取数
				loadListData(true);
				app.setSpBoolean(R.string.key_has_new_fans, false);
			} else if(!isFansPage && app.getSpBoolean(R.string.key_has_new_follow)) { // 有新跟踪者，去服务器取数
				loadListData(true);
				app.setSpBoolean(R.string.key_has_new_follow, false);
			} else if(hvDataInDB()) { // 数据库有数据，取自数据库
				setMyViewFromDB(false);
			} else { // 数据库没数据，去服务器取数
				loadListData(true);
			}
		} else {
			loadListData(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setFootViewVisible() {
		if(isMe) {
			try {
				int total = 0;
				if(this.isFansPage) {
					// Stored counts are strings; a non-number lands in the catch below, which
					// shows the footer so more can still be requested.
					total = Integer.parseInt(app.getSpString(R.string.key_user_fans));
				} else {
					total = Integer.parseInt(app.getSpString(R.string.key_user_follows));
				}
				// The adapter count includes the header and footer rows, so they are subtracted
				// before comparing with the stored total.
				if(peopleList.getAdapter().getCount() - peopleList.getHeaderViewsCount()
						- peopleList.getFooterViewsCount() < total)
					footView.setVisibility(View.VISIBLE);
				else
					footView.setVisibility(View.GONE);
			} catch(NumberFormatException e) {
				e.printStackTrace();
				footView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * True when the table for the current page type holds at least one row; the cursor is only
	 * counted, then closed.
	 */
	private boolean hvDataInDB() {
		boolean result = false;
		Cursor c;
		if(this.isFansPage) {
			c = db.getmDB().query("my_fans",
					new String[] {
						"_id",
						"uid",
						"nn",
						"avatar",
						"tags",
						"lat",
						"lng",
						"sex"},
					null, null, null, null, null);
			if(c.getCount() > 0)
				result = true;
			c.close();
		} else {
			c = db.getmDB().query("my_follows",
					new String[] {
						"_id",
						"uid",
						"nn",
						"avatar",
						"tags",
						"lat",
						"lng",
						"sex"},
					null, null, null, null, null);
			if(c.getCount() > 0)
				result = true;
			c.close();
		}
		return result;
	}
	
	private void setView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		ImageView iv_search = (ImageView)findViewById(R.id.btn_right1);
		iv_search.setVisibility(View.VISIBLE);
		iv_search.setImageResource(R.drawable.btn_search);
		iv_search.setOnClickListener(this);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		
		peopleList = (MyListView)findViewById(R.id.peopleList);
		footView = LayoutInflater.from(this)
				.inflate(R.layout.item_foot_load_more, null);
		// The footer is added before any adapter is set, so every later adapter is wrapped with it
		// and the list count includes this row.
		peopleList.addFooterView(footView);
		footView.setOnClickListener(this);
		peopleList.setOnScrollListener(this);
		peopleList.setOnItemClickListener(this);
		peopleList.setonRefreshListener(this);
	}
	
	/**
	 * With isRefresh true, stored data is cleared first and lastId is left out; with false,
	 * loading continues from lastId. For the own list, lastId is reread from preferences, so the
	 * value saved with the last page wins over the field.
	 */
	private void loadListData(final boolean isRefresh) {
		if(isRefresh) {
			resetData();
		}
		
		RequestParams p = new RequestParams();
		String url = Web.getBaseUrl();
		if(this.isFansPage) {
			if(isMe) {
				this.lastId = app.getSpString(R.string.key_my_fans_lastid);
				p.put("quid", app.getSpString(R.string.key_user_uid));
			} else {
				p.put("quid", this.quid);
			}
			if(!isRefresh)
				p.put("lastId", this.lastId);
			url += "relation/fans_list";
		} else {
			if(isMe) {
				p.put("quid", app.getSpString(R.string.key_user_uid));
				this.lastId = app.getSpString(R.string.key_my_follows_lastid);
			} else {
				p.put("quid", this.quid);
			}
			if(!isRefresh)
				p.put("lastId", this.lastId);
			url += "relation/focus_list";
		}
		showDialog(0);
		Web.executeGet(url, p, new Web.CallBack() {

			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				if(isRefresh)
					peopleList.onRefreshComplete();
				
				// Own list: rows are appended to the table, then the whole view is rebuilt from
				// it. Another user's list goes straight into memory.
				if(isMe) {
					setMyData(json);
					setMyViewFromDB(isRefresh);
				} else {
					setOthersData(json);
				}
				// Runs after the handlers above, so for the own list it overrides the footer state
				// that setMyViewFromDB set from the stored count.
				setFootViewVisibility(json);
			}

			@Override
			public void onFail(String arg1) {
				removeDialog(0);
			}
		});
	}
	
	private void setFootViewVisibility(JSONObject json) {
		// Two rows are taken off the list count before comparing with total; for example, total 30
		// hides the footer only when getCount returns 32, and any other count keeps it visible.
		int current = peopleList.getCount() - 2;
		if(this.total == current)
			this.footView.setVisibility(View.GONE);
		else
			this.footView.setVisibility(View.VISIBLE);
	}
	
	private void setOthersData(JSONObject json) {
		try {
			// lastId is read first; if it is missing, the exception skips the whole page and no
			// rows are appended.
			this.lastId = json.getString("lastId");
			JSONArray jarr;
			if(this.isFansPage) {
				jarr = json.getJSONArray("fans");
			} else {
				jarr = json.getJSONArray("focus");
			}
			int len = jarr.length();
			for(int i = 0; i < len; i++) {
				pjData.add(jarr.getJSONObject(i));
			}

			// A new adapter is built over the full accumulated list each time, then the saved
			// scroll position is restored.
			jAdapter = new PeopleJsonAdapter(this, pjData);
			peopleList.setAdapter(jAdapter);
			peopleList.setSelection(listPos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void resetData() {
		// Own list: the table rows and the stored lastId are removed before the request, so the
		// table holds only pages fetched after this refresh.
		if(isMe) {
			if(this.isFansPage) {
				db.getmDB().delete("my_fans", null, null);
				app.setSpString(R.string.key_my_fans_lastid, "");
			} else {
				db.getmDB().delete("my_follows", null, null);
				app.setSpString(R.string.key_my_follows_lastid, "");
			}
		} else {
			pjData = new ArrayList<JSONObject>();
		}
	}
	
	private void setMyViewFromDB(boolean isRefresh) {
		new HashMap<String, String>();
		Cursor c;
		if(isFansPage) {
			// lastId is taken back from preferences so that a later footer tap continues from the
			// last stored page.
			this.lastId = app.getSpString(R.string.key_my_fans_lastid);
			c = db.getmDB().query("my_fans",
					new String[] {
						"_id",
						"uid",
						"nn",
						"avatar",
						"tags",
						"lat",
						"lng",
						"sex"},
					null, null, null, null,
					null);
		} else {
			this.lastId = app.getSpString(R.string.key_my_follows_lastid);
			c = db.getmDB().query("my_follows",
						new String[] {
							"_id",
							"uid",
							"nn",
							"avatar",
							"tags",
							"lat",
							"lng",
							"sex"},
						null, null, null, null,
						null);
		}
		// The adapter uses the cursor, so only the previous one is closed, after the new adapter is set.
		PeopleCursorAdapter adapter = new PeopleCursorAdapter(this, c, true);
		peopleList.setAdapter(adapter);
		Cursor old = myCursor;
		myCursor = c;
		if(old != null)
			old.close();
		peopleList.setSelection(listPos);
		
		if(isMe) {
			setFootViewVisible();
		}
	}
	
	private void setMyData(JSONObject json) {
		try {
			// The cursor is saved before any rows are inserted; a row that fails to parse is
			// skipped and the remaining rows are still stored.
			this.lastId = json.getString("lastId");
			String key, dbKey;
			if(isFansPage) {
				key = "fans";
				dbKey = "my_fans";
				app.setSpString(R.string.key_my_fans_lastid, this.lastId);
			} else {
				key = "focus";
				dbKey = "my_follows";
				app.setSpString(R.string.key_my_follows_lastid, this.lastId);
			}
			
			JSONArray jarr = json.getJSONArray(key);
			int len = jarr.length();
			for(int i = 0; i < len; i++) {
				JSONObject j = jarr.getJSONObject(i);
				try {
					JSONArray tagArr = j.getJSONArray("tags");
					String tagStr = "";
					int l = tagArr.length();
					for(int k = 0; k < l; k++) {
						// Tags are joined with commas, e.g. ["a","b","c"] gives "a,b,c"; an empty
						// array gives an empty string.
						if(k == 0)
							tagStr = tagArr.getString(k);
						else
							tagStr += "," + tagArr.getString(k);
					}
					
					JSONArray geoArr = j.getJSONArray("geo");
					String lat = "", lng = "";
					// Coordinates are stored only when geo has exactly two entries, the first as
					// lat and the second as lng; any other length stores empty strings.
					if(geoArr.length() == 2) {
						lat = geoArr.getString(0);
						lng = geoArr.getString(1);
					}
					
					String avatarStr = getAvatarUrl(j);
					// The server's _id is stored in the uid column; the table's own _id column is
					// not written here.
					db.insertData(dbKey,
							new String[] {
							"uid",
							"nn",
							"avatar",
							"tags",
							"lat",
							"lng",
							"sex"},
						new String[] { 
								j.getString("_id"),
								j.getString("nn"), 
								avatarStr, 
								tagStr, 
								lat, 
								lng, 
								j.getString("sex") });
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string when avatar is absent, so a missing avatar does not cause the row to
	 * be skipped.
	 */
	private String getAvatarUrl(JSONObject j) {
		String r = "";
		try {
			r = j.getString("avatar");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.foot_root:
			// Footer tap: loads the next page, continuing from lastId.
			loadListData(false);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_right1:
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the cursor held by the current adapter when the screen is destroyed.
		if(myCursor != null)
			myCursor.close();
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		loadListData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(isMe) {
			// ListView.getAdapter returns the adapter wrapped with the footer, so position indexes
			// it directly; the item is the cursor moved to that row, and column 1 is uid by the
			// query's column order.
			Cursor c = (Cursor)peopleList.getAdapter().getItem(position);
			String quid = c.getString(1);
			Bundle b = new Bundle();
			// Tapping oneself opens the home screen with the activities above it cleared and, if
			// the tab host exists, switches to tab index 2; anyone else opens their profile.
			if(quid.equals(app.getSpString(R.string.key_user_uid))) {
				Intent intent = new Intent(this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(b);
				startActivity(intent);
				
				if (HomeActivity.tabHost != null) HomeActivity.tabHost.setCurrentTab(2);
			} else {
				b.putString("quid", quid);
				Intent intent = new Intent(this, PersonActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		} else {
			JSONObject item = (JSONObject)peopleList.getAdapter().getItem(position);
			try {
				// Another user's rows are raw server JSON, so the id is read from _id rather than
				// from uid.
				String quid = item.getString("_id");
				Bundle b = new Bundle();
				if(quid.equals(app.getSpString(R.string.key_user_uid))) {
					Intent intent = new Intent(this, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(b);
					startActivity(intent);
					
					if (HomeActivity.tabHost != null) HomeActivity.tabHost.setCurrentTab(2);
				} else {
					b.putString("quid", quid);
					Intent intent = new Intent(this, PersonActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Saved only when scrolling stops, so the value reflects where the user settled.
			listPos = peopleList.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Pull-to-refresh is enabled only while one of the first three rows is the first visible
		// one.
		peopleList.setRefreshState(firstVisibleItem < 3);
	}
}
