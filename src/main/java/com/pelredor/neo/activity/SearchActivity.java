/*
 * Searches users by nickname and lists the results. The search button sends the trimmed input as
 * "nickname" in a GET to search/user, and setUserList puts the returned "users" array into the
 * list through a new adapter. The footer row repeats the request without resetting lastPage,
 * listPos keeps the scroll position across adapter swaps, and tapping a row opens the signed-in
 * user's own page or another person's page.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.PeopleJsonAdapter;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity of search.
 */
public class SearchActivity extends BaseActivity implements AutoCompleteTextView.OnFocusChangeListener, TextWatcher,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	public static final String TAG = "SearchActivity";

	/**
	 * Page size; a batch smaller than this hides the load-more footer.
	 */
	static final int COUNT_PER_PAGE = 25;

	AutoCompleteTextView inputTxt;
	ImageView btn_clear;
	ImageView btn_search;

	ListView list;
	View footView;
	TextView tv_title;
	/**
	 * First visible row, saved when scrolling stops and restored after each new adapter.
	 */
	int listPos;
	/**
	 * After a response this becomes (count - 2 + 1) / 25 with integer division before Math.floor,
	 * so 27 rows give 1. With two rows or fewer it is 0.
	 */
	int lastPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_search);
		getIntent().getExtras();
		setView();
	}

	private void setView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		tv_title = ((TextView) findViewById(R.id.bar_title));
		tv_title.setText(R.string.page_title_search_users);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);

		inputTxt = (AutoCompleteTextView) findViewById(R.id.inputTxt);
		inputTxt.addTextChangedListener(this);

		btn_clear = (ImageView) findViewById(R.id.btn_clear);
		btn_search = (ImageView) findViewById(R.id.btn_search);

		btn_clear.setOnClickListener(this);
		btn_search.setOnClickListener(this);

		list = (ListView) findViewById(R.id.resultList);
		// The footer is matched in onClick by R.id.foot_root.
		footView = LayoutInflater.from(this).inflate(R.layout.item_foot_load_more, null);
		list.addFooterView(footView);
		footView.setOnClickListener(this);
		list.setOnScrollListener(this);
		list.setOnItemClickListener(this);
	}

	/**
	 * Shows the clear and search icons and pads the input 60 px on the left and 70 px on the right
	 * to leave room for them, or hides the icons and removes the padding.
	 */
	private void setInputState(boolean hvTxt) {
		if (hvTxt) {
			btn_clear.setVisibility(View.VISIBLE);
			btn_search.setVisibility(View.VISIBLE);
			inputTxt.setPadding(60, 0, 70, 0);
		} else {
			btn_clear.setVisibility(View.GONE);
			btn_search.setVisibility(View.GONE);
			inputTxt.setPadding(0, 0, 0, 0);
		}
	}

	private void requestSearch(final boolean isRefresh) {
		if (isRefresh)
			lastPage = 0;

		RequestParams p = new RequestParams();
		String searchStr = inputTxt.getText().toString().trim();
		String url = Web.getBaseUrl() + "search/user";

		p.put("nickname", searchStr);

		// Hidden during the request; setUserList shows it again only through checkListLen.
		footView.setVisibility(android.view.View.GONE);
		tv_title.setText(getString(R.string.page_title_search_users));
		Web.executeGet(url, p, new Web.CallBack() {

			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				setUserList(json, isRefresh);
				if (list.getCount() > 2)
					lastPage = (int) Math.floor((list.getCount() - 2 + 1) / COUNT_PER_PAGE);
				else
					lastPage = 0;
			}

			@Override
			public void onFail(String reason) {
				Log.v(TAG, "search fail!");
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void setUserList(JSONObject json, boolean isRefresh) {
		try {
			JSONArray jarr = json.getJSONArray("users");

			int len = jarr.length();
			if (len == 0) {
				showNoMoreMsg(isRefresh);
			} else {
				List<JSONObject> data = new ArrayList<JSONObject>();
				for (int i = 0; i < len; i++) {
					data.add(jarr.getJSONObject(i));
				}
				@SuppressWarnings("rawtypes")
				PeopleJsonAdapter pAdapter = new PeopleJsonAdapter(this, data);
				list.setAdapter(pAdapter);
				list.setSelection(listPos);
				if (len < COUNT_PER_PAGE) {
					// Reached only when the batch is short, so here checkListLen hides the footer.
					checkListLen(len);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void checkListLen(int len) {
		if (len < COUNT_PER_PAGE) {
			footView.setVisibility(View.GONE);
		} else {
			footView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A refresh with no users says no nickname matched; a load-more with none says there are no
	 * more.
	 */
	private void showNoMoreMsg(boolean isRefresh) {
		if (isRefresh) {
			strId = R.string.feedback_no_nick;
		} else {
			strId = R.string.feedback_no_nick_anymore;
		}
		showDialog(1);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.foot_root:
			requestSearch(false);
			break;
		case R.id.btn_clear:
			inputTxt.setText("");
			break;
		case R.id.btn_search:
			String sentence = inputTxt.getText().toString().trim();
			// An empty query shows a toast and sends no request.
			if (sentence.equals("")) {
				Utils.getInstance().makeToast(R.string.info_no_nick_yet);
			} else {
				requestSearch(true);
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter items are the JSONObjects from the users array, and each needs an "_id".
		JSONObject item = (JSONObject) list.getAdapter().getItem(position);
		Intent i;
		try {
			String quid = item.getString("_id");
			// Matching the stored uid opens UserActivity; any other id is passed as "quid" to
			// PersonActivity.
			if (quid.equals(app.getSpString(R.string.key_user_uid))) {
				i = new Intent(SearchActivity.this, UserActivity.class);
			} else {
				Bundle b = new Bundle();
				b.putString("quid", quid);
				i = new Intent(SearchActivity.this, PersonActivity.class);
				i.putExtras(b);
			}
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Only the idle state records a position, so fling and touch scrolling change nothing.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			listPos = list.getFirstVisiblePosition();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
