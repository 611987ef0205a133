/*
 * Lets the user pick a user for a cover slot, either by searching by name in a bottom sheet or by
 * tapping an entry in one of the paged brain lists. onCreate always builds the horizontal tab
 * strip, and builds the handler, bottom sheet, pager and search list only when the intent carries
 * a "position" slot. A search tap sends a GET request; requsetOnSuccess and requestOnError parse
 * the reply and reach the views only by posting messages to the handler. Tapping any result sends
 * a PUT with the chosen user id and slot; on success the handler broadcasts the change and
 * finishes. onItemClick and onPageSelected keep the tab strip highlight and the pager page in
 * step.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.AbstractClass.EndlessRecyclerOnScrollListener;
import com.pelredor.neo.Adapter.BrainsAdapter;
import com.pelredor.neo.Adapter.BrainsNavAdapter;
import com.pelredor.neo.Fragments.BrainsListFragment;
import com.pelredor.neo.Models.Brain;
import com.pelredor.neo.Models.HorizontalNavItem;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.SimpleDividerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces itself, so fragment taps, search-list taps, network results,
 * tab taps and pager changes all arrive at this one instance.
 */
public class SelectBrainActivity extends BaseActivity implements BrainsListFragment.OnListFragmentInteractionListener,
        BrainsAdapter.OnItemClickListener, WebUtils.RequestCallback,BrainsNavAdapter.OnItemClick,
        ViewPager.OnPageChangeListener{
    /**
     * The handler codes only tell messages apart in handleMessage, and the REQUEST_ codes only
     * tell requests apart in requsetOnSuccess, so each group must keep distinct values.
     */
    private static final int REFRESH_LIST = 614;
    private static final int ERROR_MSG = 889;
    private static final int REQUEST_SEARCH = 56;
    private static final int REQUEST_ADD = 338;
    private static final int REFRESH_ADD = 288;
    private static final int ERROR_ADD = 509;
    private static final int REFRESH_CLOSE_LOADING = 647;
    /**
     * Index of the pager page to show; set from fragment_type in onCreate and from tab taps in
     * onItemClick.
     */
    private int current_tab = 0;
    private BrainsListFragment fragment_mine;
    private int fragment_type;
    /**
     * Same list object the search adapter displays; it is cleared and refilled only in the
     * handler's REFRESH_LIST case.
     */
    private List<Brain.BrainBean> data;
    private BrainsAdapter m_adapter;
    private RecyclerView nav_view;
    private String[] nav_strs;
    /**
     * One entry per tab; status 1 marks the selected tab and 0 the others, and _id equals the
     * entry's index so it can be compared directly with pager positions.
     */
    private ArrayList<HorizontalNavItem> menu_contents = new ArrayList<>();
    private EditText et_search;
    private BottomSheetBehavior behavior;
    private FloatingActionButton fab;
    private BrainsNavAdapter brains_nav_adapter;
    /**
     * Saved when an item is tapped so the REFRESH_ADD broadcast can report which user was added
     * after the request returns.
     */
    private int cover_user_id;
    private Handler handler;
    private ViewPager mViewPager;
    /**
     * Cover slot taken from the intent, -1 when the extra is absent; it is sent with every add
     * request.
     */
    private int position;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private BrainsListFragment[] recommended_fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_brain);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //recommend tabs
        nav_strs = getResources().getStringArray(R.array.brains_nav_menus);
        // For three names the entries get _id 0, 1 and 2 and only the first gets status 1, so the
        // first tab starts highlighted.
        for (int i = 0, len = nav_strs.length; i<len; i++) {
            HorizontalNavItem item = new HorizontalNavItem();
            item.name = nav_strs[i];
            item._id = i;
            if (i == 0){
                item.status = 1;
            }else {
                item.status = 0;
            }
            menu_contents.add(item);
        }
        brains_nav_adapter = new BrainsNavAdapter(R.layout.item_horizontal_nav_menu,menu_contents,this);
        brains_nav_adapter.setOnItemClick(this);
        nav_view = (RecyclerView)findViewById(R.id.recycler_menu);
        LinearLayoutManager brains_linear_layout_manager = new LinearLayoutManager(this);
        brains_linear_layout_manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        nav_view.setLayoutManager(brains_linear_layout_manager);
        nav_view.setAdapter(brains_nav_adapter);

        // Without a "position" extra only the toolbar and tab strip are set up; the handler,
        // sheet, pager and search list stay null.
        position = getIntent().getIntExtra("position", -1);
        if (position != -1) {
            // Created on the main thread in onCreate, so handleMessage runs there and may touch
            // the adapter and views.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case REFRESH_LIST:
                            // The results are put into the list here, on the thread that the list
                            // is read on.
                            data.clear();
                            data.addAll((List<Brain.BrainBean>) msg.obj);
                            m_adapter.notifyDataSetChanged();
                            break;
                        case ERROR_MSG:
                            app.Tip(R.string.tip_no_matchable_nick_name);
                            break;
                        // The broadcast carries the id saved in onItemClickListener with type 0,
                        // and finish then returns to the caller.
                        case REFRESH_ADD:
                            switchView(false);
                            app.Tip(R.string.tip_success_on_add_cover_brains);
                            //inform home activity to refresh its cover users.
                            Intent intent = new Intent();
                            intent.putExtra("user_id", cover_user_id);
                            intent.putExtra("type", 0);
                            intent.setAction("com.pelredor.neo.HomeActivity.broadcast");
                            sendBroadcast(intent);
                            finish();
                            break;
                        case REFRESH_CLOSE_LOADING:
                            break;
                        case ERROR_ADD:
                            app.Tip(R.string.tip_fail_adding_cover_brains);
                            break;
                    }
                }
            };
            behavior = BottomSheetBehavior.from(findViewById(R.id.select_dialog));
            // The FAB is hidden while the sheet is dragged or expanded and shown again only once
            // the sheet reaches STATE_HIDDEN.
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && fab != null){
                        fab.setVisibility(View.GONE);
                    } else if (newState == BottomSheetBehavior.STATE_HIDDEN && fab != null){
                        fab.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    if (fab != null){
                        fab.setVisibility(View.GONE);
                    }
                }
            });
            // The sheet callback checks fab for null, so a state change before this assignment
            // does nothing.
            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the search sheet; the sheet callback then hides the FAB.
                    switchView(true);
                }
            });

            // Any nonzero fragment_type starts on page 1; for example 5 gives current_tab 1, while
            // 0 gives page 0.
            fragment_type = getIntent().getIntExtra("fragment_type", 0);
            if (fragment_type == 0){
                current_tab = 0;
            }else {
                current_tab = 1;
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            String[] recommend_tags = getResources().getStringArray(R.array.brains_nav_menus);
            // One recommended fragment per name in the same array the tab strip uses, each given
            // its tag and built up front so SectionsPagerAdapter.getItem can return it by index.
            recommended_fragments = new BrainsListFragment[recommend_tags.length];
            for (int i = 0, len = recommend_tags.length; i< len; i++){
                BrainsListFragment fragment_recommend = new BrainsListFragment();
                Bundle bundle_recommend = new Bundle();
                bundle_recommend.putInt("fragment_type", 353);
                bundle_recommend.putString("recommend_tag",recommend_tags[i]);
                fragment_recommend.setArguments(bundle_recommend);
                recommended_fragments[i] = fragment_recommend;
            }
            // Gets the signed-in user's id from app storage; SectionsPagerAdapter serves it as
            // page 14.
            fragment_mine = new BrainsListFragment();
            Bundle bundle_mine = new Bundle();
            bundle_mine.putInt("fragment_type", 174);
            bundle_mine.putInt("user_id", app.getInt(R.string.key_user_id));
            fragment_mine.setArguments(bundle_mine);
            mViewPager = (ViewPager) findViewById(R.id.container);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // The page listener is added after this call, so this first selection does not pass
            // through onPageSelected.
            mViewPager.setCurrentItem(current_tab);
            mViewPager.addOnPageChangeListener(this);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
            LinearLayoutManager linear_layout_manager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linear_layout_manager);
            recyclerView.addItemDecoration(new SimpleDividerView(this,
                    1,getResources().getColor(R.color.grey)));
            data = new ArrayList<>();
            // The adapter holds the data list itself, which is why the handler changes data in
            // place and then calls notifyDataSetChanged.
            m_adapter = new BrainsAdapter(this, data,
                    R.layout.item_brain_with_cover_btn, 276);
            recyclerView.setAdapter(m_adapter);
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linear_layout_manager) {
                @Override
                public void onLoadMore() {}
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            m_adapter.setOnItemClickListener(this);

            TextView tv_search = (TextView)findViewById(R.id.tv_search);
            tv_search.setTypeface(app.getTypeface());
            // Clicks on tv_search go to this activity's onClick, which starts the search.
            tv_search.setOnClickListener(this);
            et_search = (EditText) findViewById(R.id.et_search);
            // Starting hidden makes the sheet callback show the FAB.
            switchView(false);
        }
    }

    /**
     * Reads the stored JSON array of cover users, converts each entry with Brain.json2bean and
     * returns the user ids in array order, duplicates included. An empty array gives an empty
     * list; a stored string that is not a JSON array throws JSONException to the caller.
     */
    public static ArrayList<Integer> getExsitingBrains(App app) throws JSONException{
        //collect ids of existing cover users.
        String cover_brains_str = app.getStr(R.string.key_cover_users);
        JSONArray jarr = new JSONArray(cover_brains_str);
        int len = jarr.length();
        ArrayList<Integer> brains = new ArrayList<>();
        for (int i = 0; i< len; i++){
            JSONObject jsonObject = jarr.getJSONObject(i);
            Brain.BrainBean b = Brain.json2bean(jsonObject);
            brains.add(b.user_info_bean._id);
        }
        return brains;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only tv_search is handled here; other ids fall through after the base class has seen the
        // click.
        switch (view.getId()) {
            case R.id.tv_search:
                if (isValidContent()) {
                    searchBrains();
                }
                break;
        }
    }
    private boolean isValidContent() {
        // The text is trimmed first, so input of only spaces counts as empty and sends no request.
        if ((et_search.getText().toString().trim().equals(""))) {
            return false;
        }
        return true;
    }

    private void searchBrains() {
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        // Uri.encode keeps spaces and symbols from breaking the query string; for example "a b" is
        // sent as "a%20b".
        params.url = "op_config/brains/mixed_search?target=" + Uri.encode(et_search.getText().toString().trim());
        params.request_code = REQUEST_SEARCH;
        WebUtils.getInstance(this).sendRequest(params, this);
    }
    /**
     * true expands the sheet and false hides it; FAB visibility follows through the sheet
     * callback, not here.
     */
    private void switchView(boolean is_to_expand){
        if (!is_to_expand){
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }else {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true; the up arrow finishes the activity without choosing a user.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onListFragmentInteraction(int position, Brain.BrainBean item) {
        // Taps in the pager fragments take the same add path as taps in the search list.
        onItemClickListener(position,item);
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        handler.sendEmptyMessage(REFRESH_CLOSE_LOADING);
        switch (request_code){
            case REQUEST_SEARCH:
                if (result == null) {
                        handler.sendEmptyMessage(ERROR_MSG);
                        return false;
                }
                try {
                    JSONArray arr = new JSONArray(result);
                    int len = arr.length();
                    if (len == 0) {
                        handler.sendEmptyMessage(ERROR_MSG);
                        return false;
                    }
                    JSONObject obj;
                    // A new list is built and handed to the handler, so the adapter's list is only
                    // changed inside handleMessage.
                    List<Brain.BrainBean> results = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        obj = arr.getJSONObject(i);
                        Brain.BrainBean brain = new Brain.BrainBean();
                        brain = Brain.json2beanForSearch(obj);
                        results.add(brain);
                    }
                    handler.obtainMessage(REFRESH_LIST, results).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(ERROR_MSG);
                }
                break;
            case REQUEST_ADD:
                handler.sendEmptyMessage(REFRESH_ADD);
                break;
        }
        return true;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        // Failures are not split by request code: a failed search also posts ERROR_ADD and shows
        // the add-failure tip.
        handler.sendEmptyMessage(ERROR_ADD);
        handler.sendEmptyMessage(REFRESH_CLOSE_LOADING);
        return true;
    }
    @Override
    public void onItemClickListener(int pos, Brain.BrainBean brain) {
        cover_user_id = brain.user_info_bean._id;
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cover_user_id", cover_user_id);
            jsonObject.put("position", position);
            jsonArray.put(jsonObject);
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "put";
            params.url = "op_config/cover_users";
            params.request_code = REQUEST_ADD;
            params.data = jsonArray;
            WebUtils.getInstance(this).sendRequest(params, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Marks the tapped tab by matching _id to the position; moving the pager afterwards also
        // fires onPageSelected when the page changes.
        for (HorizontalNavItem item : menu_contents){
            if (item._id == position){
                item.status = 1;
            }else {
                item.status = 0;
            }
        }
        brains_nav_adapter.notifyDataSetChanged();
        current_tab = position;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(current_tab);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Repeats the highlight update for swipes, and scrollToPosition keeps the selected tab
        // visible in the strip.
        for (HorizontalNavItem item : menu_contents){
            if (item._id == position){
                item.status = 1;
            }else {
                item.status = 0;
            }
        }
        brains_nav_adapter.notifyDataSetChanged();
        nav_view.scrollToPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Maps pages to the fragments built in onCreate: pages 0 to 13 return recommended_fragments by
     * index and page 14 returns fragment_mine.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position >= 0 && position <= 13){
                return recommended_fragments[position];
            }else if (position == 14){
                return fragment_mine;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Fixed at 15 pages, which getItem splits as 14 recommended pages plus the user's own
            // list.
            return 15;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are read again from the same string array the tab strip and recommended
            // fragments use, indexed by page.
            return getResources().getStringArray(R.array.brains_nav_menus)[position];
        }
    }
}
