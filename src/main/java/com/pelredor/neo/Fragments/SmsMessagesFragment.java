/*
 * Shows a pull-to-refresh, endlessly scrolling list of private-message conversations and opens a
 * chat when a row is tapped. A load starts in sendRequest, which builds a GET for
 * 'private_msgs/last' in getRequestParames and passes it with this fragment to WebUtils. The reply
 * is parsed in requsetOnSuccess, which moves the last_id cursor and posts overlay signals and the
 * page to handler, where the spinner stops and putPage is given the data list. is_no_more,
 * is_first_request, last_id and data are shared by these steps and are reset together on a
 * refresh.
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
import com.pelredor.neo.Adapter.SmsMessageAdapter;
import com.pelredor.neo.ChatActivity;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Models.SmsMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsMessagesFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
                    SmsMessageAdapter.OnItemClickListener{
    /**
     * Value of the "fragment_type" argument that selects the conversation list; the switches in
     * onCreateView and getRequestParames have a case for this type only.
     */
    public static final int TYPE_SMS = 10;
    /**
     * Request code for a conversation page: it is set on the request, checked in requsetOnSuccess,
     * and passed to postPage so the page reaches the matching handler case.
     */
    public static final int REQUEST_MESSAGE = 100;

    /**
     * Set once a page comes back with fewer than 25 rows; onLoadMore then sends nothing until a
     * refresh clears it.
     */
    private boolean is_no_more;
    /**
     * True until a non-empty page has been parsed; it decides whether an empty reply shows the
     * empty overlay or the no-more overlay.
     */
    private boolean is_first_request = true;
    private int fragment_type;
    private boolean is_fragment_visible;
    private List<SmsMessage.SmsMessageBean> data = new ArrayList<>();
    private SmsMessageAdapter adapter;
    /**
     * _id of the last row of the newest page, used as the cursor for the next page; 0 means start
     * from the top, so no last_id parameter is sent.
     */
    private int last_id;
    private SwipeRefreshLayout swipe_refresh_listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_messages, container, false);
        // The overlay objects must exist before the handler runs and before setUserVisibleHint at
        // the end of this method, since both use overlay_manager.
        overlay_message = new OverlayMessage(this.getActivity(), this);
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message);
        switch (fragment_type){
            case TYPE_SMS:
                overlay_message.createInfoModel("config_messages/fragment_sms_messages.json");
                break;
        }
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 3 and 4 are the no-more and empty signals posted by requsetOnSuccess;
                // REQUEST_MESSAGE brings a page of rows for data.
                if(handleWebMessage(msg)){
                    int request_code = msg.arg1;
                    // Every handled message ends the refresh spinner, whether it brings rows or
                    // only an overlay signal.
                    if(swipe_refresh_listener != null){
                        swipe_refresh_listener.setRefreshing(false);
                    }
                    switch (msg.what){
                        case SHOW_NO_MORE_MESSAGE:
                            overlay_manager.showNoMoreMessage(request_code);
                            break;
                        case SHOW_EMPTY_MESSAGE:
                            overlay_manager.showEmptyMessage(request_code);
                            break;
                        case REQUEST_MESSAGE:
                            // putPage receives the data list and the message sent through
                            // postPage; the adapter is then told the list may have changed.
                            putPage(data, msg);
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                }
            }
        };
        swipe_refresh_listener = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        swipe_refresh_listener.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();

        /* block for loading more */
        final LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linear_layout_manager);

        adapter = new SmsMessageAdapter(this.getContext(), data);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linear_layout_manager){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onLoadMore() {
                // Once is_no_more is set, further scrolling sends no request; a non-refresh
                // request keeps last_id, so the next page follows the rows already shown.
                if(!is_no_more){ sendRequest(false); }
            }
        });
        adapter.setOnItemClickListener(this);
        // Replays the visibility recorded before the view existed: a visible fragment with no rows
        // starts its first load here, which setUserVisibleHint skipped earlier while
        // overlay_manager was null.
        setUserVisibleHint(is_fragment_visible);
        return view;
    }

    /**
     * A refresh resets the cursor and both flags and empties the list before asking; otherwise the
     * page after last_id is requested.
     */
    public void sendRequest(boolean is_refresh){
        if(is_refresh){
            is_no_more = false;
            is_first_request = true;
            last_id = 0;
            data.clear();
            if(adapter != null){ adapter.notifyDataSetChanged(); }
        }
        WebUtils.getInstance(this.getContext()).sendRequest(getRequestParames(is_refresh), this);
    }

    /**
     * Turns on the spinner and the loading overlay, then builds the GET. Example: with last_id 0
     * the url is 'private_msgs/last'; after a page whose last row had _id 812 it is
     * 'private_msgs/last?last_id=812'.
     */
    private WebUtils.Request_params getRequestParames(boolean is_refresh){
        if(is_refresh){
            last_id = 0;
            data.clear();
        }
        if(swipe_refresh_listener != null){swipe_refresh_listener.setRefreshing(true);}
        String url;
        if(last_id == 0){
            url = "private_msgs/last";
        } else {
            url = "private_msgs/last?last_id=" + last_id;
        }
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.method = "get";
        if(is_refresh){params.others = "refresh mode";}
        switch(fragment_type){
            case TYPE_SMS:
                params.api = "rapi";
                params.url = url;
                params.request_code = REQUEST_MESSAGE;
                break;
        }
        overlay_manager.showLoading(params.request_code);
        return params;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateView, so the type switch there sees this value; without the key the
        // field keeps its current value, 0 on a new instance, and no case matches.
        Bundle b = getArguments();
        if(b != null && b.containsKey("fragment_type")){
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
        if(isVisibleToUser && data.size() == 0 && overlay_manager != null){
            sendRequest(true);
        }
    }

    /**
     * Parses one page of conversations. Returns false on a JSON error or an empty page, true when
     * rows were posted to be appended.
     */
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException{
        if(super.requsetOnSuccess(call, result, api, request_code)){
            Message msg = handler.obtainMessage();
            SmsMessage.SmsMessageBean b;
            switch (request_code){
                case SmsMessagesFragment.REQUEST_MESSAGE:
                    try {
                        // The refresh flag comes back through the request's 'others' header,
                        // compared with the same string getRequestParames puts in params.others.
                        boolean is_refresh = call.request().header("others") != null && call.request().header("others").equals("refresh mode");
                        List<SmsMessage.SmsMessageBean> page = new ArrayList<>();
                        JSONArray jarr = new JSONArray(result);
                        int len = jarr.length();
                        // 25 is taken as a full page and a shorter reply marks the end. Example:
                        // 10 rows show the no-more overlay and still append all 10; 0 rows before
                        // anything is loaded show the empty overlay; 0 rows later show no-more and
                        // append nothing.
                        if(len < 25){
                            is_no_more = true;
                            msg = handler.obtainMessage();
                            msg.arg1 = request_code;
                            if(len == 0 && is_first_request){
                                msg.what = SHOW_EMPTY_MESSAGE;
                                handler.sendMessage(msg);
                                return false;
                            } else {
                                msg.what = SHOW_NO_MORE_MESSAGE;
                                handler.sendMessage(msg);
                                if(len == 0) return false;
                            }
                        }
                        for (int i = 0; i < len; i++) {
                            b = SmsMessage.json2bean(jarr.getJSONObject(i));
                            page.add(b);
                            // The last row's _id becomes the cursor for the next request.
                            if(i == len-1){ last_id = b._id; }
                        }
                        is_first_request = false;
                        postPage(SmsMessagesFragment.REQUEST_MESSAGE, is_refresh, page);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean requestOnError(Call call, IOException e){
        return super.requestOnError(call, e);
    }

    @Override public void onRefresh() {
        // The spinner is switched off here and on again by getRequestParames during
        // sendRequest(true).
        if(swipe_refresh_listener != null){swipe_refresh_listener.setRefreshing(false);}
        sendRequest(true);
    }

    /**
     * The data parameter is the tapped bean, not the field list; its user's _id goes to
     * ChatActivity as the "user_id" extra.
     */
    @Override public void onItemClickListener(int position, SmsMessage.SmsMessageBean data) {
        Bundle b = new Bundle();
        b.putInt("user_id", data.user_info_bean._id);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    }
}
