/*
 * Shows a paged list of users (Brain beans) in one of several modes chosen by the fragment_type
 * argument: followers, followees, recommended by tag, search and @-search. onAttach reads the
 * arguments, and onCreateView picks the overlay messages and adapter for the mode.
 * setUserVisibleHint starts the first load once overlay_manager exists. sendRequest and
 * searchBrain build GET URLs for WebUtils, and requsetOnSuccess parses each reply, updates last_id
 * and the paging flags, and hands the page to the Handler, which merges it into the shared data
 * list and refreshes the adapter. A tap in SEARCH mode posts a follow request, and in other modes
 * it is passed to the host listener.
 */
package com.pelredor.neo.Fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelredor.neo.AbstractClass.EndlessRecyclerOnScrollListener;
import com.pelredor.neo.Adapter.BrainsAdapter;
import com.pelredor.neo.Models.Brain;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.OverlayManager;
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
 * The host activity must implement OnListFragmentInteractionListener, or onAttach throws a
 * RuntimeException and the fragment cannot attach.
 */
public class BrainsListFragment extends BaseFragment implements BrainsAdapter.OnItemClickListener,
        WebUtils.RequestCallback, SwipeRefreshLayout.OnRefreshListener {

    // 精英推荐
    public static final int RECOMMEND = 353;
    /**
     * REQUEST_* values are the request codes given to WebUtils and showLoading and matched again
     * in requsetOnSuccess, while the plain mode values are compared with fragment_type.
     */
    public static final int REQUEST_RECOMMEND = 900;
    // 我的...=>粉丝
    public static final int MINE = 174;
    // 搜索要 @ 的 Brains
    public static final int AT = 230;
    // 搜索 Brains 结果
    public static final int SEARCH = 649;
    public static final int REQUEST_SEARCH = 823;


    public static final int FOLLOWERS = 250;          // 其它用户的...=>粉丝
    public static final int FOLLOWEES = 696;          // 其它用户的...=>关注
    public static final int REQUEST_FOLLOWERS = 106;  // ...=>粉丝
    public static final int REQUEST_FOLLOWEES = 242;  // ...=>关注
    public static final int REQUEST_FOLLOW = 226;  // 关注某个人
    /**
     * Handler what code for a reply that updates the list. A follow reply whose user is no longer
     * in data also arrives with it, with a null obj.
     */
    private static final int REFRESH_UI = 674;

    private BrainsAdapter m_adapter;
    /**
     * Paging cursor for followers and followees: the _id of the last row of the latest page. At 0
     * no last_id parameter is sent, so the first page is fetched, and onRefresh resets it to 0.
     */
    private int last_id;

    /**
     * Last visibility hint, kept so onCreateView can replay it once overlay_manager exists.
     */
    private boolean is_fragment_visible;
    /**
     * Decides whether an empty response shows the empty-list overlay (what 4) or the end-of-list
     * overlay (what 3). A refresh sets it to true again, and a non-empty follower or followee page
     * sets it back to false.
     */
    private boolean is_first_request = true;
    /**
     * Set when a reply comes back empty and cleared by a refresh.
     */
    private boolean is_no_more;

    /**
     * Read from the arguments in onAttach. If the key is missing it stays 0, which matches no
     * mode: no info model is loaded, the cover-button adapter is used, and sendRequest returns
     * without a call.
     */
    private int fragment_type;  // Recommended / Mine / Users
    /**
     * Whose relations are listed. It is compared with the id stored under key_user_id to pick own
     * or other-user messages and to decide whether a user_id query parameter is added.
     */
    private int user_id;

    // Recommend params
    private String recommend_tag;

    /**
     * Backing list shared with the adapter, which is built on this same instance, so a clear or
     * merge shows only after notifyDataSetChanged.
     */
    private List<Brain.BrainBean> data = new ArrayList<>();

    private OnListFragmentInteractionListener mListener;
    private SwipeRefreshLayout swipe_refresh_listener;

    /**
     * The bundle may carry fragment_type, user_id and recommend_tag, and onAttach reads them, not
     * this method.
     */
    public static BrainsListFragment newInstance(Bundle bundle) {
        BrainsListFragment fragment = new BrainsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A listener set here before attachment is replaced in onAttach by the host context, and it is
     * cleared in onDetach.
     */
    public void setOnListFragmentInteractionListener(OnListFragmentInteractionListener listener) {
        this.mListener = listener;
    }

    /**
     * Runs after onAttach, so fragment_type and user_id are already known when the message file
     * and adapter are chosen.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_brains_list, container, false);

        // Set up a message object
        overlay_message = new OverlayMessage(getActivity(), this);
        // Set up an overlay manager
        this.overlay_manager = new OverlayManager(rootView.findViewById(R.id.overlay_root), overlay_message);
        // Set content
        switch (this.fragment_type) {
            case MINE:
            case FOLLOWERS:
                // Own and another user's lists load different message files. The same id
                // comparison decides the user_id parameter in sendRequest.
                if (app.getInt(R.string.key_user_id) == user_id)
                    overlay_message.createInfoModel("config_messages/fragment_followers.json");
                else
                    overlay_message.createInfoModel("config_messages/fragment_followers_ta.json");
                break;
            case AT:
            case SEARCH:
                overlay_message.createInfoModel("config_messages/fragment_search_brain.json");
                break;
            case FOLLOWEES:
                if (app.getInt(R.string.key_user_id) == user_id)
                    overlay_message.createInfoModel("config_messages/fragment_followees.json");
                else
                    overlay_message.createInfoModel("config_messages/fragment_followees_ta.json");
                break;
            case RECOMMEND:
                overlay_message.createInfoModel("config_messages/fragment_recommended_brains.json");
                break;
        }

        // A Handler built without a Looper runs on the thread that created it, here the UI thread,
        // so web replies reach the views through it. Each message first stops the refresh spinner
        // and passes through handleWebMessage before the list cases below.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Disappear the refresh hud
                if (swipe_refresh_listener != null) {
                    swipe_refresh_listener.setRefreshing(false);
                }
                handleWebMessage(msg);

                switch (msg.what) {
                    case REQUEST_FOLLOW:
                        // obj is the nick_name set in requsetOnSuccess after that row's followed
                        // flag was set, so the redraw shows the new state.
                        String nick_name = msg.obj.toString();
                        app.Tip(app.getString(R.string.tip_success_set_brain, nick_name));
                        m_adapter.notifyDataSetChanged();
                        break;
                    case REFRESH_UI:
                        // A follow's reply carries no page.
                        if (msg.obj != null)
                            putPage(data, msg);
                        m_adapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        Context context = rootView.getContext();
        final LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linear_layout_manager);


        recyclerView.addItemDecoration(new SimpleDividerView(getContext(), 1, getResources().getColor(R.color.grey)));

        // Followers and followees use the adapter's default row, SEARCH and AT use the
        // follow-button row, and every other mode, MINE and RECOMMEND included, uses the
        // cover-button row. The extra int and string arguments are passed as they stand.
        if (fragment_type == FOLLOWEES || fragment_type == FOLLOWERS) {
            m_adapter = new BrainsAdapter(getContext(), data);
        } else if (fragment_type == SEARCH) {
            m_adapter = new BrainsAdapter(getContext(), data, R.layout.item_brain_with_follow_btn, 322);
        } else if (fragment_type == AT) {
            m_adapter = new BrainsAdapter(getContext(), data, R.layout.item_brain_with_follow_btn, 932, "");
        } else {
            m_adapter = new BrainsAdapter(getContext(), data, R.layout.item_brain_with_cover_btn, 276);
        }
        recyclerView.setAdapter(m_adapter);
        recyclerView.addOnScrollListener(
                new EndlessRecyclerOnScrollListener(linear_layout_manager) {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                    }

                    @Override
                    public void onLoadMore() {
                        // RECOMMEND fetches one fixed page, so scrolling asks for no more. For
                        // SEARCH and AT, sendRequest finds no URL and returns.
                        if (fragment_type != RECOMMEND)
                            sendRequest(false);
                    }
                }
        );
        m_adapter.setOnItemClickListener(this);
        swipe_refresh_listener = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipe_refresh_listener.setOnRefreshListener(this);

        // Replays the stored hint now that overlay_manager is set, so a visible, empty list starts
        // its first load here.
        setUserVisibleHint(is_fragment_visible);
        return rootView;
    }

    /**
     * Builds the GET URL from fragment_type, last_id and user_id. Example: own followers with
     * last_id 57 give relations/followers?last_id=57, and another user's (id 8) first page gives
     * relations/followers?user_id=8.
     */
    private void sendRequest(boolean is_refresh) {
        // Do a refresh?
        if (is_refresh) {
            is_no_more = false;
            is_first_request = true;
            data.clear();
            if (m_adapter != null) m_adapter.notifyDataSetChanged();
        }

        String url = "";
        int request_code = -1;
        switch (this.fragment_type) {
            case MINE:
            case FOLLOWERS:
                url = last_id == 0 ? "relations/followers" : "relations/followers" + "?last_id=" + last_id;
                // Someone else's followers
                if (app.getInt(R.string.key_user_id) != user_id) {
                    // The separator depends on whether ?last_id= was already appended: with
                    // last_id 57 and user 8 the URL ends ?last_id=57&user_id=8.
                    url = url + (last_id == 0 ? "?user_id=" + user_id : "&user_id=" + user_id);
                }
                request_code = REQUEST_FOLLOWERS;
                break;
            case FOLLOWEES:
                url = last_id == 0 ? "relations/followees" : "relations/followees" + "?last_id=" + last_id;
                // Someone else's followees
                if (app.getInt(R.string.key_user_id) != user_id) {
                    url = url + (last_id == 0 ? "?user_id=" + user_id : "&user_id=" + user_id);
                }
                request_code = REQUEST_FOLLOWEES;
                break;
            case RECOMMEND:
                // The tag is encoded into the URL. The server may return several tag groups,
                // and requsetOnSuccess picks the one matching recommend_tag.
                url = "op_config/brains/recommend" + "?max_count=10&tags=" + Uri.encode(recommend_tag);
                request_code = REQUEST_RECOMMEND;
                break;
        }
        // SEARCH, AT and an unknown mode have no URL here, so neither the loading overlay nor a
        // request is started.
        if (request_code == -1) return;
        overlay_manager.showLoading(request_code);
        // Disappear the refresh hud
        swipe_refresh_listener.setRefreshing(false);
        WebUtils.Request_params params = new WebUtils.Request_params();
        if (is_refresh) {
            // Sent as the others header. requsetOnSuccess reads it back to decide the refresh flag
            // it passes to postPage.
            params.others = "refresh mode";
        }
        params.api = "rapi";
        params.method = "get";
        params.url = url;
        params.request_code = request_code;
        WebUtils.getInstance(getContext()).sendRequest(params, this);
    }

    @Override
    public void onRefresh() {
        swipe_refresh_listener.setRefreshing(false);
        // RECOMMEND, SEARCH and AT ignore the pull gesture. The spinner is stopped first so it
        // does not stay on for them.
        if (fragment_type != RECOMMEND && fragment_type != SEARCH && fragment_type != AT) {
            last_id = 0;
            sendRequest(true);
        }
    }

    public void searchBrain(String nick_name) {
        // Only search-type fragments search. Blank or all-space input is ignored, and the nickname
        // is encoded before it is added to the URL.
        if ((fragment_type == SEARCH || fragment_type == AT) && !TextUtils.isEmpty(nick_name) && !nick_name.trim().equals("")) {
            // When click the "AT" button, set the start word.
            if (fragment_type == AT) {
                m_adapter.updateWord(nick_name);
            }
            data.clear();
            m_adapter.notifyDataSetChanged();
            overlay_manager.showLoading(REQUEST_SEARCH);
            // Disappear the refresh hud
            swipe_refresh_listener.setRefreshing(false);
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "get";
            // The nickname is percent-encoded, so "a b" is sent as a%20b, and accurate=0 is passed
            // as given.
            params.url = "relations/search" + "?nick_name=" + Uri.encode(nick_name) + "&accurate=0";
            params.request_code = REQUEST_SEARCH;
            WebUtils.getInstance(getContext()).sendRequest(params, this);
        }
    }

    /**
     * Reads mode, user and tag here, before onCreateView uses them. Missing keys keep 0, 0 and
     * null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        Bundle args = getArguments();
        if (args != null && args.containsKey("fragment_type")) {
            this.fragment_type = args.getInt("fragment_type");
        }
        if (args != null && args.containsKey("user_id")) {
            this.user_id = args.getInt("user_id");
        }
        if (args != null && args.containsKey("recommend_tag")) {
            this.recommend_tag = args.getString("recommend_tag");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference keeps item taps from reaching a detached activity.
        mListener = null;
    }

    @Override
    public void onItemClickListener(int position, Brain.BrainBean item) {
        // In SEARCH mode a tap follows the user and does not notify the host. The user id is
        // sent in the "others" header so the response can mark the matching row as followed.
        if (this.fragment_type == SEARCH) {
            JSONArray jarr = new JSONArray();
            jarr.put(item.user_info_bean._id);
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "post";
            params.url = "relations/follows";
            params.request_code = REQUEST_FOLLOW;
            params.data = jarr;
            params.others = "" + item.user_info_bean._id;
            WebUtils.getInstance(getActivity()).sendRequest(params, this);
            overlay_manager.showLoading(REQUEST_FOLLOW);
        } else {
            if (mListener != null) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onListFragmentInteraction(position, item);
            }
        }
    }

    /**
     * Empties the list for the host. Unlike a refresh, it keeps last_id and the paging flags.
     */
    public void clearList() {
        data.clear();
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        if (!super.requsetOnSuccess(call, result, api, request_code)) {
            return false;
        }
        Message msg = handler.obtainMessage();
        msg.arg1 = request_code;

        // Recovers the refresh marker that sendRequest put in the others header. A follow or
        // search reply never carries it.
        boolean is_refresh = call.request().header("others") != null && call.request().header("others").equals("refresh mode");
        List<Brain.BrainBean> page = new ArrayList<>();

        if (request_code == REQUEST_FOLLOW) {
            // The user id was captured when the follow request was sent. If the list was cleared
            // or reloaded in the meantime, only a row with the same user is marked.
            String followed_id = call.request().header("others");

            // Default when no row matches: REFRESH_UI with a null obj, so the handler only redraws
            // and shows no tip.
            msg.what = REFRESH_UI;
            for (Brain.BrainBean bean : data) {
                // Ids are compared as strings because the header holds text.
                if (String.valueOf(bean.user_info_bean._id).equals(followed_id)) {
                    msg.what = REQUEST_FOLLOW;
                    msg.obj = bean.user_info_bean.nick_name;
                    bean.followed = true;
                    break;
                }
            }

            msg.sendToTarget();
        } else {
            try {
                JSONArray jsonArray = new JSONArray(result);
                int len = jsonArray.length();

                // An empty result means there is no data anymore
                if (len == 0) {
                    this.is_no_more = true;
                    if (is_first_request) {
                        msg.what = SHOW_EMPTY_MESSAGE;
                        handler.sendMessage(msg);
                    } else {
                        msg.what = SHOW_NO_MORE_MESSAGE;
                        handler.sendMessage(msg);
                    }
                    return false;
                }

                switch (request_code) {
                    case REQUEST_FOLLOWERS:
                    case REQUEST_FOLLOWEES:
                        for (int i = 0; i < len; i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            Brain.BrainBean bean = Brain.json2bean(item);
                            page.add(bean);
                            // 最后一个用户，获取 id
                            if (i == len - 1) {
                                // Example: a page with ids 40, 37 and 31 leaves last_id at 31 for
                                // the next request.
                                this.last_id = bean._id;
                            }
                        }
                        // A non-empty page ends the first-request phase, so a later empty page
                        // shows end-of-list rather than the empty-list overlay.
                        is_first_request = false;
                        postPage(REFRESH_UI, is_refresh, page);
                        break;
                    case REQUEST_RECOMMEND:
                        // Recommend always replaces the whole list. If no group matches the tag,
                        // the list is left empty.

                        JSONObject json_by_tag = null;
                        for (int i = 0; i < len; i++) {
                            // The first group whose tag equals recommend_tag is used. A group
                            // without a tag key throws JSONException, which ends parsing.
                            if (jsonArray.getJSONObject(i).getString("tag").equals(recommend_tag)) {
                                json_by_tag = jsonArray.getJSONObject(i);
                                break;
                            }
                        }
                        if (json_by_tag != null) {
                            JSONArray brainsArray = json_by_tag.getJSONArray("users");
                            len = brainsArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject item = brainsArray.getJSONObject(i);
                                Brain.BrainBean bean = Brain.json2beanForSearch(item);
                                page.add(bean);
                            }
                        }
                        postPage(REFRESH_UI, true, page);
                        break;
                    case REQUEST_SEARCH:
                        for (int i = 0; i < len; i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            Brain.BrainBean bean = Brain.json2beanForSearch(item);
                            page.add(bean);
                        }
                        // searchBrain sends no others header, so is_refresh is false here, and the
                        // list was already cleared when the search started.
                        postPage(REFRESH_UI, is_refresh, page);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed body counts as a failed request, and none of its rows are shown.
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        // The base class handles the failure, and this override adds the true result.
        super.requestOnError(call, e);
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        is_fragment_visible = isVisibleToUser;

        // overlay_manager is null until onCreateView, so an early hint is stored and replayed
        // there. A list that already has rows is not reloaded.
        if (isVisibleToUser && data.size() == 0 && overlay_manager != null) {
            sendRequest(true);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(int position, Brain.BrainBean data);
    }
}
