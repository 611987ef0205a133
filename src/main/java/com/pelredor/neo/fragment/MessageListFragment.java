/*
 * Shows either the user's message threads or a list of sms records in a ListFragment, loaded page
 * by page as JSON through MyApp.getData. onCreateView finds the list, refresh layout and tip view.
 * onActivityCreated uses them to install the adapter matching type, the item click and the paging
 * scroll listener, then starts the first load. loadData tracks pages with a counter p rather than
 * a cursor: getUrl resets it for a first page and each parsed response increments it. The callback
 * reads the adapter back through getListAdapter and casts it by type, so the adapter and type must
 * match.
 */
package com.pelredor.neo.fragment;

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
import com.pelredor.neo.adapter.MessageAdapter;
import com.pelredor.neo.adapter.SmsAdapter;
import com.pelredor.neo.model.Msg;
import com.pelredor.neo.model.Sms;
import com.pelredor.neo.utils.Util;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends ListFragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Type codes from the "type" argument, defaulting to messages; they choose the adapter,
	 * endpoint, JSON key and analytics page name, such as "MessageListFragment6".
	 */
	public static final int TYPE_SMS = 5;
	public static final int TYPE_MESSAGE = 6;
	private MessageAdapter mAdapter;
	private int type;
	private SwipeRefreshLayout swipelayout;
	private boolean isLoading;
	/**
	 * Page number for the next request; a first-page getUrl resets it to 0 and each parsed
	 * response increments it.
	 */
	private int p = 0;
	private TextView bgtip;
	private boolean isend;
	private ListView mListView;
	private boolean loaded;

	public MessageListFragment() {
		super();
		// Retains the instance, with its adapter and paging state, across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			type = savedInstanceState.getInt("type");
		} else {
			Bundle b = getArguments();
			if (b != null) {
				type = getArguments().getInt("type");
			} else {
				type = TYPE_MESSAGE;
			}
		}

		View view = inflater.inflate(R.layout.fragment_list, null);
		// Kept in a field because onActivityCreated and the request callbacks use it after this
		// method returns.
		mListView = (ListView) view.findViewById(android.R.id.list);
		swipelayout = (SwipeRefreshLayout) view.findViewById(R.id.srl);
		swipelayout.setColorScheme(R.color.tagreen, R.color.white,
				R.color.rsnColor, R.color.tagreen41);
		swipelayout.setOnRefreshListener(this);

		bgtip = (TextView) view.findViewById(R.id.bgtip);
		bgtip.setOnClickListener(MessageListFragment.this);
		return view;
	}

	public void initView() {
		if (!loaded) {
			loadData(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mListView.setDividerHeight(Util.px2dip(getActivity(), 12));
		if (type == TYPE_MESSAGE) {
			mAdapter = new MessageAdapter(getActivity());
			// Tapping a message thread opens ConversationActivity with that thread's tid; a click
			// while the adapter is empty is ignored.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mAdapter.getCount() != 0) {
						Msg msg = mAdapter.getItem(position);

						Intent it = new Intent();
						it.setClass(getActivity(), ConversationActivity.class);

						Bundle b = new Bundle();
						b.putString("tid", msg.getTid());
						it.putExtras(b);
						startActivity(it);
					}
				}
			});
			setListAdapter(mAdapter);
		} else {
			SmsAdapter mAdapter = new SmsAdapter(getActivity());
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

				}
			});
			setListAdapter(mAdapter);
		}

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pages only when the last row is in view and the list holds more than its header
				// and footer rows, e.g. first row 20 plus 5 on screen reaching a total of 25; the
				// adapter must hold more than 20 items, so a short first page never pages.
				if (!swipelayout.isRefreshing()
						&& !isend
						&& (firstVisibleItem + visibleItemCount >= totalItemCount
								&& totalItemCount != 0 && totalItemCount != mListView
								.getHeaderViewsCount()
								+ mListView.getFooterViewsCount())) {
					if (MessageListFragment.this.getListAdapter().getCount() > 20) {
						swipelayout.setRefreshing(true);
						loadData(true);
					}
				}
			}
		});

		// Sms loading is deferred unless the arguments carry load=true; a caller can start it
		// later with initView, which loads at most once per adapter after any successful response.
		loaded = false;
		if (type == TYPE_MESSAGE) {
			initView();
		} else {
			Bundle b = getArguments();
			if (b != null && b.getBoolean("load")) {
				initView();
			}
		}

		super.onActivityCreated(savedInstanceState);
	}

	private String getUrl(boolean forNext) {
		MyApp myApp = (MyApp) getActivity().getApplicationContext();
		String ret = "";
		switch (type) {
		// Example: a refresh requests message/list and sets p to 0; the response raises it to 1,
		// so the next scroll load asks for message/list?p=1 and leaves p at 2.
		case TYPE_MESSAGE:
			ret = forNext ? myApp.getStr(R.string.key_api_tag)
					+ "message/list?p=" + p : myApp
					.getStr(R.string.key_api_tag)
					+ "message/list";
			if (!forNext) {
				p = 0;
			}
			break;
		case TYPE_SMS:
			ret = forNext ? myApp.getStr(R.string.key_api_tag) + "sms?p=" + p
					: myApp.getStr(R.string.key_api_tag) + "sms";
			if (!forNext) {
				p = 0;
			}
			break;
		}

		return ret;
	}

	public void loadData(final boolean forNext) {
		// Overlapping requests are dropped, and next pages stop once isend is set; a first-page
		// load clears isend just below.
		if (isLoading || (forNext && isend)) {
			return;
		}
		isLoading = true;

		if (!forNext) {
			isend = false;
		}

		swipelayout.setRefreshing(true);

		String url = getUrl(forNext);

		final MyApp myApp = (MyApp) getActivity().getApplicationContext();
		myApp.getData(url, new MyApp.ReqListenner() {

			@Override
			public void finish(JSONObject response) {
				isLoading = false;
				// loaded is set before the detach check, so even a discarded response, or one
				// carrying an error code, stops initView from loading again.
				loaded = true;
				if (MessageListFragment.this.isDetached()) {
					return;
				}
				try {
					// A response with a code field is treated as a server message: its info text
					// is shown and parsing stops, so p is not advanced, though the finally block
					// still ends the refresh spinner.
					if (response.has("code")) {
						myApp.Tip(response.getString("info"));
						return;
					}
					if (type == TYPE_MESSAGE) {
						// The adapter is read back from the list rather than a field, so this cast
						// depends on onActivityCreated having installed the adapter for the same
						// type.
						MessageAdapter adapter = (MessageAdapter) getListAdapter();
						if (!forNext) {
							adapter.clear();
						}
						JSONArray arr = response.getJSONArray("msg");
						Msg msg;
						for (int i = 0; i < arr.length(); i++) {
							msg = new Msg((JSONObject) arr.get(i));
							adapter.addItem(msg);
						}
						// A non-empty page hides the tip, an empty first page sets the empty hint
						// text, and an empty later page shows a no-more tip and ends paging.
						if (arr.length() > 0) {
							adapter.notifyDataSetChanged();
							bgtip.setVisibility(View.GONE);
						} else if (!forNext) {
							bgtip.setText(R.string.hint_empty);
						} else {
							myApp.Tip(R.string.tip_no_more);
							isend = true;
						}
					} else if (type == TYPE_SMS) {
						SmsAdapter adapter = (SmsAdapter) getListAdapter();
						if (!forNext) {
							adapter.clear();
						}
						JSONArray arr = response.getJSONArray("sms");
						Sms sms;
						String imgapi = myApp
								.getStr(R.string.key_api_img);
						for (int i = 0; i < arr.length(); i++) {
							sms = new Sms((JSONObject) arr
									.get(i), imgapi);
							adapter.addItem(sms);
						}
						if (arr.length() > 0) {
							adapter.notifyDataSetChanged();
							bgtip.setVisibility(View.GONE);
						} else if (!forNext) {
							bgtip.setText(R.string.hint_empty);
						} else {
							myApp.Tip(R.string.tip_no_more);
							isend = true;
						}
					}

					// Runs after every parsed page, empty or not, so p counts each successful
					// request since the last reset.
					p++;
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Stops the spinner whatever happens in the try, including the early return
					// for a code response.
					if (swipelayout != null) {
						swipelayout.setRefreshing(false);
					}
				}
			}

			@Override
			public void error() {
				isLoading = false;
				if (swipelayout != null) {
					swipelayout.setRefreshing(false);
				}
				// getListView is used only while the view exists and the fragment is still
				// attached and not being removed.
				if (mListView != null && !isDetached() && !isRemoving()) {
					ListView l = getListView();
					// Only an empty first load turns the tip into a tap-to-reload prompt; a failed
					// next-page load leaves the list as it is.
					if (!forNext && l != null
							&& l.getAdapter().getCount() == 0) {
						bgtip.setText(R.string.hint_click_reload);
					}
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", type);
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
		MobclickAgent.onPageStart("MessageListFragment" + type);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MessageListFragment" + type);
	}
}
