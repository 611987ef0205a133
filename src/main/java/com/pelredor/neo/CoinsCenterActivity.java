/*
 * Shows the user's coin income and spending: a month calendar marks the days that have coin
 * changes, and a panel lists the income and outcome entries for one selected day. Two GET requests
 * feed it, one for the days of a month and one for the stats of a date. Their results arrive in
 * requsetOnSuccess, which parses them into dates, stats, t_income and t_outcome and then posts a
 * message whose what is the request code. The handler built in onCreate turns that message into
 * updateCalendar or displayStats, so view updates run on the thread that created the handler. Day
 * clicks and month scrolls send new requests down the same path.
 */
package com.pelredor.neo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.IconDrawable;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinsCenterActivity extends BaseActivity implements
		CompactCalendarView.CompactCalendarViewListener {
	/**
	 * Each code serves both as the WebUtils request_code and as the Message.what the handler
	 * switches on, so the two values must differ.
	 */
	public static final int REQUEST_DAYS_WITH_STATS = 327;
	public static final int REQUEST_STATS_AT_DATE = 623;


	private TextView tv_month;

	/**
	 * Sums of the amounts in stats[0] and stats[1], reset and recomputed on every stats response.
	 */
	private int t_income = 0;
	private int t_outcome = 0;
	/**
	 * stats[0] holds income rows and stats[1] outcome rows; both slots stay null until the first
	 * stats response replaces the whole array, so displayStats must only run after that.
	 */
	private ArrayList<Coin>[] stats = new ArrayList[2];
	/**
	 * Epoch milliseconds of the days with coin changes in the month last requested.
	 */
	private ArrayList<Long> dates = new ArrayList<>();
	private CompactCalendarView calendar_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coins_center);
		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		overlay_message = new OverlayMessage(this, this);
		overlay_message.createInfoModel("config_messages/activity_coins_center.json");
		overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);

		// tv_month
		tv_month = (TextView) findViewById(R.id.tv_month);
		Date d = new Date();
		// Same yyyy-MM pattern that getDaysWithStats uses by default, so the header matches the
		// month first requested.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		tv_month.setText(format.format(d));

		// calendar
		calendar_view = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
		calendar_view.setLocale(TimeZone.getDefault(), Locale.CHINESE);
		calendar_view.setUseThreeLetterAbbreviation(true);
		calendar_view.setListener(this);

		// handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The base class's handleWebMessage runs for every message before the
				// request-specific branch.
				handleWebMessage(msg);

				switch (msg.what) {
				case REQUEST_DAYS_WITH_STATS:
					updateCalendar();
					break;
				case REQUEST_STATS_AT_DATE:
					displayStats();
					break;
				}
			}
		};
		// init event request
		getDaysWithStats(null);
		getStatsAtDate(null);
	}

	private void updateCalendar() {
		// Clearing first keeps markers from a previously viewed month off the calendar.
		calendar_view.removeAllEvents();
		ArrayList<Event> evts = new ArrayList<Event>();
		for (long i : dates) {
			Event e = new Event(getResources().getColor(R.color.grey_darken_2), i);
			evts.add(e);
		}
		calendar_view.addEvents(evts);
	}

	private void displayStats() {
		TextView[] income_titles = new TextView[3];
		TextView[] income_values = new TextView[3];
		TextView[] outcome_titles = new TextView[2];
		TextView[] outcome_values = new TextView[2];
		income_titles[0] = (TextView) findViewById(R.id.tv_income_title_1);
		income_values[0] = (TextView) findViewById(R.id.tv_income_value_1);
		income_titles[1] = (TextView) findViewById(R.id.tv_income_title_2);
		income_values[1] = (TextView) findViewById(R.id.tv_income_value_2);
		income_titles[2] = (TextView) findViewById(R.id.tv_income_title_3);
		income_values[2] = (TextView) findViewById(R.id.tv_income_value_3);
		outcome_titles[0] = (TextView) findViewById(R.id.tv_outcome_title_1);
		outcome_values[0] = (TextView) findViewById(R.id.tv_outcome_value_1);
		outcome_titles[1] = (TextView) findViewById(R.id.tv_outcome_title_2);
		outcome_values[1] = (TextView) findViewById(R.id.tv_outcome_value_2);
		TextView tv_income_total = (TextView) findViewById(R.id.tv_income_total);
		TextView tv_outcome_total = (TextView) findViewById(R.id.tv_outcome_total);

		View[] income_conts = { findViewById(R.id.cont_income_1),
				findViewById(R.id.cont_income_2), findViewById(R.id.cont_income_3) };
		// Fills up to three income rows and hides the rest; with two entries, l is 2, rows 0 and 1
		// are shown and row 2 is GONE. Entries past the third are not shown but still count in
		// t_income.
		int i = 0;
		int l = stats[0].size();
		while (i < 3) {
			if (i < l) {
				income_conts[i].setVisibility(View.VISIBLE);
				income_titles[i].setText(stats[0].get(i).description);
				income_values[i].setText("+ " + stats[0].get(i).amount);
			} else {
				income_conts[i].setVisibility(View.GONE);
			}
			i++;
		}

		View[] outcome_conts = { findViewById(R.id.cont_outcome_1),
				findViewById(R.id.cont_outcome_2) };
		// Same scheme for outcome, with only two rows.
		i = 0;
		l = stats[1].size();
		while (i < 2) {
			if (i < l) {
				outcome_conts[i].setVisibility(View.VISIBLE);
				outcome_titles[i].setText(stats[1].get(i).description);
				outcome_values[i].setText("- " + stats[1].get(i).amount);
			} else {
				outcome_conts[i].setVisibility(View.GONE);
			}
			i++;
		}

		tv_income_total.setText(getString(R.string.total_income_at_date) + "( +"
				+ t_income + " )");
		tv_outcome_total.setText(getString(R.string.total_outcome_at_date) + "( -"
				+ t_outcome + " )");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing before inflating keeps items from being added twice when the menu is prepared
		// again.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_coins, menu);
		// about
		MenuItem item_about = menu.findItem(R.id.action_about);
		item_about.setIcon(new IconDrawable(this, R.string.icon_info, 20, Color.WHITE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_about:
			Intent intent = new Intent(this, ProdIntroActivity.class);
			intent.putExtra("type", 203);
			startActivity(intent);
			break;
		default:
			break;
		}
		// The superclass is always called after the local handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code)
			throws IOException {
		// When the base class rejects the response, nothing is parsed and no message is posted.
		boolean b = super.requsetOnSuccess(call, result, api, request_code);
		if (!b) {
			return false;
		} else {
			Message msg = handler.obtainMessage();
			// Setting what to the request code is what lets the handler pick updateCalendar or
			// displayStats.
			msg.what = request_code;
			switch (request_code) {
			case REQUEST_DAYS_WITH_STATS: {
				try {
					// The list is replaced, not merged, on each month response.
					dates.clear();
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					Calendar cld = Calendar.getInstance();
					// The body holds only day numbers, so the month is read from the request's
					// "others" header, the same string getDaysWithStats puts in params.others.
					String m_str = call.request().header("others");
					JSONArray jarr = new JSONArray(result);
					for (int i = 0, len = jarr.length(); i < len; i++) {
						// Day numbers get a leading zero below 10, so day 5 appends "-05" and day
						// 12 appends "-12" to the yyyy-MM month.
						String d_str = m_str
								+ "-"
								+ (jarr.getInt(i) < 10 ? ("0" + jarr.getInt(i)) : jarr
										.getInt(i));
						// Parsing uses the default time zone, so each stored value is local
						// midnight of that day. A parse or JSON error returns false without
						// posting, and dates is left cleared or only partly filled.
						cld.setTime(format.parse(d_str));
						dates.add(cld.getTimeInMillis());
					}
					msg.sendToTarget();
				} catch (JSONException je) {
					je.printStackTrace();
					return false;
				} catch (ParseException e) {
					e.printStackTrace();
					return false;
				}
			}
				break;
			case REQUEST_STATS_AT_DATE:
				try {
					JSONObject json = new JSONObject(result);
					// Totals are reset before summing; income amounts of 10 and 5 give t_income
					// 15.
					t_income = 0;
					t_outcome = 0;
					stats = CoinStats.json2Stats(json, this);
					for (Coin c : stats[0]) {
						t_income += c.amount;
					}
					for (Coin c : stats[1]) {
						t_outcome += c.amount;
					}
					msg.sendToTarget();
				} catch (JSONException je) {
					je.printStackTrace();
					return false;
				}
				break;
			}
		}
		return true;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		return super.requestOnError(call, e);
	}


	/**
	 * A null month means the current one; the month string goes both into the query and into
	 * params.others for the response parser.
	 */
	private void getDaysWithStats(String m_str) {
		if(m_str == null){
			Date d = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
			m_str = format.format(d);
		}
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = "get";
		params.url = "user/coins_change" + "?month=" + m_str;
		params.request_code = REQUEST_DAYS_WITH_STATS;
		params.others = m_str;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	/**
	 * A null date means today, formatted as yyyy-MM-dd.
	 */
	private void getStatsAtDate(String d_str) {
		if (d_str == null) {
			Date d = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			d_str = format.format(d);
		}
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = "get";
		params.url = "user/coins_by_date" + "?date=" + d_str;
		params.request_code = REQUEST_STATS_AT_DATE;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	/**
	 * One displayed row: a title from title_coins_stats and an amount from the response.
	 */
	private static class Coin {
		public String description;
		public int type;
		public int amount;
	}

	public static class CoinStats {
		/**
		 * Turns a response of the form {"income": {KEY: int}, "outcome": {KEY: int}} into two
		 * lists, income first and outcome second. Known keys become rows in a fixed order, and
		 * unknown keys are ignored. When the serialized response contains VIA_REMOVE_DBLOG, the
		 * value under that key in income is copied into outcome, which is created if absent.
		 * json_top is then rebuilt from just these two objects, so that value appears only as an
		 * outcome row, since income never checks that key. The title array needs at least five
		 * entries. Outcome amounts are stored as the negative of the JSON value.
		 */
		public static ArrayList<Coin>[] json2Stats(JSONObject json_top, Context ctx)
				throws JSONException {
			String tmp_json_str = json_top.toString();
			if (tmp_json_str.contains("VIA_REMOVE_DBLOG")) {
				JSONObject tmp_json = new JSONObject(tmp_json_str);
				JSONObject tmp_income = tmp_json.getJSONObject("income");
				JSONObject tmp_outcome;
				if (tmp_json.has("outcome"))
					tmp_outcome = tmp_json.getJSONObject("outcome");
				else
					tmp_outcome = new JSONObject();
				tmp_outcome.put("VIA_REMOVE_DBLOG",
						tmp_income.getInt("VIA_REMOVE_DBLOG"));
				json_top = new JSONObject();
				json_top.put("income", tmp_income);
				json_top.put("outcome", tmp_outcome);
			}
			String[] titles = ctx.getResources().getStringArray(R.array.title_coins_stats);
			ArrayList<Coin>[] stats = new ArrayList[2];
			stats[0] = new ArrayList<Coin>();
			stats[1] = new ArrayList<Coin>();
			if (json_top.has("income")) {
				JSONObject json = json_top.getJSONObject("income");
				if (json.has("VIA_REGISTER")) {
					Coin c = new Coin();
					c.description = titles[0];
					c.amount = json.getInt("VIA_REGISTER");
					stats[0].add(c);
				}
				if (json.has("VIA_MAKE_DBLOG")) {
					Coin c = new Coin();
					c.description = titles[1];
					c.amount = json.getInt("VIA_MAKE_DBLOG");
					stats[0].add(c);
				}
				if (json.has("VIA_SEARCH")) {
					Coin c = new Coin();
					c.amount = json.getInt("VIA_SEARCH");
					c.description = titles[3];
					stats[0].add(c);
				}
			}
			if (json_top.has("outcome")) {
				JSONObject json = json_top.getJSONObject("outcome");
				if (json.has("VIA_REMOVE_DBLOG")) {
					Coin c = new Coin();
					c.description = titles[2];
					c.amount = -json.getInt("VIA_REMOVE_DBLOG");
					stats[1].add(c);
				}
				if (json.has("VIA_SEARCH")) {
					Coin c = new Coin();
					c.amount = -json.getInt("VIA_SEARCH");
					c.description = titles[4];
					stats[1].add(c);
				}
			}
			return stats;
		}
	}


	@Override
	public void onDayClick(Date dateClicked) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		getStatsAtDate(format.format(dateClicked));
	}

	@Override
	public void onMonthScroll(Date firstDayOfNewMonth) {
		// Scrolling updates the header, requests the marked days of the new month and loads the
		// stats of that month's first day.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		SimpleDateFormat format_date = new SimpleDateFormat("yyyy-MM-dd");
		tv_month.setText(format.format(firstDayOfNewMonth));
		getDaysWithStats(format.format(firstDayOfNewMonth));
		getStatsAtDate(format_date.format(firstDayOfNewMonth));
	}

}
