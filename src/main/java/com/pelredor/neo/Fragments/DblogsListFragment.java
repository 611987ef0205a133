package com.pelredor.neo.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelredor.neo.AbstractClass.EndlessRecyclerOnScrollListener;
import com.pelredor.neo.Adapter.DblogsAdapter;
import com.pelredor.neo.DblogActivity;
import com.pelredor.neo.Models.DblogItem;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class DblogsListFragment extends BaseFragment implements WebUtils.RequestCallback,
        SwipeRefreshLayout.OnRefreshListener, DblogsAdapter.OnItemClickListener {

    /**
     * Request codes travel with each request and come back in requsetOnSuccess; codes below 200
     * page by cursor (last_sort_value or last_id), codes 200 and up page by the page counter.
     */
    public static final int REQUEST_MY_DBLOGS = 100;
    public static final int REQUEST_BRAINS_DBLOGS = 101;
    public static final int REQUEST_RECOMMEND_DBLOGS = 102;
    public static final int REQUEST_FAVED_DBLOGS = 103;
    public static final int REQUEST_ONES_DBLOGS = 104;
    public static final int REQUEST_THEME_DBLOGS = 105;

    public static final int REQUEST_RELATED_PERSONS = 200;
    public static final int REQUEST_SEARCH_ONES_DBLOGS = 201;

    /**
     * Fragment types 10..19 build list requests in getRequestParames and types 20..29 build search
     * requests in getSearchRequestParams; sendRequest picks the builder by this numeric range, so
     * a new type must fall in the matching range.
     */
    public static final int TYPE_MY_DBLOGS = 10;
    public static final int TYPE_FAVS_DBLOGS = 11;
    public static final int TYPE_BRAINS_DBLOGS = 12;
    public static final int TYPE_RECOMMEND_DBLOGS = 13;
    public static final int TYPE_ONES_DBLOGS = 14;
    public static final int TYPE_THEME_DBLOGS_HOME = 15;

    public static final int TYPE_RELATED_PERSONS = 20;
    public static final int TYPE_SEARCHED_ONES_DBLOGS = 21;
    /**
     * Handler message kinds; msg.arg1 carries the request code the overlay uses to choose its
     * text.
     */
    private static final int RESPONSE_REFRESH_LIST = 0;
    private static final int HIDE_OVERLAY_WHEN_SUCCESS = 1;
    private static final int HIDE_OVERLAY_WHEN_ERROR = 2;
    private static final int SHOW_NO_MORE_MESSAGE = 3;
    private static final int SHOW_EMPTY_MESSAGE = 4;

    // Others
    private HashMap<Integer, Integer> currentPos = new HashMap<>();
    private SwipeRefreshLayout swipe_refresh_listener;
    /**
     * Mandatory members
     */
    private int mColumnCount = 1;
    private int fragment_type;
    private RecyclerView recyclerView;

    private DblogsAdapter dblogs_adapter;
    private OverlayManager overlay_manager;
    private OverlayMessage overlay_message;
    private boolean is_enough_coins;

    /**
     * -1 means no user_id argument was given; the search URL then omits user_id.
     */
    private int user_id = -1; // Users to be viewed in list mode.
    private boolean is_me;
    private boolean is_fragment_visible;
    private boolean is_first_request = true;
    /**
     * Page offset of list starts from 0.
     */
    private int page;
    private String recommend_theme;
    /**
     * Last sort value for Pull Up. "" is first.
     */
    private String last_sort_value;
    /**
     * Used to decide to send next request or not.
     */
    private boolean is_no_more;
    /**
     * Last dblog id for request.
     * Only request type, REQUEST_FAVED_DBLOGS uses this variable.
     */
    private int last_id;
    /**
     * Dblog list data. Store in memory for now.
     */
    private List<DblogItem.DblogItemBean> data = new ArrayList<>();
    /**
     * Tags inputted by user to do search operation.
     */
    private String tags;
    private String month_str;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DblogsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dblogs_list, container, false);

        // The overlay objects are built before the switch because each case loads its message
        // config into overlay_message.
        overlay_message = new OverlayMessage(getActivity(), this); // Overlay message create from JSON config, just messages.
        // Overlay root element and Overlay view root element.
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message); // Overlay UI manager.
        // Overlay message would be shown only if there is no data there.
        switch (fragment_type) {
            case TYPE_MY_DBLOGS:
                // fragment_type is read in onAttach, which runs before onCreateView, so the switch
                // sees the value passed in the arguments.
                is_fragment_visible = true; // Cause of ViewPager, this is shown first, so we have to send request by ourself.
                overlay_message.createInfoModel("config_messages/fragment_my_dblogs.json");
                break;
            case TYPE_ONES_DBLOGS:
                is_fragment_visible = true;
                overlay_message.createInfoModel("config_messages/fragment_ones_dblogs.json");
                break;
            case TYPE_FAVS_DBLOGS:
                overlay_message.createInfoModel("config_messages/fragment_fav_dblogs.json");
                break;
            case TYPE_BRAINS_DBLOGS:
                overlay_message.createInfoModel("config_messages/fragment_brains_dblogs.json");
                break;
            case TYPE_RECOMMEND_DBLOGS:
            case TYPE_THEME_DBLOGS_HOME:
                overlay_message.createInfoModel("config_messages/fragment_recommended_dblogs.json");
                break;
            case TYPE_RELATED_PERSONS:
                is_fragment_visible = false;
                overlay_message.createInfoModel("config_messages/fragment_related_persons_dblogs.json");
                break;
            case TYPE_SEARCHED_ONES_DBLOGS:
                is_fragment_visible = false;
                overlay_message.createInfoModel("config_messages/fragment_search_ones_dblogs.json");
                break;
        }

        // Responses arrive off the main thread, so every UI change after a request is posted
        // through this handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int request_code = msg.arg1;
                // Any message ends the pull-to-refresh spinner, whether it reports success, error
                // or an empty list.
                if (swipe_refresh_listener != null)
                    swipe_refresh_listener.setRefreshing(false);
                switch (msg.what) {
                    case HIDE_OVERLAY_WHEN_ERROR:
                        overlay_manager.hideLoading();
                        break;
                    case HIDE_OVERLAY_WHEN_SUCCESS:
                        overlay_manager.hideLoadingOnSuccess(request_code);
                        break;
                    case RESPONSE_REFRESH_LIST:
                        putPage(data, msg);
                        if (dblogs_adapter != null) {
                            dblogs_adapter.notifyDataSetChanged();

                            // Restores the first visible row recorded by the scroll listener; p
                            // must be between 1 and data.size(), so position 0 or an index past
                            // the end never scrolls.
                            if (currentPos != null && currentPos.get(fragment_type) != null) {
                                int p = currentPos.get(fragment_type);
                                if (recyclerView != null && p <= data.size() && p > 0)
                                    recyclerView.smoothScrollToPosition(p);

                            }
                        }
                        break;
                    case SHOW_EMPTY_MESSAGE:
                        overlay_manager.showTip(overlay_manager.getEmptyMessage(request_code));
                        break;
                    case SHOW_NO_MORE_MESSAGE:
                        overlay_manager.showTip(overlay_manager.getNoMoreMessage(request_code));
                        break;
                }
            }
        };

        swipe_refresh_listener = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipe_refresh_listener.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();
        LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linear_layout_manager);
        // Only the own and one user's dblog lists pass true to the adapter.
        if (fragment_type == TYPE_MY_DBLOGS || fragment_type == TYPE_ONES_DBLOGS)
            dblogs_adapter = new DblogsAdapter(getContext(), data, true);
        else
            dblogs_adapter = new DblogsAdapter(getContext(), data);
        recyclerView.setAdapter(dblogs_adapter);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linear_layout_manager) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int p = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // Stored per fragment type so a list rebuilt after new data can scroll back to
                // where the user was.
                currentPos.put(fragment_type, p);
            }

            @Override
            public void onLoadMore() {
                // Once an empty page has set is_no_more, scrolling stops asking for more until a
                // refresh resets it.
                if (!is_no_more)
                    sendRequest(false);
            }
        });
        dblogs_adapter.setOnItemClickListener(this);
        // Calling this from onCreateView starts the first load for the types marked visible above,
        // since the ViewPager may not call it for the page shown first.
        setUserVisibleHint(is_fragment_visible); // So it can send request when this is first shown up.
        return view;
    }

    /**
     * With is_refresh true all paging state is reset and the first page is requested; with false
     * the next page follows the stored cursor or page number.
     */
    public void sendRequest(boolean is_refresh) {
        // The search type sends nothing until setCoinsStatus(true) has been called.
        if (fragment_type == TYPE_SEARCHED_ONES_DBLOGS && !is_enough_coins)
            return; // no need to send request: coins' not enough to do search operation.
        if (is_refresh) { // Should clear everything and request the 1st page.
            is_no_more = false;
            is_first_request = true;
            last_id = 0;
            last_sort_value = "";
            page = 0;
            data.clear();
            if (dblogs_adapter != null)
                dblogs_adapter.notifyDataSetChanged();
        }

        if (fragment_type > 9 && fragment_type < 20)
            WebUtils.getInstance(getContext()).sendRequest(getRequestParames(is_refresh), this);
        else if (fragment_type >= 20 && fragment_type < 30)
            WebUtils.getInstance(getContext()).sendRequest(getSearchRequestParams(is_refresh), this);
    }

    private WebUtils.Request_params getSearchRequestParams(boolean is_refresh) {
        if (is_refresh) {
            last_id = 0; // set last_id be 0 before, so search request from the first page.
        }
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "mindapi";
        params.method = "get";
        // tags is encoded; a null tags value becomes the text "null" in the URL.
        params.url = "search?tags=" + Uri.encode(tags) + "&page=" + page + "&";
        // user_id is added only when viewing someone else, so a search of one's own data is not
        // narrowed by id.
        if (user_id != -1 && !is_me)
            params.url += "user_id=" + user_id + "&";
        switch (fragment_type) {
            case TYPE_RELATED_PERSONS:
                params.url += "type=1";
                params.request_code = REQUEST_RELATED_PERSONS; // just search tags.
                break;
            case TYPE_SEARCHED_ONES_DBLOGS: // should check if enough Coins before send request.
                params.url += "type=0";
                params.request_code = REQUEST_SEARCH_ONES_DBLOGS;
                break;
        }
        overlay_manager.showLoading(params.request_code);
        return params;
    }

    private WebUtils.Request_params getRequestParames(boolean is_refresh) {
        if (is_refresh) {
            last_id = 0; // set last_id be 0 before, so search request from the first page.
            last_sort_value = "";
            data.clear();
        }
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.method = "get"; // default set service api metthod to be "get"
        // The "refresh mode" marker is read back from the request header in poccessDblogs to clear
        // old rows before the fresh page is added.
        if (is_refresh)
            params.others = "refresh mode";
        switch (fragment_type) {
            case TYPE_MY_DBLOGS: { // My dblogs list
                params.api = "rapi";
                // An empty last_sort_value means first page; otherwise the last item's sort value
                // from the previous response is the cursor.
                params.url = last_sort_value.equals("") ? "dblogs" : "dblogs?last_sort_value=" + last_sort_value;
                params.request_code = REQUEST_MY_DBLOGS;
                break;
            }
            case TYPE_ONES_DBLOGS: {
                params.api = "rapi";
                if (last_sort_value.equals(""))
                    params.url = "dblogs?user_id=" + user_id;
                else
                    params.url = "dblogs?last_sort_value=" + last_sort_value + "&user_id=" + user_id;
                params.request_code = REQUEST_ONES_DBLOGS;
                break;
            }
            case TYPE_FAVS_DBLOGS: { // Faved dblogs list
                params.api = "rapi";
                // Favourites page by the fav record id (last_id), not by sort value; 0 means first
                // page.
                if (last_id == 0) {
                    if (is_me) {
                        params.url = "favs/dblogs";
                    } else {
                        params.url = "favs/dblogs?user_id=" + user_id;
                    }
                } else {
                    if (is_me) {
                        params.url = "favs/dblogs?last_id=" + last_id;
                    } else {
                        params.url = "favs/dblogs?user_id=" + user_id + "&last_id=" + last_id;
                    }
                }
                params.request_code = REQUEST_FAVED_DBLOGS;
                break;
            }
            case TYPE_BRAINS_DBLOGS: { // Brains' dblogs list
                params.api = "rapi";
                params.url = last_sort_value.equals("") ? "dblogs/list" : "dblogs/list?last_sort_value=" + last_sort_value;
                params.request_code = REQUEST_BRAINS_DBLOGS;
                break;
            }
            case TYPE_RECOMMEND_DBLOGS: { // Recommend dblogs list
                params.api = "mindapi";
                // The recommend list pages by number, and the page counter advances in
                // poccessDblogs after each non-empty response.
                params.url = page == 0 ? "dblogs/recommend" : "dblogs/recommend?page=" + page;
                params.request_code = REQUEST_RECOMMEND_DBLOGS;
                break;
            }
            case TYPE_THEME_DBLOGS_HOME: {
                params.api = "rapi";
                params.url = "dblogs/list?tag=sys_" + recommend_theme;
                if (!last_sort_value.equals(""))
                    params.url += "&last_sort_value=" + last_sort_value;
                // The theme list reuses REQUEST_RECOMMEND_DBLOGS, so its responses also advance
                // the page counter even though its URL pages by last_sort_value.
                params.request_code = REQUEST_RECOMMEND_DBLOGS;
                break;
            }
        }
        overlay_manager.showLoading(params.request_code);
        return params;
    }

    public void startNewSearch(String tags) {
        setTagsForSearch(tags);
        sendRequest(true);
    }

    public void setTagsForSearch(String tags) {
        // Only stores the tags; the caller must send the request, as startNewSearch does.
        this.tags = tags; // and it will send request in *sendRequest* method.
        data.clear(); // also remember to clear dblogs in dataset.
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("fragment_type"))
                fragment_type = b.getInt("fragment_type");

            // User id is needed for favs dblogs and other persons' dblogs query:
            if (b.containsKey("user_id")) {
                user_id = b.getInt("user_id");
                // is_me compares the stored logged-in id with the argument; without a user_id
                // argument the list is treated as the user's own.
                is_me = app.getInt(R.string.key_user_id) == user_id;
            } else
                is_me = true;
            if (b.containsKey("tags"))
                tags = b.getString("tags");
            if (b.containsKey("month"))
                month_str = b.getString("month");
            if (b.containsKey("theme")) {
                recommend_theme = b.getString("theme");
            }
        }
    }

    public void setCoinsStatus(boolean b) {
        is_enough_coins = b;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // If it is visible and there is no data yet, will directly send data request.
        // else will send request according to its status.
        is_fragment_visible = isVisibleToUser;
        // Only loads when the list is empty, so switching back to a filled tab does not refetch.
        if (isVisibleToUser && data.size() == 0)
            sendRequest(true); // for the first time to get list.
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        // When the base class rejects the response, it is not parsed here.
        if (!super.requsetOnSuccess(call, result, api, request_code))
            return false;
        // Take care for non-200 call. Client should implenment its own
        // method to process request code depends on its status.
        switch (request_code) {
            case REQUEST_RELATED_PERSONS:
            case REQUEST_SEARCH_ONES_DBLOGS:
            case REQUEST_BRAINS_DBLOGS:
            case REQUEST_RECOMMEND_DBLOGS:
            case REQUEST_THEME_DBLOGS:
            case REQUEST_FAVED_DBLOGS: // data list in this response is result['dblog']
                return poccessDblogs(call, result, request_code);
            case REQUEST_MY_DBLOGS:
            // These responses hold one user_info plus a dblogs array; user_info is copied into
            // every item so the shared parser sees the same shape as the other lists.
            case REQUEST_ONES_DBLOGS: {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject user_info = json.getJSONObject("user_info");
                    JSONArray arr = json.getJSONArray("dblogs");
                    JSONArray new_arr = new JSONArray();
                    for (int i = 0, len = arr.length(); i < len; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        item.put("user_info", user_info);
                        new_arr.put(item);
                    }
                    return poccessDblogs(call, new_arr.toString(), request_code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Unknown request codes and JSON parse failures both report false.
        return false;
    }

    /**
     * Parses a JSON array of dblogs, posts them to be appended to data, moves the paging cursor to
     * the last item; returns false on an empty page or bad JSON.
     */
    private boolean poccessDblogs(Call call, String result, int request_code) {
        boolean is_refresh = call.request().header("others") != null && call.request().header("others").equals("refresh mode"); // because of refresh action, all old data is useless.
        List<DblogItem.DblogItemBean> items = new ArrayList<>();
        try {
            JSONArray jarr = new JSONArray(result);
            int len = jarr.length();
            // if jarr is empty, then it is the end of list.
            if (len == 0) {
                is_no_more = true;
                Message msg = handler.obtainMessage();
                msg.arg1 = request_code;
                if (is_first_request) {
                    msg.what = SHOW_EMPTY_MESSAGE;
                    handler.sendMessage(msg);
                    return false; // no need to continue.
                } else {
                    msg.what = SHOW_NO_MORE_MESSAGE;
                    handler.sendMessage(msg);
                }
                if (len == 0) return false; // no need to continue.
            }

            for (int i = 0; i < len; i++) {
                JSONObject dblog_json = jarr.getJSONObject(i);
                DblogItem.DblogItemBean dblog;
                if (request_code != REQUEST_FAVED_DBLOGS) {
                    dblog = DblogItem.json2bean(dblog_json);
                    // Only cursor-paged codes (below 200) keep the last item's sort value; search
                    // codes page by number instead.
                    if (request_code < 200 && (i == len - 1)) {
                        last_sort_value = dblog.sort_value;
                    }
                } else {
                    // Favourite entries wrap the dblog under "dblog" and carry their own _id,
                    // which becomes fav_id and the next last_id cursor.
                    dblog = DblogItem.json2bean(dblog_json.getJSONObject("dblog"));
                    dblog.fav_id = dblog_json.getInt("_id");
                    if (request_code < 200 && (i == len - 1))
                        last_id = dblog.fav_id;
                }
                if (dblog != null) {
                    items.add(dblog);
                }
            }
            if (request_code >= 200 || request_code == REQUEST_RECOMMEND_DBLOGS) // nextPage if fragment_type is related persons or search, or recommended list.
                page++;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // Cleared only after a page with items, so an empty reply keeps the next empty result
        // reported as an empty list rather than "no more".
        is_first_request = false;
        // refresh dblogs list
        postPage(RESPONSE_REFRESH_LIST, is_refresh, items);
        return true;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        return super.requestOnError(call, e);
    }

    @Override
    public void onRefresh() { // Refresh method, clear dblogs list first, and then refresh it.
        if (swipe_refresh_listener != null)
            swipe_refresh_listener.setRefreshing(false);
        // Search types (20 and up) and empty lists ignore pull-to-refresh; the spinner is stopped
        // first so it never stays on.
        if (fragment_type < 20 && data.size() > 0)  // not searched fragment.
            sendRequest(true);
    }

    /**
     * @param dblog_id: dblog id that needs to be *deleted* from dblogs list.
     */
    public void delDblog(int dblog_id) {
        // Removes only the first match and breaks at once, which keeps removal inside the for-each
        // loop from throwing a concurrent modification error.
        int pos = 0;
        for (DblogItem.DblogItemBean dblog : data) {
            if (dblog._id == dblog_id) {
                data.remove(pos);
                dblogs_adapter.notifyDataSetChanged();
                break;
            }
            pos++;
        }
    }

    @Override
    public void onItemClickListener(int position, DblogItem.DblogItemBean dblog) {
        Intent intent = new Intent(getActivity(), DblogActivity.class);
        intent.putExtra("dblog_id", dblog._id);
        // The author's id comes from user_info_bean, which for own and one user's lists is the
        // user_info copied onto each item.
        intent.putExtra("user_id", dblog.user_info_bean._id);
        if (tags != null) {
            intent.putExtra("tags", tags);
        }
        startActivity(intent);
    }
}
