/*
 * Shows a paged, pull-to-refresh list of dblog messages that loads more as the user scrolls.
 * Requests go out through WebUtils with this fragment as the callback. Results come back in
 * requsetOnSuccess, which parses each page, moves the last_id cursor and passes the page to the
 * handler so putPage can merge it into the shared data list behind the adapter. Loading starts
 * from setUserVisibleHint, and only once onCreateView has built the overlay manager. Tapping a
 * message marks it read, opens it, and asks the server to delete it.
 */
package com.pelredor.neo.Fragments;

import android.content.Context;
import android.content.Intent;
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
import com.pelredor.neo.Adapter.DblogMessageAdapter;
import com.pelredor.neo.DblogActivity;
import com.pelredor.neo.Models.DblogMessage;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dblog messages fragment
 */
public class DblogMessagesFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        DblogMessageAdapter.OnItemClickListener {


    /**
     * Value read from the "fragment_type" argument; only this type sets up the overlay and builds
     * request parameters, and any other type gets null parameters.
     */
    public static final int TYPE_DBLOG_MESSAGE = 0x0A;

    /**
     * These request codes travel as msg.what and msg.arg1 through the handler and as request_code
     * through the WebUtils callbacks.
     */
    public static final int REQUEST_MESSAGES = 100;
    public static final int REQUEST_DELETE_MESSAGE = 109;
    private SwipeRefreshLayout swipe_refresh_listener;

    private int fragment_type;

    private boolean is_fragment_visible;
    /**
     * Set once a page comes back with fewer than 25 items; it stops onLoadMore from sending more
     * requests until a refresh clears it.
     */
    private boolean is_no_more;
    /**
     * Tells an empty first response (show the empty overlay) apart from an empty later page (show
     * the no-more overlay).
     */
    private boolean is_first_request = true;
    /**
     * Holds the _id of the last item of the newest page, used as the paging cursor; 0 means start
     * from the top.
     */
    private int last_id;

    private DblogMessageAdapter adapter;
    private List<DblogMessage.DblogMessageBean> data = new ArrayList<>();


    public DblogMessagesFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dblog_messages, container, false);

        overlay_message = new OverlayMessage(getActivity(), this);
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message);

        switch(fragment_type) {
            case TYPE_DBLOG_MESSAGE:
                overlay_message.createInfoModel("config_messages/fragment_dblog_message.json");
                break;
            default:
                break;
        }


        // This Handler binds to the thread that runs onCreateView, so view and adapter updates
        // happen there. Each message that passes handleWebMessage also stops the refresh spinner.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (!handleWebMessage(msg)) return;

                final int request_code = msg.arg1;

                if (swipe_refresh_listener != null) {
                    swipe_refresh_listener.setRefreshing(false);
                }

                switch(msg.what) {
                    case SHOW_NO_MORE_MESSAGE:
                        overlay_manager.showNoMoreMessage(request_code);
                        break;
                    case SHOW_EMPTY_MESSAGE:
                        overlay_manager.showEmptyMessage(request_code);
                        break;
                    case REQUEST_MESSAGES:
                        // The page built in requsetOnSuccess is merged into the adapter's list
                        // here, after which the list is redrawn.
                        putPage(data, msg);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        break;
                }

            }
        };

        swipe_refresh_listener = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipe_refresh_listener.setOnRefreshListener(this);

        // Set the adapter
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();
        final LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(linear_layout_manager);
        adapter = new DblogMessageAdapter(getContext(), data);
        recyclerView.setAdapter(adapter);

        // Pages are loaded only by scrolling near the end, and only while is_no_more is false.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linear_layout_manager) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onLoadMore() {
                if (!is_no_more) sendRequest(false);
            }
        });
        adapter.setOnItemClickListener(this);
        // Re-applies the saved visibility: a hint that arrived before the view existed could not
        // load then, because overlay_manager was still null.
        setUserVisibleHint(is_fragment_visible);


        return view;
    }



    public void sendRequest(boolean is_refresh) {

        // A refresh resets the cursor, the end flag and the first-request flag, and empties the
        // list, so the next response is treated as page one.
        if(is_refresh) {
            this.is_no_more = false;
            this.is_first_request = true;
            this.last_id = 0;
            this.data.clear();
            if(adapter != null){ adapter.notifyDataSetChanged(); }
        }

        WebUtils.getInstance(getContext()).sendRequest(getRequestParames(is_refresh), this);
    }


    /**
     * Builds the GET for the next page from last_id. getRequestParames clears data and last_id
     * again on refresh, which has no effect after sendRequest has already done so.
     */
    private WebUtils.Request_params getRequestParames(boolean is_refresh) {

        if (is_refresh) {
            last_id = 0;
            this.data.clear();
        }

        WebUtils.Request_params params = new WebUtils.Request_params();
        if (is_refresh) params.others = "refresh mode";

        switch(fragment_type) {
            case TYPE_DBLOG_MESSAGE:
                // For example, if the last loaded item had _id 4821, the next URL is
                // "messages/dblogs?last_id=4821".
                String url = (last_id == 0 ? "messages/dblogs" : "messages/dblogs?last_id=" + last_id);
                if (is_refresh) params.others =  "refresh mode";

                params.api = "rapi";
                params.method = "get";
                params.url = url;
                params.request_code = REQUEST_MESSAGES;

                // Shows the loading overlay as soon as the parameters exist, before the request is
                // sent.
                overlay_manager.showLoading(params.request_code);

                break;
            default:
                params = null;
                break;
        }

        return params;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The type must be read here, before onCreateView, because both the view setup and
        // getRequestParames switch on it.
        final Bundle b = getArguments();
        if (b != null && b.containsKey("fragment_type")) {
            fragment_type = b.getInt("fragment_type");
        }


    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        is_fragment_visible = isVisibleToUser;
        // Loads only when the fragment becomes visible with an empty list and a built view, so
        // switching back to a tab that already has data does not reload it.
        if (isVisibleToUser && data.size() == 0 && overlay_manager != null) sendRequest(true);
    }


    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        if (!super.requsetOnSuccess(call, result, api, request_code)) return false;

        Message msg = handler.obtainMessage();
        switch(request_code) {
            case REQUEST_MESSAGES:
                try {
                    // A refresh is detected by finding the "refresh mode" text, set in
                    // getRequestParames, in the request's "others" header. postPage receives this
                    // flag.
                    boolean is_refresh = call.request().header("others") != null && call.request().header("others").equals("refresh mode");
                    List<DblogMessage.DblogMessageBean> page = new ArrayList<>();

                    JSONArray jarr = new JSONArray(result);
                    int len = jarr.length();

                    // a page holds 25 messages; fewer means the end is reached
                    if (len < 25) {
                        is_no_more = true;
                        msg = handler.obtainMessage();
                        msg.arg1 = request_code;
                        // Example: a first request returning 0 items shows the empty overlay. A
                        // later call returning 10 items shows the no-more overlay and still posts
                        // those 10 items.
                        if (len == 0 && is_first_request) {
                            msg.what = SHOW_EMPTY_MESSAGE;
                            handler.sendMessage(msg);
                            return false;
                        }

                        msg.what = SHOW_NO_MORE_MESSAGE;
                        handler.sendMessage(msg);

                        // An empty later page has nothing to post, so it stops after the no-more
                        // overlay.
                        if (len == 0) return false;
                    }

                    for (int i=0; i<len; i++) {
                        DblogMessage.DblogMessageBean b = DblogMessage.json2bean(jarr.getJSONObject(i));
                        page.add(b);
                        // The cursor moves to the _id of the last parsed item, so the next request
                        // continues after it.
                        if (i == len - 1) this.last_id = b._id;
                    }

                    is_first_request = false;
                    postPage(REQUEST_MESSAGES, is_refresh, page);

                } catch (JSONException e) {
                    // A malformed body posts no page and returns false, leaving the cursor and
                    // flags as they were.
                    e.printStackTrace();
                    return false;
                }

                break;
            default:
                break;
        }

        return true;
    }


    @Override
    public boolean requestOnError(Call call, IOException e) {
        return super.requestOnError(call, e);
    }


    @Override
    public void onRefresh() {
        // The spinner is stopped at once; the loading overlay shown by getRequestParames shows the
        // progress instead.
        if (swipe_refresh_listener != null) swipe_refresh_listener.setRefreshing(false);
        sendRequest(true);
    }


    /**
     * The parameter named data hides the list field, so every use inside this method refers to the
     * tapped message. The delete request uses REQUEST_DELETE_MESSAGE, which requsetOnSuccess
     * handles through its default branch, so no page is posted for it.
     */
    @Override
    public void onItemClickListener(int position, DblogMessage.DblogMessageBean data) {

        // 先把状态改为已读的
        data.read = true;
        adapter.notifyDataSetChanged();

        // 跳转
        Intent intent = new Intent(getActivity(), DblogActivity.class);
        intent.putExtra("dblog_id", data.dblog_id);
        startActivity(intent);

        // 发送请求删除！
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "delete";
        // The delete request targets the message's own _id, while the opened screen receives its
        // dblog_id.
        params.url = "messages/" + data._id;
        params.request_code = REQUEST_DELETE_MESSAGE;

        WebUtils.getInstance(getActivity()).sendRequest(params, this);
    }
}
