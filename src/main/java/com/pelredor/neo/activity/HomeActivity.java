package com.pelredor.neo.activity;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.dialog.ConfirmDialog;
import com.pelredor.neo.utils.Geo;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ActivityGroup implements
		TabHost.OnTabChangeListener {
	
	private static final int DIALOG_QUIT = 1000;
	public static final int DIALOG_CONFIRM = 1001;
	
	private static final int MENU_SETTINGS = 0;
	private static final int MENU_SEARCH = 1;
	private static final int MENU_LOGOUT = 2;
	private static final String TAG = "HomeActivity";

	public static TabHost tabHost;
	BroadcastReceiver clickReceiver;
	
	private int strId = R.string.dialog_info_change_user;
	
	TextView[] titles = new TextView[3];
	TextView[] indicators = new TextView[3];
	Drawable[] d_on = new Drawable[3];
	Drawable[] d_off = new Drawable[3];

	boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_home);
		setView();
		startMsgCheck();
		setGeoInfo();
	}

	private void setGeoInfo() {
		final AppContext app = (AppContext) getApplicationContext();
		Geo geo = Geo.getInstance();
		MLog.v(TAG, "try to get ur local geo position");
		geo.update(new Geo.CallBack() {
			
			@Override
			public void setData(String latLng) {
				app.setSpString(R.string.key_user_latlng, latLng);
				MLog.v(TAG, "latlng=" + app.getSpString(R.string.key_user_latlng));
			}
		});
		
	}

	/**
	 * The tabs "gate", "tag" and "mine" open GatesActivity, TagsActivity and UserActivity in this
	 * group; the titles of the bar switch them. It opens on "tag", the older start page's landing
	 * screen.
	 */
	private void setView() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(getLocalActivityManager());
		String[] tabs = {"gate", "tag", "mine"};
		Class<?>[] pages = {GatesActivity.class, TagsActivity.class, UserActivity.class};
		int[] titleIds = {R.id.title_gate, R.id.title_tag, R.id.title_mine};
		int[] indicatorIds = {R.id.indicator_gate, R.id.indicator_tag, R.id.indicator_mine};
		for (int i = 0; i < tabs.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(tabs[i]).setIndicator(tabs[i]).setContent(new Intent(this, pages[i])));
			titles[i] = (TextView) findViewById(titleIds[i]);
			indicators[i] = (TextView) findViewById(indicatorIds[i]);
			d_on[i] = getResources().getDrawable(R.drawable.icon_tab_on);
			d_off[i] = getResources().getDrawable(R.drawable.icon_tab_off);
			final int page = i;
			titles[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTab(page);
				}
			});
		}
		tabHost.setOnTabChangedListener(this);
		switchTab(1);
	}

	private void switchTab(int num) {
		tabHost.setCurrentTab(num);
		setIcons(num);
	}

	private void setIcons(int page) {
		for (int i = 0; i < titles.length; i++) {
			titles[i].setCompoundDrawablesWithIntrinsicBounds(null, d_off[i], null, null);
			titles[i].setTextColor(getResources().getColor(R.color.brightBlue));
			titles[i].setTextSize(10);
			indicators[i].setVisibility(View.GONE);
		}

		titles[page].setCompoundDrawablesWithIntrinsicBounds(null, d_on[page], null, null);
		titles[page].setTextColor(getResources().getColor(R.color.white));
		titles[page].setTextSize(12);
		indicators[page].setVisibility(View.VISIBLE);
	}

	@Override
	public void onTabChanged(String tabId) {
		int page = 0;
		if (tabId.equals("gate")) {
			page = 0;
		} else if (tabId.equals("tag")) {
			page = 1;
		} else if (tabId.equals("mine")) {
			page = 2;
		}
		setIcons(page);
	}

	public void startMsgCheck() {
		if (isFirst) {
			checkNewMsg();
			isFirst = false;
		}

		if (clickReceiver == null) {
			clickReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					checkNewMsg();
				}
			};
		}
		this.registerReceiver(clickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
	}

	public void checkNewMsg() {
		RequestParams p = new RequestParams();
		p.put("nouse", "");
		Web.executeGet(Web.getBaseUrl() + "message/check", p, new Web.CallBack() {
			
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				try {
					analysisMsg(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String message) {}
		});
	}

	private void analysisMsg(JSONObject json) throws JSONException {
		int at = json.getInt("at");
		int fws = json.getInt("fwd");
		int cms = json.getInt("cms");
		int fans = json.getInt("fans");
		int sms = json.getInt("sms");

		if (fans > 0) {
			Intent intentAt = new Intent();
			intentAt.putExtra("count", fans);
			intentAt.setAction("com.pelredor.neo.receiver.fansMsg");
			sendBroadcast(intentAt);
		}

		if (fws + cms + at > 0) {
			Intent intent = new Intent();
			intent.putExtra("count", fws + cms + at);
			intent.setAction("com.pelredor.neo.receiver.commonMsg");
			sendBroadcast(intent);
		}

		if (sms > 0) {
			Intent intentPrt = new Intent();
			intentPrt.putExtra("count", sms);
			intentPrt.setAction("com.pelredor.neo.receiver.prtMsg");
			sendBroadcast(intentPrt);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(R.drawable.icon_mainmenu_settings);
		menu.add(0, MENU_SEARCH, 1, R.string.menu_search_user).setIcon(R.drawable.icon_mainmenu_search);
		menu.add(0, MENU_LOGOUT, 2, R.string.menu_sign_different).setIcon(R.drawable.icon_mainmenu_logout);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == 0) {
			strId = R.string.dialog_info_quit;
			oklistener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("tagu.intent.QUIT");
					sendBroadcast(intent);
					finish();
				}
			};
			showDialog(DIALOG_CONFIRM);
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
			break;
		case MENU_SEARCH:
			startActivity(new Intent(HomeActivity.this, SearchActivity.class));
			break;
		case MENU_LOGOUT:
			strId = R.string.dialog_info_change_user;
			showDialog(DIALOG_QUIT);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_QUIT:
			dialog = new ConfirmDialog(this, strId, listener);
			break;
		case DIALOG_CONFIRM:
			dialog = new ConfirmDialog(this, strId, oklistener);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.getInstance().clearUserData();
			dismissDialog(DIALOG_QUIT);
			startActivity(new Intent(HomeActivity.this, StartActivity.class));
			finish();
		}
	};
	
	View.OnClickListener oklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismissDialog(DIALOG_CONFIRM);
			Intent intent = new Intent("tagu.intent.QUIT");
			sendBroadcast(intent);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(clickReceiver);
	}

}
