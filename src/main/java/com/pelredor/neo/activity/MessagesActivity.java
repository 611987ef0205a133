/*
 * Shows a paged message screen where a tab indicator and a swipeable ViewFlow share one page
 * index, currentpage. The index starts from the intent's "type" extra and picks which
 * TabMsgAdapter page gets loaded. Tab clicks, swipes and new intents each move currentpage, then
 * bring the indicator, the ViewFlow and the adapter to that page. A Handler given to the adapter
 * turns LOADING and FINISH_LOADING messages into showing and removing dialog 0.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TabMsgAdapter;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.view.RectangleFlowIndicator;
import com.pelredor.neo.view.ViewFlow;

import org.json.JSONObject;

public class MessagesActivity extends BaseActivity {
	public static final String TAG = "MessagesActivity";
	public static final int MSG = 0;
	public static final int SMS = 1;
	public static final int LOADING = 1000;
	public static final int FINISH_LOADING = 1001;
	public static final int NO_PELREDOR = 2000;
	public static final int NO_CONT = 2001;
	public static final int NEITHER = 2002;
	public static final int BOTH = 2003;
	int currentpage;
	RectangleFlowIndicator recIndic;
	ViewFlow viewFlow;
	TabMsgAdapter tabAdapter;
	Handler handler;
	JSONObject initJson;
	int initType;
	
	String tid = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_match);
		// The handler must exist before setView, which hands it to TabMsgAdapter. currentpage must
		// also be read first, because setView uses it as the starting page.
		setHandler();
		pocessData(getIntent());
		setView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		pocessData(intent);
		MLog.i(TAG, "onNewIntent CURRENTPAGE="+currentpage);
		
		recIndic.setIndicAni(currentpage);
		// Clearing isFlipMode before snapping makes onSwitched keep the currentpage just set
		// instead of taking the position it reports.
		viewFlow.isFlipMode = false;
		viewFlow.snapToScreen(currentpage);
		tabAdapter.load(currentpage);
	}

	/**
	 * Without extras the page resets to 0. With extras but no "type" key, currentpage keeps its
	 * prior value, so a new intent lacking that key leaves the shown page as it was.
	 */
	private void pocessData(Intent intent) {
		Bundle b = intent.getExtras();
		if(b==null){
			currentpage = 0;
			return;
		}
		if(b.containsKey("type")){
			currentpage = b.getInt("type");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MLog.i(TAG, "onResume CURRENTPAGE="+currentpage);
	}
	
	private void setHandler(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case LOADING:
					showDialog(0);
					break;
				case FINISH_LOADING:
					removeDialog(0);
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void setView() {
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.bar_title);
		tv_title.setTextSize(16);
		tv_title.setText(getString(R.string.page_title_msg));
		TextView subIntro = (TextView) findViewById(R.id.bar_title_sub);
		subIntro.setVisibility(View.GONE);

		recIndic = (RectangleFlowIndicator) findViewById(R.id.recIndic);
		String[] recMenu = getResources().getStringArray(R.array.messages);
		recIndic.setOnItemClickListener(this);
		recIndic.setView(recMenu, currentpage);

		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		tabAdapter = new TabMsgAdapter(this, getResources().getStringArray(R.array.messages), handler);
		viewFlow.setAdapter(tabAdapter, currentpage);
		
		tabAdapter.setCurrent(currentpage);
		tabAdapter.load(currentpage);
		
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			public void onSwitched(View v, int position) {
				// Only in flip mode does the reported position become the page; otherwise the
				// index set by a tab click or a new intent is kept and reloaded.
				if(viewFlow.isFlipMode){
					currentpage = position;
				}
				
				tabAdapter.load(currentpage);
				tabAdapter.setCurrent(currentpage);

				if(recIndic!=null)
					recIndic.setIndicAni(currentpage);
			}

		});
	}
	
	private void switchIndicator(View v) {
		// The tag must be an Integer page index, or the cast fails.
		currentpage = (Integer)v.getTag();
		recIndic.setIndicAni(currentpage);
		viewFlow.isFlipMode = false;
		viewFlow.snapToScreen(currentpage);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every TextView click is taken as an indicator tab; other views are dispatched by id.
		if(v instanceof TextView){
			switchIndicator(v);
		}else{
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			}
		}
	}	
}
