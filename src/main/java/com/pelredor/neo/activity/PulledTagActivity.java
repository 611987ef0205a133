/*
 * Lists the tags that match a search word and opens a conversation for a tapped tag. onCreate
 * reads the word, an optional quid and the list type from the intent extras. setView binds the
 * list to an adapter over the shared listData. loadData then sends one GET for page 0, and its
 * callback appends the returned tag objects, refreshes the adapter and fills the intro line.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TagJsonAdapter;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PulledTagActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Owned by this activity and handed to TagJsonAdapter in setView; loadData appends to it, so
	 * notifyDataSetChanged must follow any change.
	 */
	List<JSONObject> listData = new ArrayList<JSONObject>();
	private static final String TAG = "PulledTagActivity";
	private String word, quid;
	ListView taglist;
	TextView tv_intro, tv_refresh;
	TagJsonAdapter tAdapter;
	
	/**
	 * Values expected in the "type" extra; they choose the intro string and whether each tag's
	 * author is looked up.
	 */
	public static final int TYPE_MY = 0;
	public static final int TYPE_FOLLOW = 1;
	public static final int TYPE_ONE = 2;
	
	int listType;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.page_pulled_tags);
		Bundle b = getIntent().getExtras();
		word = b.getString("word");
		if (b.containsKey("quid"))
			quid = b.getString("quid");
		listType = b.getInt("type");
		setView();
		loadData();
	}

	private void setView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		TextView tv_title = (TextView) findViewById(R.id.bar_title);
		tv_title.setText(getString(R.string.page_title_pulled_tags));
		tv_intro = (TextView) findViewById(R.id.tv_intro);
		tv_refresh = (TextView) findViewById(R.id.tv_refresh);
		
		taglist = (ListView) findViewById(R.id.resultList);
		tAdapter = new TagJsonAdapter(this, true,listData, false);
		taglist.setAdapter(tAdapter);
		taglist.setOnItemClickListener(this);
	}

	private void loadData() {
		RequestParams p = new RequestParams();
		p.put("word", word);
		p.put("quid",quid);
		p.put("func", "1");
		p.put("type", "tag");
		p.put("page", "0");
		String url = Web.getBaseCloudUrl() + "cloud/pull";
		showDialog(0);
		Web.executeGet(url, p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				// The progress dialog is dismissed first so it closes on every outcome, including
				// the empty and parse-error paths below.
				removeDialog(0);
				
				try {
					JSONArray jArr = json.getJSONArray("tags");
					int len = jArr.length();
					// An empty "tags" array shows a toast and returns before the intro is set, so
					// the intro view keeps its layout text.
					if (len == 0){
						Utils.getInstance().makeToast(R.string.feedback_no_more_content);
						return;
					}
					for (int i = 0; i < len; i++){
						listData.add(jArr.getJSONObject(i));
						if (listType != TYPE_MY){
							// every tag from others must carry its author
							JSONObject j = jArr.getJSONObject(i);
							// The value is discarded. A tag lacking auth or auth.id throws
							// JSONException here, which jumps to the catch after earlier items
							// were already added, skipping the adapter refresh and the intro.
							j.getJSONObject("auth").getString("id");
						}
					}
					tAdapter.notifyDataSetChanged();
					String introStr = "";
					// A type outside the three constants leaves introStr empty.
					switch (listType){
						case TYPE_MY:
							introStr = getString(R.string.info_intro_related_pelredor_my);
							break;
						case TYPE_FOLLOW:
							introStr = getString(R.string.info_intro_related_pelredor_follow);
							break;
						case TYPE_ONE:
							introStr = getString(R.string.info_intro_related_pelredor_ta);
							break;
					}
					// The placeholder character in the resource text becomes the word in quotes
					// with spaces, so for the word cat it is replaced by " cat ".
					introStr = introStr.replace("\u037c", "\" " + word + " \"");
					tv_intro.setText(introStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String message) {
				removeDialog(0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
			case R.id.btn_back:
				finish();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag's "_id" goes on as the "tid" extra; an item without it only logs the exception
		// and opens nothing.
		JSONObject item = tAdapter.getItem(position);
		try {
			String tid = item.getString("_id");
			Bundle b = new Bundle();
			b.putString("tid", tid);
			Intent i = new Intent(this, ConversationActivity.class);
			i.putExtras(b);
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
