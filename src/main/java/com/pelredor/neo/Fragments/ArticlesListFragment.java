/*
 * Shows one list of articles, which is either search results, favourites or recommendations, as
 * chosen by the "fragment_type" argument that onAttach reads before onCreateView uses it.
 * sendRequest builds the URL for that kind and its paging cursor and hands it to WebUtils.
 * requsetOnSuccess parses the JSON reply, moves the cursor forward and posts the rows to the
 * handler. The handler then puts the rows into data and notifies the adapter. Reaching the end of
 * the list loads the next page. Pull-to-refresh, or becoming visible while empty, starts again
 * from the first page.
 */
package com.pelredor.neo.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelredor.neo.AbstractClass.EndlessRecyclerOnScrollListener;
import com.pelredor.neo.Adapter.ArticlesAdapter;
import com.pelredor.neo.ArticleActivity;
import com.pelredor.neo.Models.Article_item;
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

public class ArticlesListFragment extends BaseFragment implements ArticlesAdapter.OnItemClickListener, WebUtils.RequestCallback, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Message code for a page of rows; it is kept apart from BaseFragment's codes 1 to 7 so that
	 * handleWebMessage leaves it unhandled.
	 */
	private static final int REFRESH_UI = 674;
    /**
     * Sent to WebUtils as the request code and read back as msg.arg1, so that replies are parsed
     * and overlay messages are chosen per kind.
     */
    public static final int REQUEST_FAV = 101;
	public static final int REQUEST_SEARCH = 102;
    public static final int REQUEST_RECOMMEND = 103;

    /**
     * Values of the "fragment_type" argument; with any other value, including the default 0,
     * sendRequest builds no request.
     */
    public static final int TYPE_FAV = 696;
	public static final int TYPE_SEARCH = 232;
    public static final int TYPE_RECOMMEND = 250;

    private int fragment_type;

    private List<Article_item.Article_item_bean> data = new ArrayList<>();
	private ArticlesAdapter m_adapter;

	/**
	 * Favourites cursor: the favourite _id of the last row received; 0 asks for the first page.
	 */
	private int last_id;
	/**
	 * Set by an empty reply so that onLoadMore stops asking; only a refresh clears it.
	 */
	private boolean is_no_more;
	private boolean is_fragment_visible;
	/**
	 * Decides whether an empty reply shows the empty tip (nothing loaded yet) or the no-more tip.
	 */
	private boolean is_first_request = true;
	/**
	 * True when the user_id argument equals the signed-in user's id; user_id is then left out of
	 * every URL.
	 */
	private boolean is_me;
	private int user_id;
	private String tags;
    /**
     * Page number for search and recommend lists; it starts at 0 and goes up by one for each
     * non-empty reply.
     */
    private int page;
	private SwipeRefreshLayout swipe_refresh_listener;

	public static ArticlesListFragment newInstance(Bundle bundle){
		ArticlesListFragment fragment = new ArticlesListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_articles_list, container, false);
		overlay_message = new OverlayMessage(getActivity(), this);
		overlay_manager = new OverlayManager(rootView.findViewById(R.id.overlay_root), overlay_message);

		// Each kind loads its own set of overlay texts; the empty and no-more tips come from
		// these.
		switch (fragment_type) {
			case TYPE_SEARCH:
				overlay_message.createInfoModel("config_messages/fragment_search_articles.json");
				break;
            case TYPE_RECOMMEND:
                overlay_message.createInfoModel("config_messages/fragment_recommended_articles.json");
                break;
			case TYPE_FAV:
				overlay_message.createInfoModel("config_messages/fragment_fav_articles.json");
				break;
			default:
				break;
		}

		// Every message first stops the refresh spinner. BaseFragment's codes are then handled by
		// handleWebMessage, and only the codes it leaves unhandled reach the switch below.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

                // 如果是下拉刷新，在不论是否成功的情况下，都要去除刷新图标
                if (swipe_refresh_listener != null) {
                    swipe_refresh_listener.setRefreshing(false);
                }
				// handleWebMessage returns true only for codes it did not handle.
				if (!handleWebMessage(msg)) return;
				int request_code = msg.arg1;
				switch (msg.what) {
					case REFRESH_UI:
						// putPage clears data first when the message is marked as a refresh, so a
						// refresh reply replaces the list.
						putPage(data, msg);
						m_adapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		};

		RecyclerView recyclerView = rootView.findViewById(R.id.list);
		Context context = rootView.getContext();
		final LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(linear_layout_manager);
		recyclerView.addItemDecoration(new SimpleDividerView(getContext(), 1, getResources().getColor(R.color.blue_grey_lighten_4)));
		m_adapter = new ArticlesAdapter(getContext(), data);
		recyclerView.setAdapter(m_adapter);
		recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linear_layout_manager) {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override
			public void onLoadMore() {
				// After an empty page has been received, scrolling to the end sends nothing more.
				if (!is_no_more) {
					sendRequest(false);
				}
			}
		});
		m_adapter.setOnItemClickListener(this);

        swipe_refresh_listener = rootView.findViewById(R.id.swipe_refresh);
        swipe_refresh_listener.setOnRefreshListener(this);

		// Applies the visibility hint again now that the adapter exists; if the fragment is
		// visible and the list is empty, this sends the first request.
		setUserVisibleHint(is_fragment_visible);
		return rootView;
	}

	/**
	 * 根据情况，向服务器发送请求获取数据
	 * @param is_refresh 是否刷新当前列表，还是读取下一页（上下拉选择）
	 */
	public void sendRequest(boolean is_refresh) {
		// A refresh resets both cursors and the end flag and empties the list, so the reply is
		// treated as the first page.
		if (is_refresh) {
			is_no_more = false;
			is_first_request = true;
			last_id = 0;
            page = 0;
			data.clear();
			if (m_adapter != null)
				m_adapter.notifyDataSetChanged();
		}

		String api = "", method = "get",  url = "";
		int request_code = -1;
		switch (fragment_type) {
			case TYPE_SEARCH:
				api = "mindapi";
				// The user_id parameter is left out when the list belongs to the current user. The
				// tags are URL-encoded before being put in the query.
				url = "search?tags=" + Uri.encode(tags) + "&type=2&page=" + page + (is_me ? "" : "&user_id=" + user_id);
				request_code = REQUEST_SEARCH;
				break;
			case TYPE_FAV:
				api = "rapi";
				url = "favs/articles";
				// Example: with last_id 57 and user 9 who is not the signed-in user, the URL
				// becomes "favs/articles?last_id=57&user_id=9".
				if (last_id == 0) {
					url += (is_me ? "" : ("?user_id=" + user_id));
				} else {
					url += (is_me ? ("?last_id=" + last_id) : ("?last_id=" + last_id + "&user_id=" + user_id));
				}
				request_code = REQUEST_FAV;
				break;
            case TYPE_RECOMMEND:
                api = "mindapi";
                // Example: page 0 gives "articles/recommend", and page 2 gives
                // "articles/recommend?page=2".
                url = "articles/recommend" + (page == 0 ? "" : "?page=" + page);
                request_code = REQUEST_RECOMMEND;
                break;
			default:
				break;
		}
		// With an unknown type, request_code stays -1, so no request is sent and no loading
		// overlay is shown.
		if ((request_code != -1)) {
			WebUtils.Request_params params = new WebUtils.Request_params();
			if (is_refresh) {
				params.others = "refresh mode";
			}
			params.api = api;
			params.method = method;
			params.url = url;
			params.request_code = request_code;
			WebUtils.getInstance(getContext()).sendRequest(params, this);
			// The loading overlay is keyed by request_code; BaseFragment's success or error
			// messages hide it again.
			overlay_manager.showLoading(request_code);
		}
	}

	/**
	 * Replaces the tags and loads the first page of results for them.
	 */
	public void startNewSearch(String tags) {
		setTagsForSearch(tags);
		sendRequest(true);
	}

	public void setTagsForSearch(String tags) {
		this.tags = tags;
		// The adapter is not notified here; sendRequest(true) in startNewSearch does that.
		data.clear();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Keys that are missing keep their defaults: type 0, which sends no requests, and
			// user_id 0.
			if (bundle.containsKey("fragment_type")) {
				fragment_type = bundle.getInt("fragment_type");
			}
			if (bundle.containsKey("user_id")) {
				user_id = bundle.getInt("user_id");
				// app is set by super.onAttach, so this comparison must come after that call.
				is_me = app.getInt(R.string.key_user_id) == user_id;
			}
			if (bundle.containsKey("tags")) {
				tags = bundle.getString("tags");
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		is_fragment_visible = isVisibleToUser;
		// Loads only while the list is empty, so coming back to a filled list does not reload it.
		if (isVisibleToUser && data.size() == 0) {
			sendRequest(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClickListener(int position,
									Article_item.Article_item_bean item) {
		Intent i = new Intent(getActivity(), ArticleActivity.class);
		// The article's _id is passed to ArticleActivity under "article_id".
		i.putExtra("article_id", item._id);
		startActivity(i);
	}

	/**
	 * 请求成功并且有数据返回
	 * @param result 返回的数据
	 * @param api 请求的api
	 * @param request_code 请求的请求类型识别
	 * @return 成功处理了这次请求，返回true；或者返回false
	 */
	@Override
	public boolean requsetOnSuccess(Call call, String result, String api,
									int request_code) throws IOException {
		// A refresh request carries "refresh mode" in its "others" header (set in sendRequest), so
		// the list is cleared again when the reply's rows are put in. Rows added between sending
		// the request and getting the reply are dropped, and the reply replaces the whole list.
		boolean is_refresh = call.request().header("others") != null && call.request().header("others").equals("refresh mode");
		List<Article_item.Article_item_bean> rows = new ArrayList<>();
		boolean is_done = false;
		// The base class returns true only for a non-empty reply that is not one of its error
		// strings, and it has already queued the message that hides the loading overlay.
		if (super.requsetOnSuccess(call, result, api, request_code)) {
			Message msg = handler.obtainMessage();
			msg.arg1 = request_code;
			try {
				JSONArray ja = new JSONArray(result);
				int i, len = ja.length();
				Article_item.Article_item_bean bean;

				// An empty array marks the end of the list; is_done stays false and no rows are
				// posted.
				if (len == 0) {
					is_no_more = true;
					msg = handler.obtainMessage();
					if (is_first_request) {
						msg.what = SHOW_EMPTY_MESSAGE;
						handler.sendMessage(msg);
					} else {
						msg.what = SHOW_NO_MORE_MESSAGE;
						handler.sendMessage(msg);
					}
				} else {
					switch (request_code) {
						case REQUEST_FAV:
							for (i = 0; i < len; i++) {
								// Each favourites entry wraps the article under "article" and
								// carries the favourite's own _id, which is stored as fav_id.
								bean = Article_item.json2bean(ja.getJSONObject(i).getJSONObject("article"));
								bean.fav_id = ja.getJSONObject(i).getInt("_id");
								rows.add(bean);
								if (i == len - 1) {
									// The next favourites request resumes after the last row of
									// this page.
									last_id = bean.fav_id;
								}
							}

							postPage(REFRESH_UI, is_refresh, rows);
							break;
						case REQUEST_SEARCH:
                        case REQUEST_RECOMMEND:
							for (i = 0; i < len; i++) {
								bean = Article_item.json2bean(ja.getJSONObject(i));
								rows.add(bean);
								if (request_code < REQUEST_SEARCH) {
									if (i == len - 1) {
										last_id = bean._id;
									}
								}
							}
							// Both codes here are at least REQUEST_SEARCH, so page always goes up.
							// Example: after the reply to page 0, the next request asks for page
							// 1.
							if (request_code >= REQUEST_SEARCH) {
								page++;
							}
							postPage(REFRESH_UI, is_refresh, rows);
							break;
						default:
							break;
					}
					// Once any rows have arrived, a later empty reply shows the no-more tip
					// instead of the empty tip.
					is_first_request = false;
					is_done = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return is_done;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		// The base class hides the loading overlay for this failure.
		super.requestOnError(call, e);
		return true;
	}

    // 用户使用下拉手势刷新
    @Override
    public void onRefresh() {
        if (swipe_refresh_listener != null) {
            swipe_refresh_listener.setRefreshing(false);
        }
        // Pull-to-refresh reloads only non-search lists that already hold rows; for the other
        // lists it only stops the spinner.
        if (fragment_type != TYPE_SEARCH && data.size() > 0) {
            sendRequest(true);
        }
    }
}
