/*
 * Shows a paged grid of users who follow, or are followed by, one user, fetched as JSON through
 * MyApp.getData. onCreateView takes type and uid from saved state or arguments, falling back to
 * the app's stored own uid. It then wires the refresh layout, the empty-state tip and the grid,
 * whose scroll listener and the refresh and tip handlers all lead into loadData. loadData blocks
 * overlapping requests with isLoading and builds the URL from type, uid and the lastId cursor. Its
 * callback fills the adapter, updates the tip and stores the next cursor; a first-page load
 * replaces the list, while next-page loads append until an empty page sets isend.
 */
package com.pelredor.neo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.UserAdapter;
import com.pelredor.neo.model.User;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansListFragment extends Fragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Type codes read from the "type" argument; they pick the endpoint and the JSON array key, and
	 * form part of the analytics page name, e.g. "FansListFragment7".
	 */
	public static final int TYPE_FANS = 7;
	public static final int TYPE_FOCUS = 8;
	
	private UserAdapter mAdapter;
	
	private int type;
	private String uid;
	private SwipeRefreshLayout swipelayout;
	private boolean isLoading;
	private TextView bgtip;
	/**
	 * Paging cursor sent as lastId on next-page requests; it is replaced only when a response
	 * carries a lastId field.
	 */
	private String lastId = "";
	/**
	 * Set once a next page comes back empty; it blocks further next-page loads until a first-page
	 * load clears it.
	 */
	private boolean isend;
	
	public FansListFragment() {
		super();
		// Keeps this instance, and with it mAdapter and the paging fields, across configuration
		// changes; onCreateView relies on a non-null mAdapter to skip reloading.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Boolean ismy = false;
		if(savedInstanceState != null){
			type = savedInstanceState.getInt("type");
			uid = savedInstanceState.getString("uid");
		}else{
			Bundle b = getArguments();
			if(b != null){
				type = getArguments().getInt("type");  
				uid = getArguments().getString("uid");
			}else{
				// Without arguments the fragment defaults to the fans list, and uid stays null so
				// it is filled from the app below.
				type = TYPE_FANS;   
			}
		}
		
		MyApp myApp = (MyApp)getActivity().getApplication(); 
		// With no uid given, the list is the signed-in user's own, and the adapter learns this
		// through isMy when it is created.
		if(uid == null){
			uid = myApp.getStr(R.string.key_user_uid);
			ismy = true;
		}
		
		View view = inflater.inflate(R.layout.fragment_grid, null);
		// Listeners are wired on every inflate; the adapter is created and the first load is
		// started only on the first one.
		boolean isFirst = mAdapter == null;
		{
			swipelayout = (SwipeRefreshLayout)view.findViewById(R.id.srl);
			swipelayout.setColorScheme(R.color.tagreen, R.color.white, 
					R.color.rsnColor, R.color.tagreen43);
			swipelayout.setOnRefreshListener(this);
			
			bgtip = (TextView)view.findViewById(R.id.bgtip);
			bgtip.setOnClickListener(this);
			GridView mListView = (GridView)view.findViewById(R.id.userlist);
		    if(isFirst){
		    	mAdapter = new UserAdapter(getActivity(), true);
		    	mAdapter.isMy = ismy;
		    }
		    
		    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            }
	        });
		    
		    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    	@Override
		    	public void onScrollStateChanged(
		    			AbsListView view, int scrollState) {
		    	}

		    	@Override
		    	public void onScroll(AbsListView view, int firstVisibleItem,
		    			int visibleItemCount, int totalItemCount) {
		    		// Loads the next page once the last item is in view, e.g. first item 8 plus 4
		    		// visible reaches a total of 12; the count must exceed 10, so a first page of
		    		// 10 or fewer items never pages.
		    		if(!swipelayout.isRefreshing() && !isend){
		    			if(firstVisibleItem + visibleItemCount >= totalItemCount
			    				&& totalItemCount != 0){
			    			if(view.getCount()>10){
			    				swipelayout.setRefreshing(true);
				    			loadData(true);
			    			}
			    		}
		    		}
		    	}
		    });
		    
		   
		    mListView.setAdapter(mAdapter);
			if(isFirst){
				loadData(false);
			}
		}
		return view;
	}
	
	private String getUrl(boolean forNext){
		MyApp myApp = (MyApp)getActivity().getApplicationContext();
		String ret = "";
		switch (type) {
		case TYPE_FANS:
			ret = forNext ? 
					myApp.getStr(R.string.key_api_tag)+"relation/fans_list?quid=" + uid + "&lastId=" + lastId :
					myApp.getStr(R.string.key_api_tag)+"relation/fans_list?quid=" + uid;
			break;
		case TYPE_FOCUS:
			ret = forNext ? 
					myApp.getStr(R.string.key_api_tag)+"relation/focus_list?quid=" + uid + "&lastId=" + lastId :
					myApp.getStr(R.string.key_api_tag)+"relation/focus_list?quid=" + uid;
			break;
		default:
			break;
		}
		return ret;
	}
	
	public void loadData(final boolean forNext){
		// Only one request runs at a time; a refresh asked for while one is in flight is dropped,
		// not queued.
		if(isLoading || (forNext && isend)){
			return;
		}
		isLoading = true;
		swipelayout.setRefreshing(true);
		// A pull-to-refresh or tip tap restarts paging, so an earlier end of list no longer blocks
		// scrolling loads.
		if(!forNext){
			isend = false;
		}
		
		
		final MyApp myApp = (MyApp)getActivity().getApplicationContext();
		String url = getUrl(forNext);
		if(url != null){
			myApp.getData(url, new MyApp.ReqListenner(){
				@Override
				public void finish(JSONObject response) {
					// isLoading is reset before the detach check, so a response that arrives after
					// detach still frees the guard.
					isLoading = false;
					if(isDetached()){
						return;
					}
					try {
						// Old items stay visible until the new first page arrives and are cleared
						// only here.
						if (!forNext) {
							mAdapter.clear();
						}
						// The response array is named after the list type: "fans" for TYPE_FANS,
						// otherwise "focus".
						JSONArray arr = response.getJSONArray(type == TYPE_FANS ? "fans" : "focus");
						User user;
						String imgapi = myApp.getStr(R.string.key_api_img); 
						for (int i = 0; i < arr.length(); i++) {
							user = new User((JSONObject)arr.get(i), imgapi);
							mAdapter.addItem(user);
						}
						// A non-empty page hides the tip, an empty first page shows the empty
						// hint, and an empty later page shows a no-more tip and ends paging.
						if (arr.length() > 0) {
							mAdapter.notifyDataSetChanged();
							bgtip.setVisibility(View.GONE);
						} else if (!forNext) {
							mAdapter.notifyDataSetChanged();
							bgtip.setText(R.string.hint_empty);
							bgtip.setVisibility(View.VISIBLE);
						} else {
							myApp.Tip(R.string.tip_no_more);
							isend = true;
						}
						if(response.has("lastId")){
							lastId = response.getString("lastId");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mAdapter.notifyDataSetChanged();
						// If parsing fails after the clear, a first-page load can leave the grid
						// empty, and the tip then offers a tap to reload.
						if (!forNext && mAdapter.getCount()==0) {
							bgtip.setText(R.string.hint_click_reload);
							bgtip.setVisibility(View.VISIBLE);
						}
					}
					swipelayout.setRefreshing(false);
				}

				@Override
				public void error() {
					isLoading = false;
					if(isDetached()){
						return;
					}
					swipelayout.setRefreshing(false);
					if (!forNext && mAdapter.getCount()==0) {
						bgtip.setText(R.string.hint_click_reload);
					}
				}
			});
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Type and uid are saved so a recreated view rebuilds the same list; the paging fields
		// stay in the retained instance.
		outState.putInt("type", type);	
		outState.putString("uid", uid);
	}
	
	@Override
	public void onRefresh() {
		loadData(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bgtip:
			loadData(false);
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FansListFragment" + type); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FansListFragment" + type); 
	}
}
