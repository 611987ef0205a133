/*
 * Shows the user's tag list in a pull-to-refresh list, loading pages from the tag API through
 * MyApp.getData and adding more when the user scrolls to the bottom. loadData(false) replaces the
 * list and loadData(true) asks for the page after the adapter's last id. Both share the isLoading
 * guard and the isend flag, which the scroll listener and the response callbacks read and update.
 * A tip view serves as both status text and a button, and its tag tells onClick whether to retry
 * or to open TagNowActivity. Tapping a row opens ConversationActivity for that tag, and a long
 * press toggles the row's action bar.
 */
package com.pelredor.neo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.TagNowActivity;
import com.pelredor.neo.adapter.MyTagAdapter;
import com.pelredor.neo.model.Tag;
import com.pelredor.neo.round.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends ListFragment implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{

    public static final String UPDATE_MY_INFO = "UPDATE_MY_INFO";
    public static final String UPDATE_TAGLIST = "UPDATE_TAGLIST";
 
    private TextView tip;
    private ListView mListView;
    /**
     * True after a page comes back empty. While it is set, scrolling and loadData(true) request
     * nothing more, until a page with data clears it.
     */
    private boolean isend;
    private RoundedImageView rImageView;
    private SwipeRefreshLayout swipelayout;

    /**
     * Keeps the instance across configuration changes, so the list state and flags survive. This
     * constructor leaves clicklistener null.
     */
    public MyFragment(){
        setRetainInstance(true);
        isLoading=false;
    }
    /**
     * Only this constructor sets clicklistener. The lint suppression covers the non-default
     * constructor, and both click handlers check the listener for null.
     */
    @SuppressLint("ValidFragment")
    public MyFragment(ClickListener clicklistener){
        setRetainInstance(true);
        isLoading=false;
        this.clicklistener=clicklistener;
    }
    private ClickListener clicklistener;
    /**
     * Set while a request is in flight, so a second loadData call does nothing. Both finish and
     * error clear it.
     */
    private boolean isLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list,null);
        // The layout must contain the srl refresh layout and the bgtip text view, which are looked
        // up here and reused by loadData and its callbacks.
        swipelayout = (SwipeRefreshLayout)view.findViewById(R.id.srl);
        swipelayout.setColorScheme(R.color.tagreen,R.color.white,R.color.rsnColor,R.color.tagreen43);
        swipelayout.setOnRefreshListener(this);

        tip = (TextView)view.findViewById(R.id.bgtip);
        // The tip is clickable, and onClick uses its tag to decide whether a tap retries or opens
        // TagNowActivity.
        tip.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here and captured by the listeners below. The load callbacks read
        // it back through getListAdapter.
        final MyTagAdapter adapter = new MyTagAdapter(getActivity());
        mListView = getListView();
        mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // While a refresh or load is running, the spinner is showing, so no further page
                // is requested.
                if(swipelayout.isRefreshing()){
                    return;
                }
                if(!isend){
                    // Fires when the last row is visible, the list holds more than its headers and
                    // footers, and the adapter has items. Example: with 20 items and no headers, a
                    // first visible row of 12 and 8 visible rows give 20 >= 20, so the next page
                    // loads.
                    if(firstVisibleItem+visibleItemCount>=totalItemCount&&totalItemCount!=0&&totalItemCount!=mListView.getHeaderViewsCount()+mListView.getFooterViewsCount() &&adapter.getCount()>0){
                        swipelayout.setRefreshing(true);
                        loadData(true);
                    }
                }
            }
        
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if(clicklistener!=null){
                    clicklistener.onItemClick();
                }
                // List positions count header views first, so they are shifted to adapter indexes.
                // Example: with one header, position 1 maps to item 0, and a tap on position 0
                // (the header) is ignored.
                int c = mListView.getHeaderViewsCount();
                if(position>=c&&position<adapter.getCount()+c&&adapter.getCount()!=0){
                    Tag tag = adapter.getItem(position-c);
                    Intent it = new Intent();
                    it.setClass(getActivity(), ConversationActivity.class);
                    Bundle b=new Bundle();
                    b.putString("tid", tag.getTid());
                    it.putExtras(b);
                    startActivity(it);
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> ap,
                    View v, int p,
                    long id) {
                if(clicklistener!=null){
                    clicklistener.onItemClick();
                }
                // Toggles the row's own operation bar between shown and gone. Returning true
                // consumes the long press, so no item click follows.
                View opbar = v.findViewById(R.id.opbar);
                opbar.setVisibility(opbar.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
                return true;
            }
        });
        setListAdapter(adapter);
        // The first load runs once the adapter is attached, as a fresh load that shows the loading
        // hint.
        loadData(false);
    }
    /**
     * Builds the tag list URL from the stored API base. A load-more request appends the adapter's
     * last id so the server returns the following page.
     */
    private String getUrl(boolean isLoadingMore) {
        String url = null;
        MyApp myApp = (MyApp) getActivity().getApplicationContext();
        if(isLoadingMore){
            MyTagAdapter adapter = (MyTagAdapter) getListAdapter();
            url = myApp.getStr(R.string.key_api_tag)+"tag/list?lastId="+adapter.getLastId();
        }else{
            url = myApp.getStr(R.string.key_api_tag)+"tag/list";
        }
        return url;
    }
    /**
     * A fresh load shows the loading hint, and when its response arrives it clears the adapter
     * before adding rows. A load-more request returns at once when isend is set. Calls made while
     * isLoading is set are dropped, including a pull-to-refresh during a load-more.
     */
    public void loadData(final boolean isLoadingMore){
        if(isLoadingMore){
            if(isend){
                return;
            }
        }else{
            tip.setVisibility(View.VISIBLE);
            tip.setText(R.string.hint_loading);
        }
        if(!isLoading){
            isLoading=true;
            final MyApp myApp = (MyApp) getActivity().getApplicationContext();
            String url = getUrl(isLoadingMore);
            if(url==null){
                if(swipelayout.isRefreshing()){
                    swipelayout.setRefreshing(false);
                }
            }else{
                myApp.getData(url, new MyApp.ReqListenner() {
                   
                    @Override
                    public void finish(JSONObject json) {
                        // The flag is cleared before the detach check, so a later load can start
                        // even if this response is dropped.
                        isLoading=false;
                        if(isDetached()){
                            return;
                        }
                        MyTagAdapter adapter = (MyTagAdapter) getListAdapter();
                        if(!isLoadingMore){
                            // Clearing waits for the response, so the old rows stay visible during
                            // a refresh.
                            adapter.clear();
                        }
                        try {
                            // A response with a code field is an error whose info text is shown;
                            // the spinner is stopped and a fresh load shows a retry tip.
                            if(json.has("code")){
                                    myApp.Tip(json.getString("info"));
                                    adapter.notifyDataSetChanged();
                                    if(swipelayout.isRefreshing()){
                                        swipelayout.setRefreshing(false);
                                    }
                                    if(!isLoadingMore){
                                        tip.setVisibility(View.VISIBLE);
                                        tip.setText(R.string.hint_load_error);
                                        tip.setTag(true);
                                    }
                            }else{
                                JSONArray arr = json.getJSONArray("tags");
                                // An empty first page shows the empty hint tagged false, which
                                // makes a tap on the tip open TagNowActivity. A page with rows
                                // hides the tip.
                                if(arr.length()==0&&!isLoadingMore){
                                    tip.setVisibility(View.VISIBLE);
                                    tip.setText(R.string.hint_tags_empty);
                                    tip.setTag(false);
                                }else{
                                    tip.setVisibility(View.GONE);
                                }
                                String imgapi = myApp.getStr(R.string.key_api_img);
                                for(int i=0;i<arr.length();i++){
                                    // Each JSON entry becomes a Tag built with the image API base
                                    // and is appended in server order.
                                    Tag tag = new Tag((JSONObject)arr.get(i),imgapi);
                                    adapter.addItem(tag);
                                }
                                // Any empty page, first or later, marks the end; a page with data
                                // clears it, so a refresh can enable load-more again.
                                isend = arr.length() == 0;
                                adapter.notifyDataSetChanged();
                                if(swipelayout.isRefreshing()){
                                    swipelayout.setRefreshing(false);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void error() {
                        isLoading=false;
                        // The spinner is stopped before the detach check, so a failure ends the
                        // refresh animation even for a detached fragment.
                        if(swipelayout.isRefreshing()){
                            swipelayout.setRefreshing(false);
                        }
                        if(isDetached()){
                            return;
                        }
                        // Only a fresh load reports a failure. An empty list shows the load error
                        // hint, and a list that still has rows shows the server error. Both tag
                        // the tip true, so a tap retries. A failed load-more shows nothing.
                        if(!isLoadingMore){
                            tip.setVisibility(View.VISIBLE);
                            MyTagAdapter adapter = (MyTagAdapter) getListAdapter();
                            if(adapter.getCount()==0){
                                tip.setText(R.string.hint_load_error);
                            }else{
                                tip.setText(R.string.err_server);
                            }
                            tip.setTag(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from the first page and replaces the list when the response
        // arrives.
        loadData(false);
    }

    /**
     * Notified before an item tap or long press is handled.
     */
    public interface ClickListener{
        public void onItemClick();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.bgtip:
                // A null tag means the tip still shows the loading hint, so taps are ignored until
                // a response sets it.
                if(v.getTag()!=null){
                    boolean error = (Boolean)v.getTag();
                    if(error){
                        loadData(false);
                    }else{
                        Intent it = new Intent();
                        it.setClass(getActivity(), TagNowActivity.class);
                        it.putExtra("sbhide", false);
                        getActivity().startActivity(it);
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this fragment as a page to the analytics agent, and onPause ends the same page
        // name.
        MobclickAgent.onPageStart("MyFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyFragment");
    }
}
