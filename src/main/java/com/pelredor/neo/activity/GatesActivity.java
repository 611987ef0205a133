/*
 * Pages through the gates sections in a ViewFlow, with a RectangleFlowIndicator strip and a
 * subtitle from gates_intro for the page shown. currentpage, starting at 1, is the shared index:
 * swipes, indicator taps and onResume all load that page through TabGatesAdapter and update the
 * subtitle. The Handler given to the adapter turns LOADING and FINISH_LOADING messages into
 * showing and removing dialog 0. While a stored flag is unset, a tutorial dialog is shown and the
 * flag is set, so it appears once.
 */
package com.pelredor.neo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TabGatesAdapter;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.view.RectangleFlowIndicator;
import com.pelredor.neo.view.ViewFlow;

public class GatesActivity extends BaseEndActivity {
	public static final String TAG = "GatesActivity";
	public static final int LOADING = 1000;
	public static final int FINISH_LOADING = 1001;
	ViewFlow viewFlow;
	TabGatesAdapter tabAdapter;
	int currentpage = 1;
	RectangleFlowIndicator recIndic;
	String[] pageIntro;
	TextView tv_sub_title;
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_gates);
		pageIntro = getResources().getStringArray(R.array.gates_intro);
		enableReceiver();
		// setHandler must run before setView, because the adapter is given the handler reference
		// when it is built.
		setHandler();
		setView();
		MLog.i(TAG, "TUTORIAL SWITCH=" + app.getSpBoolean(R.string.key_read_help_gates));
		if (!app.getSpBoolean(R.string.key_read_help_gates)) {
			app.setSpBoolean(R.string.key_read_help_gates, true);
			bmid = R.drawable.tutorial_gate;
			showDialog(4);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tabAdapter.load(currentpage);
		tv_sub_title.setText(pageIntro[currentpage]);
	}

	private void setView() {
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		TextView tv_title = (TextView)findViewById(R.id.bar_title);
		tv_title.setText(getString(R.string.page_title_gates));
		tv_title.setTextSize(16);
		
		tv_sub_title = (TextView)findViewById(R.id.bar_title_sub);
		tv_sub_title.setTextSize(10);
		tv_sub_title.setVisibility(View.VISIBLE);
		
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		tabAdapter = new TabGatesAdapter(this, getResources()
				.getStringArray(R.array.gates), handler);
		viewFlow.setAdapter(tabAdapter, currentpage);
		
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View v, int position) {
				// A swipe leaves flip mode on and takes the new position. A tap goes through
				// switchIndicator, which sets currentpage and turns flip mode off, so this
				// callback keeps that value. pageIntro must hold an entry for each page index.
				if (viewFlow.isFlipMode) {
					currentpage = position;
				}
				tabAdapter.load(currentpage);
				tabAdapter.setCurrent(currentpage);
				tv_sub_title.setText(pageIntro[currentpage]);
				if (recIndic != null) {
					recIndic.setIndicAni(currentpage);
				}
			}
		});
		
		recIndic = (RectangleFlowIndicator) findViewById(R.id.recIndic);
		String[] recMenu = getResources().getStringArray(R.array.gates);
		recIndic.setOnItemClickListener(this);
		recIndic.setView(recMenu, 1);
	}

	
	private void setHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case LOADING:
					showDialog(0);
					break;
				case FINISH_LOADING:
					removeDialog(0);
					break;
				}
			}
		};
	}
	
	private void switchIndicator(View v) {
		// Indicator items carry their page index as an Integer tag.
		currentpage = (Integer) v.getTag();
		recIndic.setIndicAni(currentpage);
		viewFlow.isFlipMode = false;
		viewFlow.snapToScreen(currentpage);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
		// Any TextView click is treated as an indicator item, so its tag must be an Integer.
		if(v instanceof TextView){
			switchIndicator(v);
		}
	}

}
