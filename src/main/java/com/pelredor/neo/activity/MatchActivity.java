package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TabMatchAdapter;
import com.pelredor.neo.view.RectangleFlowIndicator;
import com.pelredor.neo.view.ViewFlow;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchActivity extends BaseActivity {
	public static final String TAG = "MatchActivity";

	public final static int LOADING = 1000;
	public final static int FINISH_LOADING = 1001;

	public final static int NO_PELREDOR = 2000;
	public final static int NO_CONT = 2001;
	public final static int NEITHER = 2002;
	public final static int BOTH = 2003;

	ViewFlow viewFlow;
	TabMatchAdapter tabAdapter;
	RectangleFlowIndicator recIndic;
	int currentpage;
	Handler handler;
	JSONObject initJson;
	int initType;
	boolean isFromTagPush;

	String tid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_match);
		pocessData(getIntent());
		setHandler();
		setView();

		tabAdapter.initData(initJson, initType);
		
		if (!app.getSpBoolean(R.string.key_read_help_match)) {
			app.setSpBoolean(R.string.key_read_help_match, true);
			bmid = R.drawable.tutorial_match;
			showDialog(4);
		}
	}

	private void pocessData(Intent intent) {
		Bundle bundle = intent.getExtras();
		isFromTagPush = !bundle.containsKey("tid");
		if(!isFromTagPush){
			tid = bundle.getString("tid");
		}
		initType = bundle.getInt("type");
		if(initType==NO_PELREDOR){
			currentpage = 1;
		}else{
			currentpage = 0;
		}
		try {
			initJson = new JSONObject(bundle.getString("result"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setHandler() {
		handler = new Handler() {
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
		tv_title.setText(getString(R.string.page_title_match));
		TextView subIntro = (TextView) findViewById(R.id.bar_title_sub);
		subIntro.setVisibility(View.GONE);

		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		tabAdapter = new TabMatchAdapter(this, getResources().getStringArray(R.array.matches), handler, tid);
		viewFlow.setAdapter(tabAdapter, currentpage);
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View v, int position) {
				if (viewFlow.isFlipMode) {
					currentpage = position;
				}
				tabAdapter.load(currentpage);
				tabAdapter.setCurrent(currentpage);
				if (recIndic != null) {
					recIndic.setIndicAni(currentpage);
				}
			}

		});

		recIndic = (RectangleFlowIndicator) findViewById(R.id.recIndic);
		String[] recMenu = getResources().getStringArray(R.array.matches);
		recIndic.setOnItemClickListener(this);
		recIndic.setView(recMenu, currentpage);
	}

	private void switchIndicator(View v) {
		currentpage = (Integer) v.getTag();
		recIndic.setIndicAni(currentpage);
		viewFlow.isFlipMode = false;
		viewFlow.snapToScreen(currentpage);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v instanceof TextView) {
			switchIndicator(v);
		} else {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			}
		}
	}
}
