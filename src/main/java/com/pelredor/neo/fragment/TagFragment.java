/*
 * A support-library list fragment that shows one of several tag or content lists, chosen by an
 * integer type, and pages through it over the network. onCreateView reads the type, uid and search
 * word from saved state or arguments, picks the matching adapter, and adds a scroll listener that
 * asks for the next page near the bottom. loadData either hands the request to an outside
 * DataLoadListener, or builds a URL with getUrl and sends it through MyApp, which calls finish or
 * error back. finish parses the JSON into Cont or Tag items and updates the paging state (page,
 * lastId, isEnd) and the empty-list tip. isLoading and forNext carry state from a request to its
 * callback.
 */
package com.pelredor.neo.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.ContAdapter;
import com.pelredor.neo.adapter.MyTagAdapter;
import com.pelredor.neo.adapter.TagAdapter;
import com.pelredor.neo.model.Cont;
import com.pelredor.neo.model.Tag;
import com.pelredor.neo.utils.Util;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tip clicks, request callbacks from MyApp and pull-to-refresh events.
 */
public class TagFragment extends ListFragment implements
		View.OnClickListener, MyApp.ReqListenner, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Values of type. They pick the adapter, the URL built in getUrl, and the JSON key read in
	 * finish.
	 */
	public static final int TYPE_FOLLOW_TAG = 0;
	public static final int TYPE_RECOMMEND_TAG = 1;
	public static final int TYPE_RECOMMEND_CONT = 2;
	public static final int TYPE_FAV_TAG = 3;
	public static final int TYPE_FAV_CONT = 4;

	/**
	 * getUrl returns null for these three, so without a DataLoadListener loadData sends no request
	 * for them.
	 */
	public static final int TYPE_PULL_TAG = 5;
	public static final int TYPE_PULL_MYTAG = 6;
	public static final int TYPE_PULL_CONT = 7;
	public static final int TYPE_USER_TAGS = 8; // 某个用户的所有tag；

	/**
	 * Static, so all instances share it. Each onCreateView appends the type, e.g. "TagFragment"
	 * becomes "TagFragment0". It is the request tag only for TYPE_FOLLOW_TAG.
	 */
	public static String TAG = "TagFragment";
	public static final String TAG2 = "Recommend";
	public  int type = TYPE_FOLLOW_TAG;
	/**
	 * Set from the response's "lastId" for the fav types, and set to null when the response has
	 * none.
	 */
	private String lastId; // 收藏列表翻页用
	/**
	 * isLoading blocks a second request until finish or error runs. isEnd stops next-page loads
	 * and is cleared on a refresh.
	 */
	private boolean isLoading, isEnd; // 是否当前正在下载数据
	public String uid; // 只用在TYPE_USER_TAGS

	private TextView bgtip;
	private SwipeRefreshLayout swipelayout;

	ListView mListView;

	public DataLoadListener listener;
	/**
	 * forNext keeps the mode of the last loadData call, so finish and error know whether to append
	 * or replace. loaded tells initData whether a response has been handled.
	 */
	public boolean forNext,loaded;
	public String searchword;

	public void setListener(DataLoadListener listener){
		this.listener = listener;
	}

	public void setSearchword(String searchword) {
		this.searchword = searchword;
	}
	
	public TagFragment(){
		// 让TagFragment长期保存，Activity销毁时Fragment仍然存在，避免重新加载
		this.setRetainInstance(true);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Type is restored from saved state; uid and searchword fall back to the arguments when unset.
		if(savedInstanceState != null){
			this.type = savedInstanceState.getInt("type");
			Bundle sargs = getArguments();
			if(sargs != null && this.uid == null)
				this.uid = sargs.getString("uid");
			if(sargs != null && this.searchword == null && sargs.containsKey("search"))
				this.searchword = sargs.getString("search");
		}
		else{
			Bundle args = getArguments();
			if(args != null){
				// getInt returns 0, i.e. TYPE_FOLLOW_TAG, when the arguments lack "type".
				this.type = getArguments().getInt("type");
				this.uid = args.getString("uid");
				if(args.containsKey("search")){
					this.searchword = args.getString("search");
				}
			}
			else this.type = TYPE_FOLLOW_TAG;
		}
		
		// Runs on every view creation, so a recreated view appends the type again.
		TAG += this.type;
		
		// The layout must provide srl, android.R.id.list and bgtip, because all three are used
		// without null checks.
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		swipelayout = (SwipeRefreshLayout) view.findViewById(R.id.srl);
		// @formatter:off
		swipelayout.setColorScheme(R.color.tagreen, R.color.white, R.color.rsnColor, R.color.tagreen41);
		// @formatter:on
		swipelayout.setOnRefreshListener(this);
		
		mListView = (ListView) view.findViewById(android.R.id.list);
		bgtip = (TextView) view.findViewById(R.id.bgtip);
		// Tapping the empty-list tip reloads the first page.
		bgtip.setOnClickListener(this);

		// 设置Adapter
		if(type == TYPE_FAV_CONT || type == TYPE_RECOMMEND_CONT || type == TYPE_PULL_CONT){
			ContAdapter cadapter = new ContAdapter(getActivity());
			if(this.searchword != null){
				cadapter.setSearchword(this.searchword);
			}
			this.setListAdapter(cadapter);
		}
		else if(type == TYPE_PULL_MYTAG){
			this.setListAdapter(new MyTagAdapter(getActivity(), true));
		}
		else {
			this.setListAdapter(new TagAdapter(getActivity()));
		}

		// 响应ListView滚动到底部的事件
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!swipelayout.isRefreshing() && !isEnd) {
					// Fires when the last visible row reaches the end, e.g. first 5 + 6 visible >=
					// 11 total.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						// 排除空数据
						if (totalItemCount != 0 && totalItemCount != mListView.getHeaderViewsCount() + mListView.getFooterViewsCount()
								&& getListAdapter().getCount() > 10) {
							loadData(true);
						}
					}
				}
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// 此处保证底层的View已经ready，才可以操作数据显示相关的东西
		if (this.type == TYPE_FOLLOW_TAG || this.type == TYPE_FAV_TAG || this.type == TYPE_USER_TAGS)
			loadData(false);
		super.onViewCreated(view, savedInstanceState);		
	}

	/**
	 * Page index for the recommend types. A refresh resets it to 0 in getUrl, and each response
	 * handled by finish increments it.
	 */
	private int page = 0;

	/*
	 * 构建网络请求URL
	 */
	private String getUrl(boolean forNext){
		String url = null;
		MyApp myApp = (MyApp) getActivity().getApplicationContext();	
		switch (type) {
			case TYPE_RECOMMEND_TAG:
				// After the first response page is 1, so the next-page request asks for page=1.
				if(forNext)
					url = Util.getCloudPrefix() + "cloud/recom?type=tag&page=" + page;
				else{
					page = 0;
					url = Util.getCloudPrefix() + "cloud/recom?type=tag&page=" + page;		
				}
				break;
			case TYPE_RECOMMEND_CONT:
				if(forNext)
					url = Util.getCloudPrefix() + "cloud/recom?type=content&page=" + page;
				else{
					page = 0;
					url = Util.getCloudPrefix() + "cloud/recom?type=content&page=" + page;		
				}
				break;
			case TYPE_FAV_TAG:
				// Without lastId, paging falls back to the first-page URL.
				if(forNext && lastId != null)
					url = myApp.getStr(R.string.key_api_tag) + "fav/tags_list?lastId=" + lastId;
				else
					url = myApp.getStr(R.string.key_api_tag) + "fav/tags_list";
				break;
			case TYPE_FAV_CONT:
				if(forNext){
					if( lastId != null)
						url = myApp.getStr(R.string.key_api_tag) + "fav/conts_list?lastId=" + lastId;
				}
				else url = myApp.getStr(R.string.key_api_tag) + "fav/conts_list";
				break;
			case TYPE_FOLLOW_TAG:
				if(forNext){
					// Pages from the last id held by the adapter, and passes the search word to it
					// first.
					TagAdapter tAdapter = (TagAdapter) this.getListAdapter();
					if(this.searchword != null){
						tAdapter.setSearchword(this.searchword);
					}
					url = myApp.getStr(R.string.key_api_tag) + "tag/follow?maxlen=100&lastId=" + tAdapter.getLastId();
				}
				else
					url = myApp.getStr(R.string.key_api_tag) + "tag/follow?maxlen=100";
				break;

			case TYPE_PULL_CONT:
			case TYPE_PULL_MYTAG:
			case TYPE_PULL_TAG:
				break;
			case TYPE_USER_TAGS:
				if(uid != null){
					if(forNext){
						TagAdapter tAdapter = (TagAdapter) this.getListAdapter();
						if(this.searchword != null){
							tAdapter.setSearchword(this.searchword);
						}
						url = myApp.getStr(R.string.key_api_tag) + "tag/list?quid=" + uid + "&lastId=" + tAdapter.getLastId();						
					}
					else{
						url = myApp.getStr(R.string.key_api_tag) + "tag/list?quid=" + uid;
					}
				}
				break;
		}
		return url;
	}
	/**
	*   外部显式调用，未加载过时加载数据
	*/
	public void initData() {
		// Loads the first page only if no response has been handled yet, or if the last refresh
		// failed to parse.
		if(!loaded)
			loadData(false);
	}
	
	public void loadData(boolean forNext) {
		this.forNext = forNext;
		if(forNext && this.isEnd)
			return;
		
		// Delegation happens before the isLoading guard. The spinner starts, and this fragment
		// sends nothing itself.
		if(listener != null){
			swipelayout.setRefreshing(true);
			if(forNext){
				listener.beginloadMore(type);
			}
			else{
				listener.beginRefresh(type);
			}
			return ;
		}
		
		if(isLoading) return;
		isLoading = true;
		
		MyApp myApp = (MyApp) getActivity().getApplicationContext();	
		// 构建API URL
		String url = this.getUrl(forNext);
		// With no URL, stop the spinner that a pull gesture may have started.
		if(url == null){
			// 控制滚动动画
			swipelayout.setRefreshing(false);
			return;
		}
		else{
			// 控制滚动动画
			swipelayout.setRefreshing(true);			
		}
		
		if(listener != null){
			return ;
		}
		
		// 使用MyApp的网络请求数据
		myApp.getDataWithTag(type == TYPE_FOLLOW_TAG ? TAG : TAG2, url, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only type is saved. uid and searchword come back from the arguments, or stay in the
		// retained instance.
		outState.putInt("type", this.type);
	}

	@Override
	public void onRefresh() {
		loadData(false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bgtip) {
			loadData(false);
		}
	}

	@Override
	public void finish(JSONObject response) {
		// Cleared before the detach check, so later loads are not blocked.
		isLoading = false;
		loaded = true;
		// Views may be gone, so return before touching them. The spinner is left as it is.
		if(this.isDetached() || getActivity() == null)
			return;
		MyApp myApp = (MyApp) getActivity().getApplicationContext();
		if (response == null) {
			// 控制滚动动画
			swipelayout.setRefreshing(false);
			return;
		}
		JSONArray arr, dataArr;
		try {			
			// 每次成功要把page增加
			if (this.type == TYPE_RECOMMEND_CONT || this.type == TYPE_RECOMMEND_TAG) {
				// Incremented on any parsed response, even an empty one.
				this.page++;
			}
			if (this.type == TYPE_FAV_TAG || this.type == TYPE_FAV_CONT) {
				// A missing lastId marks the end of the favorites list.
				if(response.has("lastId")){
					this.lastId = response.getString("lastId");
				}
				else{
					this.lastId = null;
					this.isEnd = true;
				}
			}
			if(this.type == TYPE_FAV_CONT || this.type == TYPE_RECOMMEND_CONT || this.type == TYPE_PULL_CONT){
				ContAdapter adapter = (ContAdapter) this.getListAdapter();
				// A refresh replaces the items, while a next page appends to them.
				if(!forNext){
					adapter.clear();
					isEnd = false;
				}
				// Favorite contents come under "favconts", all other content lists under
				// "contents".
				arr = response.getJSONArray(this.type == this.TYPE_FAV_CONT ? "favconts" : "contents");
				if(arr.length() > 0){
					adapter.notifyDataSetChanged();
					bgtip.setVisibility(View.GONE);
				}
				else{
					// 如果是第一次加载，且第一页就是空的情况
					if(!forNext){
						bgtip.setVisibility(View.VISIBLE);
						if (this.type == TYPE_RECOMMEND_CONT)
							bgtip.setText(R.string.hint_rcont_empty);
						else if (this.type == this.TYPE_PULL_CONT) {
							bgtip.setText(R.string.hint_pull_contempty);
						}
						else	bgtip.setText(R.string.hint_empty);

					}
					else
						// 第N页为空，认为翻页结束
						myApp.Tip(R.string.tip_no_more);
					// An empty content page ends paging, on a refresh as well as on a next page.
					this.isEnd = true;
				}
				for (int i = 0; i < arr.length(); i++) {
					Cont cont = new Cont((JSONObject) arr.get(i));
					adapter.addItem(cont);
				}
				
				adapter.notifyDataSetChanged();
			}
			else if(this.type == TYPE_PULL_MYTAG){
				MyTagAdapter tadapter = (MyTagAdapter) this.getListAdapter();
				if(this.searchword != null){
					tadapter.setSearchword(this.searchword);
				}
				if(!forNext){
					tadapter.clear();
					isEnd = false;
				}
				
				// "my" is read when present, otherwise "tags".
				if(response.has("my")){
					dataArr = response.getJSONArray("my");					
				}
				else {
					dataArr = response.getJSONArray("tags");
				}
				if(dataArr.length() > 0){
					bgtip.setVisibility(View.GONE);
				}
				else{
					if(!forNext){
						bgtip.setVisibility(View.VISIBLE);
						if(this.type == TYPE_PULL_MYTAG) bgtip.setText(R.string.hint_pull_mytagempty);						
					}
					else{
						// 第N页为空，认为翻页结束
						myApp.Tip(R.string.tip_no_more);
						this.isEnd = true;
					}
				}
		
				// Tag gets the image API prefix so it can build image URLs.
				String imgapi = myApp.getStr(R.string.key_api_img);  // 只获取一次IMG_API，加快速度
				for (int i = 0; i < dataArr.length(); i++) {
					Tag tag = new Tag((JSONObject) dataArr.get(i), imgapi);
					tadapter.addItem(tag);				
				}
				
				tadapter.notifyDataSetChanged();
			}
			else {
				TagAdapter adapter = (TagAdapter) this.getListAdapter();
				if(this.searchword != null){
					adapter.setSearchword(this.searchword);
				}
				if(!forNext){
					adapter.clear();
					isEnd = false;
				}
				
				// Favorite tags come under "favtags", the other tag lists under "tags".
				arr = response.getJSONArray(this.type == this.TYPE_FAV_TAG ? "favtags" : "tags");
				if(arr.length() > 0){
					bgtip.setVisibility(View.GONE);
				}
				else{
					if(!forNext){
						bgtip.setVisibility(View.VISIBLE);
						if(this.type == TYPE_FOLLOW_TAG) bgtip.setText(R.string.hint_follow_empty);
						else if(this.type == TYPE_RECOMMEND_TAG) bgtip.setText(R.string.hint_rtag_empty);
						else if(this.type == TYPE_RECOMMEND_CONT) bgtip.setText(R.string.hint_rcont_empty);
						else if(this.type == TYPE_PULL_TAG) bgtip.setText(R.string.hint_pull_rtagempty);						
						else bgtip.setText(R.string.hint_empty);
					}
					else{
						// 第N页为空，认为翻页结束
						myApp.Tip(R.string.tip_no_more);
						this.isEnd = true;
					}
				}
		
				String imgapi = myApp.getStr(R.string.key_api_img);  // 只获取一次IMG_API，加快速度
				for (int i = 0; i < arr.length(); i++) {
					Tag tag = new Tag((JSONObject) arr.get(i), imgapi);
					adapter.addItem(tag);				
				}
				
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure on a refresh clears the list and allows initData to retry. On a next
			// page, the shown items stay.
			if(!forNext){
				loaded = false;
				clearData();
				bgtip.setVisibility(View.VISIBLE);
				bgtip.setText(R.string.hint_click_reload);
			}
		}
		// 控制滚动动画
		swipelayout.setRefreshing(false);
	}

	@Override
	public void error() {
		// The spinner stops before the detach check, because the fragment may be leaving.
		isLoading = false;
		if(swipelayout != null) swipelayout.setRefreshing(false);
		if(this.isDetached() || this.isRemoving())
			return;
		// Errors while paging leave the list and the tip as they are.
		if (mListView == null || forNext)	// 翻页的情况下出错，不做处理
			return;
		// Counts only data rows. Only the tip text changes here, not its visibility.
		if (mListView.getCount()-mListView.getHeaderViewsCount() - mListView.getFooterViewsCount() == 0)
			bgtip.setText(R.string.hint_click_reload);
		return;
	}
	
	/**
	 * Empties the adapter that matches type and clears isEnd, so paging can start over.
	 */
	public void clearData(){
		if(this.type == TYPE_FAV_CONT || this.type == TYPE_RECOMMEND_CONT || this.type == TYPE_PULL_CONT){
			ContAdapter adapter = (ContAdapter) this.getListAdapter();
			adapter.clear();
			adapter.notifyDataSetChanged();
			isEnd = false;		
		}
		else if(this.type == TYPE_PULL_MYTAG){
			MyTagAdapter tadapter = (MyTagAdapter) this.getListAdapter();
			if(this.searchword != null){
				tadapter.setSearchword(this.searchword);
			}
			tadapter.clear();
			tadapter.notifyDataSetChanged();
			isEnd = false;
		}
		else {
			TagAdapter adapter = (TagAdapter) this.getListAdapter();
			if(this.searchword != null){
				adapter.setSearchword(this.searchword);
			}
			adapter.clear();
			isEnd = false;		
			adapter.notifyDataSetChanged();

		}
	}
	
	/**
	 * Lets a host take over loading. loadData then only starts the spinner and reports the type
	 * and mode.
	 */
	public interface DataLoadListener{
		public void beginloadMore(int type);	
		
		public void beginRefresh(int type);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page analytics are named per type, e.g. "TagFragment3" for favorite tags.
		MobclickAgent.onPageStart("TagFragment" + type); //统计页面
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("TagFragment" + type);
	}
}
