/*
 * Shows the private-message session with one user and sends new messages to that user. onAttach
 * reads fragment_type and user_id. onCreateView builds the overlays, a bottom-up list, the input
 * field and a Handler, then replays the visibility hint, which for TYPE_CHAT starts the first
 * load. sendRequest fetches a page through getRequestParames, paging with last_id, and
 * requsetOnSuccess parses the sess array, flags the end on a short page and hands the page to the
 * Handler, which merges it into data. A successful send makes the Handler clear the input and
 * reload from the first page.
 */
package com.pelredor.neo.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pelredor.neo.AbstractClass.EndlessRecyclerOnScrollListener;
import com.pelredor.neo.Adapter.ChatAdapter;
import com.pelredor.neo.Models.Chat;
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
import org.json.JSONObject;

public class ChatFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        ChatAdapter.OnItemClickListener, TextView.OnEditorActionListener {

    // Request codes
    public static final int REQUEST_CHAT = 100;
    public static final int REQUEST_SEND_WORDS = 101;
    // Response codes
    public static final int RESPONSE_REFRESH_LIST = 200;
    // Fragment types
    public static final int TYPE_CHAT = 10;
    private RecyclerView recycler_view;
    private ChatAdapter adapter;
    private AutoCompleteTextView actv_words;

    /**
     * Paging cursor: the _id of the last message of the latest page. At 0 no last_id parameter is
     * sent, and a refresh resets it.
     */
    private int last_id;
    private boolean is_fragment_visible;
    /**
     * True until a page with rows arrives. A zero-length reply while it is true shows the empty
     * overlay instead of end-of-list.
     */
    private boolean is_first_request = true;
    /**
     * Set on a page shorter than 25 rows and checked by onLoadMore to stop paging. A refresh
     * clears it.
     */
    private boolean is_no_more;

    private int fragment_type;
    private int user_id;

    /**
     * Backing list shared with the adapter instance, so changes show only after
     * notifyDataSetChanged.
     */
    private List<Chat.ChatBean> data = new ArrayList<>();

    private SwipeRefreshLayout swipe_refresh_listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // Set up a message object
        overlay_message = new OverlayMessage(getActivity(), this);
        // Set up an overlay manager
        this.overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message);

        // For TYPE_CHAT the fragment marks itself visible, so the replay at the end of this method
        // starts loading at once. Other types wait for a visibility hint.
        switch (fragment_type) {
            case TYPE_CHAT:
                this.is_fragment_visible = true;
                overlay_message.createInfoModel("config_messages/fragment_chat.json");
                break;
        }

        // for async about receive web message to update ui
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A false result from handleWebMessage ends handling here, before the spinner is
                // stopped or the list is touched.
                if (!handleWebMessage(msg)) return;
                int request_code = msg.arg1;

                // Disappear the refresh hud
                if (swipe_refresh_listener != null) {
                    swipe_refresh_listener.setRefreshing(false);
                }

                switch (msg.what) {
                    case REQUEST_SEND_WORDS:
                        // After a successful post the field is emptied and the whole session is
                        // reloaded from the first page.
                        actv_words.setText("");
                        sendRequest(true);
                        break;
                    case RESPONSE_REFRESH_LIST:
                        putPage(data, msg);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        swipe_refresh_listener = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipe_refresh_listener.setOnRefreshListener(this);

        actv_words = (AutoCompleteTextView) view.findViewById(R.id.actv_words);
        // The tag names this field for validateInput in onClick and onEditorAction.
        actv_words.setTag("et_words");
        actv_words.setOnEditorActionListener(this);

        TextView tv_send = (TextView) view.findViewById(R.id.tv_send);
        tv_send.setTypeface(app.getTypeface());
        // Clicks arrive in onClick below, which calls the base handler first.
        tv_send.setOnClickListener(this);

        recycler_view = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();
        final LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);
        linear_layout_manager.setStackFromEnd(true);
        // Reverse layout puts item 0 at the bottom, and stack-from-end keeps a short list against
        // the bottom edge.
        linear_layout_manager.setReverseLayout(true);
        recycler_view.setLayoutManager(linear_layout_manager);

        adapter = new ChatAdapter(getContext(), data);
        recycler_view.setAdapter(adapter);
        recycler_view.addOnScrollListener(
                new EndlessRecyclerOnScrollListener(linear_layout_manager) {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }

                    @Override
                    public void onLoadMore() {
                        // Paging stops once a short page has set is_no_more, and a refresh clears
                        // it.
                        if (!is_no_more)
                            sendRequest(false);
                    }
                }
        );
        adapter.setOnItemClickListener(this);

        setUserVisibleHint(this.is_fragment_visible);
        return view;
    }

    /**
     * A refresh clears the paging state and the list first, so the reply replaces everything.
     * Otherwise the page after last_id is asked for.
     */
    public void sendRequest(boolean is_refresh) {
        // Do a refresh?
        if (is_refresh) {
            is_no_more = false;
            is_first_request = true;
            last_id = 0;
            data.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        WebUtils.getInstance(getContext()).sendRequest(getRequestParames(is_refresh), this);
    }

    private WebUtils.Request_params getRequestParames(boolean is_refresh) {
        if (is_refresh) {
            last_id = 0;
            data.clear();
        }
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.method = "get";
        // The marker is sent as the others header and read back in requsetOnSuccess as the refresh
        // flag.
        if (is_refresh)
            params.others = "refresh mode";

        // Any fragment_type other than TYPE_CHAT leaves url, api and request_code as the new
        // Request_params holds them.
        switch (fragment_type) {
            case TYPE_CHAT:
                // Example: user 12 with last_id 340 gives
                // private_msgs/session?user_id=12&last_id=340, and at last_id 0 the URL ends at
                // user_id=12.
                params.api = "rapi";
                // After the first page, last_id asks for the messages older than the last one shown.
                params.url = "private_msgs/session" + "?user_id=" + user_id + (last_id == 0 ? "" : "&last_id=" + last_id);
                params.request_code = REQUEST_CHAT;
                break;
        }
        return params;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_send:
                // sendWords runs only when the overlay manager accepts the field tagged et_words.
                if (overlay_manager.validateInput("et_words", actv_words)) {
                    sendWords();
                }
                break;
        }
    }

    /**
     * Posts the recipient id and the trimmed text, and the REQUEST_SEND_WORDS reply makes the
     * Handler clear the field and reload. A JSON error is printed and nothing is sent.
     */
    private void sendWords() {
        try {
            JSONObject json = new JSONObject();
            json.put("recipt_id", user_id);
            json.put("content", actv_words.getText().toString().trim());

            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "post";
            params.url = "private_msgs";
            params.request_code = REQUEST_SEND_WORDS;
            params.data = json;
            WebUtils.getInstance(getActivity()).sendRequest(params, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reads the mode and partner id before onCreateView uses them. Missing keys leave 0.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("fragment_type")) {
                this.fragment_type = args.getInt("fragment_type");
            }
            if (args.containsKey("user_id")) {
                this.user_id = args.getInt("user_id");
            }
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

        // An already filled list is kept when the fragment becomes visible again. Only an empty
        // one triggers a refresh.
        if (isVisibleToUser && data.size() == 0) {
            sendRequest(true);
        }
    }


    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        if (!super.requsetOnSuccess(call, result, api, request_code)) {
            return false;
        }
        Message msg = handler.obtainMessage();
        switch (request_code) {
            case REQUEST_CHAT:
                try {
                    // Recovers the marker that getRequestParames set on refreshes.
                    boolean is_refresh = call.request().header("others") != null && call.request().header("others").equals("refresh mode");
                    List<Chat.ChatBean> page = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(result);

                    JSONArray jarr = jsonObject.getJSONArray("sess");
                    int len = jarr.length();

                    // 当消息数量小于 25 （假定值）时，意味着没有更多数据需要加载了
                    if (len < 25) {
                        this.is_no_more = true;

                        msg.arg1 = request_code;
                        // Examples: 0 rows on the first request show the empty overlay and stop.
                        // 10 rows show end-of-list and are still added. 0 rows after earlier pages
                        // show end-of-list and stop.
                        if (len == 0 && is_first_request) {
                            msg.what = SHOW_EMPTY_MESSAGE;
                            handler.sendMessage(msg);
                            return false;
                        } else {
                            msg.what = SHOW_NO_MORE_MESSAGE;
                            handler.sendMessage(msg);
                        }
                        if (len == 0)
                            return false;
                    }

                    if (last_id == 0)
                        recycler_view.smoothScrollToPosition(recycler_view.getBottom());
                    for (int i = 0; i < len; i++) {
                        JSONObject item = jarr.getJSONObject(i);
                        Chat.ChatBean chat_bean = Chat.json2bean(item);
                        page.add(chat_bean);
                        // 最后一条消息，记录 id
                        if (i == len - 1) {
                            // Saved as the paging cursor for the next page.
                            this.last_id = chat_bean._id;
                        }
                    }
                    // 更新对方用户的头像版本号
                    if (jsonObject.has("user_info") && !jsonObject.isNull("user_info")) {
                        JSONObject json_user = jsonObject.getJSONObject("user_info");
                        // A missing or JSON-null avatar_ver is skipped, leaving the adapter's
                        // version as it was.
                        if (json_user.has("avatar_ver") && !json_user.isNull("avatar_ver")) {
                            adapter.setUserAvatarVer(json_user.getInt("avatar_ver"));
                        }
                    }
                    // A non-empty page ends the first-request phase, so later empty pages show
                    // end-of-list.
                    is_first_request = false;

                    // RESPONSE_REFRESH_LIST is the what code the Handler answers with putPage on
                    // data.
                    postPage(RESPONSE_REFRESH_LIST, is_refresh, page);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body drops the whole page and counts as a failure.
                    return false;
                }
                break;
            case REQUEST_SEND_WORDS:
                // The reply body is not read, and the Handler reacts to the what code alone.
                handler.sendEmptyMessage(REQUEST_SEND_WORDS);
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
        if (swipe_refresh_listener != null) {
            swipe_refresh_listener.setRefreshing(false);
        }
        sendRequest(true);
    }

    @Override
    public void onItemClickListener(int position, Chat.ChatBean data) {

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard's Done action sends like the send button. Returning true consumes it even
        // when validation fails.
        if (textView.getId() == R.id.actv_words && actionId == EditorInfo.IME_ACTION_DONE) {
            if (overlay_manager.validateInput("et_words", actv_words)) {
                sendWords();
            }
            return true;
        }
        return false;
    }
}
