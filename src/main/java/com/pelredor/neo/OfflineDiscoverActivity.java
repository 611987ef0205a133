/*
 * Shows locally stored dblogs that match the tag string from the launching intent, next to a mind
 * map of related terms. onCreate sets up the list and the mind map, then starts two background
 * threads. One thread searches the local dblog store. The other fetches a web search results page
 * and scrapes related terms from it. Neither thread touches views: each posts a Message, and the
 * handler applies it to the shared data list or the mind map on the UI thread.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.pelredor.neo.Adapter.OfflineDblogsListAdapter;
import com.pelredor.neo.Models.MindMap;
import com.pelredor.neo.Utils.DblogUploadManager.UploadDblogBean;
import com.pelredor.neo.Utils.OfflineDblogManager;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.MindMapView.MindMapView;
import com.pelredor.neo.Views.MindMapView.Node;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OfflineDiscoverActivity extends BaseActivity implements Node.OnNodeClick, OfflineDblogsListAdapter.OnItemClickListener {

	/**
	 * Search text from the "tags" extra, read by both worker threads; once onCreate gets past its
	 * early finish it is never empty.
	 */
	private String tags;

	/**
	 * Message codes for the handler; REQUEST_TAGS is also passed as the request code of the web
	 * call.
	 */
	public static final int DB_SEARCH = 100;
	public static final int DB_SEARCH_NO_RESULT = 101;
	public static final int REQUEST_TAGS = 102;

	/**
	 * Backing list shared with the adapter; it is only changed inside the handler and is always
	 * followed by notifyDataSetChanged.
	 */
	private List<UploadDblogBean> data = new ArrayList<UploadDblogBean>();
	private OfflineDblogsListAdapter adapter;
	private MindMapView mind_map_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_discover);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		CollapsingToolbarLayout collapsing_toolbar_layout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
		collapsing_toolbar_layout.setExpandedTitleColor(Color.TRANSPARENT);

		tags = getIntent().getStringExtra("tags");
		// Returning here keeps the threads from starting, which would otherwise pass null to the
		// DB search and to URLEncoder.
		if (TextUtils.isEmpty(tags)) {
			finish();
			return;
		}

		NestedScrollView nsv = (NestedScrollView) findViewById(R.id.nested_scroll_view);
		nsv.setFillViewport(true);

		mind_map_view = (MindMapView) findViewById(R.id.mindmap);
		mind_map_view.setOnNodeClick(this);

		// Must exist before either thread starts, since both post to it; the adapter must also
		// exist before a DB_SEARCH message is handled.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
					case DB_SEARCH:
						// Clearing first means the list shows only the newest result set.
						data.clear();
						//noinspection unchecked
						ArrayList<UploadDblogBean> dblogs = (ArrayList<UploadDblogBean>) msg.obj;
						for (UploadDblogBean dblog : dblogs)
							data.add(dblog);
						adapter.notifyDataSetChanged();
						break;
					case DB_SEARCH_NO_RESULT:
						app.Tip(R.string.tip_no_dblogs);
						break;
					case REQUEST_TAGS:
						MindMap.MindMapBean mind_map = (MindMap.MindMapBean) msg.obj;
						if (mind_map != null && mind_map_view != null)
							mind_map_view.setData(mind_map, MindMapView.ONE_LEVEL_TAGS, false);

						break;
				}
			}
		};


		RecyclerView recycler_view = (RecyclerView) findViewById(R.id.list);
		LinearLayoutManager linear_layout_manager = new LinearLayoutManager(this);
		recycler_view.setLayoutManager(linear_layout_manager);

		adapter = new OfflineDblogsListAdapter(this, data);
		recycler_view.setAdapter(adapter);
		adapter.setOnItemClickListener(this);

		// The two searches run concurrently and may finish in either order; each updates its own
		// view.
		startSearchInDB();
		searchRelatedTags();

	}

	// search dblogs locally
	private void startSearchInDB() {
		new Thread() {
			@Override
			public void run() {
				super.run();

				ArrayList<UploadDblogBean> dblogs = OfflineDblogManager.getInstance(OfflineDiscoverActivity.this).searchDblogs(tags);
				// A null or empty result only shows a tip and leaves the current list as it is.
				if (dblogs != null && dblogs.size() > 0) {
					Message msg = handler.obtainMessage();
					msg.obj = dblogs;
					msg.what = DB_SEARCH;
					msg.sendToTarget();
				} else
					handler.sendEmptyMessage(DB_SEARCH_NO_RESULT);
			}
		}.start();
	}

	private void searchRelatedTags() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				WebUtils.SyncResponse response = new WebUtils.SyncResponse();
				WebUtils.Request_params params = new WebUtils.Request_params();
				params.api = "";
				params.method = "get";
				try {
					// UTF-8 encoding keeps spaces and non-ASCII text intact in the query string;
					// for example "a b" becomes "a+b".
					String tags_encoded = URLEncoder.encode(tags, "utf-8");
					params.url = "http://cn.bing.com/search?q=" + tags_encoded;
					params.request_code = REQUEST_TAGS;

					WebUtils.getInstance(OfflineDiscoverActivity.this).sendRequest(params, response);

					String content = response.content;
					// Nothing is posted for an empty page, so the mind map stays unset.
					if (!TextUtils.isEmpty(content)) {
						MindMap.MindMapBean mind_map_bean = new MindMap.MindMapBean();
						mind_map_bean.name = tags;
						mind_map_bean.display_name = tags;
						// The root takes id 0 with parent -1; children are numbered from 1, and
						// each child's group equals its id.
						int id = 0;
						mind_map_bean.id = id;
						mind_map_bean.parent_id = -1;
						mind_map_bean.level = 0;
						mind_map_bean.group = 0;
						mind_map_bean.flag = 1;
						mind_map_bean.tags = new ArrayList<MindMap.MindMapBean>();

						id++;
						Document doc = Jsoup.parse(response.content);
						// Related-entity links are used first; the list links below only top up
						// the map when fewer than nine were found.
						Elements entities = doc.select("div.relatedEntityWidth>div[title]>a");

						if (entities.size() > 0) {
							for (Element entity : entities) {
								MindMap.MindMapBean inner_bean = new MindMap.MindMapBean();
								inner_bean.id = id;
								inner_bean.parent_id = mind_map_bean.id;
								inner_bean.level = 1;
								inner_bean.group = id;
								inner_bean.flag = 1;
								inner_bean.name = inner_bean.display_name = entity.text();
								mind_map_bean.tags.add(inner_bean);
								id++;

								// After the tenth child, id becomes 11 and the loop stops, so at
								// most ten children come from this selector.
								if (id > 10)
									break;
							}
						}

						// For example, 3 entities give ids 1 to 3 and leave id at 4, so up to
						// seven more are added (ids 4 to 10). If nine entities were found, id is
						// 10 and this branch is skipped.
						if (id < 10) {
							Elements others = doc.select("ul.b_vlist>li>a");
							if (others.size() > 0) {
								for (Element other : others) {
									MindMap.MindMapBean inner_bean = new MindMap.MindMapBean();
									inner_bean.id = id;
									inner_bean.parent_id = mind_map_bean.id;
									inner_bean.level = 1;
									inner_bean.group = id;
									inner_bean.flag = 1;
									inner_bean.name = inner_bean.display_name = other.text();
									mind_map_bean.tags.add(inner_bean);
									id++;

									if (id > 10)
										break;
								}
							}
						}

						Message msg = handler.obtainMessage();
						msg.obj = mind_map_bean;
						msg.what = REQUEST_TAGS;
						msg.sendToTarget();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onNodeClick(String word, int id) {
	}

	@Override
	public void onItemClickListener(int position, UploadDblogBean item) {
		Intent intent = new Intent(this, OfflineDblogActivity.class);
		// The dblog is identified by its stored offline id rather than by its position in this
		// list.
		intent.putExtra("dblog_id", item.offline_dblog_id);
		startActivity(intent);
	}
}
