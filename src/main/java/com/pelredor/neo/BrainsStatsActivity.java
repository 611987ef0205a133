/*
 * Shows, on a month calendar and in a list for one day, the people a user's coins were contributed
 * to, using two server endpoints. An initial call in onCreate, a calendar day tap and a month
 * scroll each send by-date and/or by-month requests through WebUtils, with this activity as the
 * callback. requsetOnSuccess fills the shared data list or the dates list, then posts a Message
 * whose what is the request code. The Handler built in onCreate then either refreshes the calendar
 * markers or refreshes the list and subtitle. A user_id of -1 stands for the signed-in user and
 * leaves the user_id query parameter off.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.pelredor.neo.Adapter.BrainsAdapter;
import com.pelredor.neo.Models.Brain;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.IconDrawable;
import com.pelredor.neo.Views.SimpleDividerView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;

public class BrainsStatsActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, BrainsAdapter.OnItemClickListener {

    public static final String TAG = BrainsStatsActivity.class.toString();
    /**
     * These request codes come back in requsetOnSuccess and are reused as Message.what in the
     * handler, so the two values must stay distinct.
     */
    public static final int REQUEST_STATS_BY_DATE = 243;
    public static final int REQUEST_STATS_BY_MONTH = 784;
    private TextView tv_month, tv_sub_title;
    private SwipeRefreshLayout swipe_refresh_listener;
    private BrainsAdapter m_adapter;
    /**
     * The same list instance is handed to m_adapter; requsetOnSuccess clears and refills it and
     * the handler calls notifyDataSetChanged, so it must never be replaced with a new list.
     */
    private List<Brain.BrainBean> data = new ArrayList<Brain.BrainBean>();
    private CompactCalendarView calendar_view;
    /**
     * Sum of contribute_coins over the latest by-date result, recomputed from zero on each
     * response.
     */
    private int total_coins;
    /**
     * Epoch milliseconds of each day with contributions in the loaded month; updateCalendar turns
     * each one into a calendar event marker.
     */
    private ArrayList<Long> dates = new ArrayList<>();
    /**
     * -1 means the extra was absent; the URLs, the adapter and the subtitle labels all branch on
     * this value.
     */
    private int user_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brains_stats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.title_activity_brains_stats);

        user_id = getIntent().getIntExtra("user_id", -1);
        tv_month = (TextView) findViewById(R.id.tv_month);
        tv_sub_title = (TextView) findViewById(R.id.tv_sub_title);
        calendar_view = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        // Month and weekday labels use Chinese text and the device's default time zone.
        calendar_view.setLocale(TimeZone.getDefault(),Locale.CHINESE);
        calendar_view.setUseThreeLetterAbbreviation(true);
        calendar_view.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // Formats the tapped day as yyyy-MM-dd, the form the by-date endpoint's date
                // parameter takes.
                SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
                getStatsByDate(sdf_date.format(dateClicked));
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                SimpleDateFormat sdf_month = new SimpleDateFormat("yyyy-MM");
                getStatsByMonth(sdf_month.format(firstDayOfNewMonth));
                SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
                getStatsByDate(sdf_date.format(firstDayOfNewMonth));
            }
        });
        overlay_message = new OverlayMessage(this, this);
        overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/activity_brains_stats.json");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager linear_layout_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linear_layout_manager);
        recyclerView.addItemDecoration(new SimpleDividerView(this,
                LinearLayoutManager.VERTICAL,
                getResources().getColor(R.color.grey)));
        // With no user_id extra, the adapter gets the signed-in user's id rather than -1.
        m_adapter = new BrainsAdapter(this, data, R.layout.item_brains_stats, 883,
                user_id == -1 ? app.getInt(R.string.key_user_id) : user_id);
        m_adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(m_adapter);

        swipe_refresh_listener = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipe_refresh_listener.setOnRefreshListener(this);
        // Every message first goes through handleWebMessage, and the refresh spinner is stopped
        // whichever request finished.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleWebMessage(msg);
                if (swipe_refresh_listener != null) {
                    swipe_refresh_listener.setRefreshing(false);
                }
                switch (msg.what) {
                    case REQUEST_STATS_BY_MONTH:
                        updateCalendar();
                        break;
                    case REQUEST_STATS_BY_DATE:
                        // For an empty day, the column headers are hidden and a "used by nobody"
                        // subtitle is shown; msg.obj holds the date string set in
                        // requsetOnSuccess.
                        if (data.size() == 0) {
                            findViewById(R.id.cont_sub_titles).setVisibility(View.GONE);
                            tv_sub_title.setVisibility(View.VISIBLE);
                            tv_sub_title.setText(getString(R.string.sub_title_brain_used_by_nobody,
                                    msg.obj.toString(), user_id == -1 ? "我" : "TA"));
                        } else {
                            findViewById(R.id.cont_sub_titles).setVisibility(View.VISIBLE);
                        }
                        m_adapter.notifyDataSetChanged();
                        break;
                }
            }
        };
        // Both calls pass null, so they default to today and the current month. They are sent
        // once the handler exists, which their replies post to.
        getStatsByDate(null);
        getStatsByMonth(null);
    }

    /**
     * Null means the current month; the month label is updated at once, before any response
     * arrives.
     */
    private void getStatsByMonth(String m_str) {
        if (m_str == null) {
            SimpleDateFormat sdf_month = new SimpleDateFormat("yyyy-MM");
            m_str = sdf_month.format(new Date());
        }
        tv_month.setText(m_str);
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        // With user_id 12 the URL is user/coin_contributes_by_month?month=<yyyy-MM>&user_id=12;
        // with -1 the user_id part is left out.
        params.url = "user/coin_contributes_by_month" + "?month=" + m_str
                + (user_id == -1 ? "" : "&user_id=" + user_id);
        params.request_code = REQUEST_STATS_BY_MONTH;
        WebUtils.getInstance(this).sendRequest(params, this);
    }

    private void getStatsByDate(String d_str) {
        if (d_str == null) {
            SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
            Date d = new Date();
            d_str = sdf_date.format(d);
        }
        // The subtitle is set immediately; the handler may later switch to the "nobody" text when
        // the day has no entries.
        tv_sub_title.setText(getString(R.string.sub_title_brain_used_by,
                d_str, user_id == -1 ? "我" : "TA"));
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        params.url = "user/coin_contributes_by_date" + "?date=" + d_str
                + (user_id == -1 ? "" : "&user_id=" + user_id);
        // The date string rides along in params.others; requsetOnSuccess reads it back from the
        // request's "others" header to label an empty result.
        params.others = d_str;
        params.request_code = REQUEST_STATS_BY_DATE;
        WebUtils.getInstance(this).sendRequest(params, this);
    }

    private void updateCalendar() {
        // Old markers are removed first, so markers from a previously shown month do not pile up.
        calendar_view.removeAllEvents();
        ArrayList<Event> evts = new ArrayList<>();
        for (long i : dates) {
            Event e = new Event(getResources().getColor(R.color.grey_darken_2), i);
            evts.add(e);
        }
        calendar_view.addEvents(evts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_about:
                Intent intent = new Intent(this, ProdIntroActivity.class);
                intent.putExtra("type", 207);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing before inflating keeps repeated menu preparation from adding the about item
        // twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_brain_stats, menu);
        MenuItem item_about = menu.findItem(R.id.action_about);
        item_about.setIcon(new IconDrawable(this, R.string.icon_info, 20, Color.WHITE));
        return true;
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code)
            throws IOException {
        // If the base class rejects the response, this returns false without changing any data or
        // posting a message.
        if (!super.requsetOnSuccess(call, result, api, request_code))
            return false;
        Message msg = handler.obtainMessage();
        msg.what = request_code;
        switch (request_code) {
            case REQUEST_STATS_BY_DATE:
                msg.obj = call.request().header("others");
                try {
                    JSONArray jarr = new JSONArray(result);
                    final List<Brain.BrainBean> page = new ArrayList<>();
                    total_coins = 0;
                    for (int i=0, l=jarr.length(); i<l; i++) {
                        Brain.BrainBean b = Brain.json2bean(jarr.getJSONObject(i));
                        page.add(b);
                        total_coins += b.contribute_coins;
                    }
                    // The adapter's list is rebuilt on the handler's thread, before the handler
                    // calls notifyDataSetChanged.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            data.clear();
                            data.addAll(page);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent even when JSON parsing throws, so the handler still stops the spinner and
                // refreshes the list.
                msg.sendToTarget();

                break;
            case REQUEST_STATS_BY_MONTH:
                try {
                    JSONArray jarr = new JSONArray(result);
                    dates.clear();
                    SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar cld = Calendar.getInstance();
                    // prefix is the yyyy-MM month that the request asked for.
                    String prefix = call.request().url().queryParameter("month");
                    for (int i=0, l=jarr.length(); i<l; i++) {
                        // Each array element is a day of the month; single digits are zero-padded,
                        // e.g. 5 becomes prefix + "-05" and 17 becomes prefix + "-17", giving a
                        // full yyyy-MM-dd string.
                        String d_str = prefix + "-" + ((jarr.getInt(i) < 10) ? ("0" + jarr.getInt(i)) : jarr.getInt(i));
                        // Parsing without a time of day gives midnight in the default time zone,
                        // which is the value stored for the marker.
                        cld.setTime(sdf_date.parse(d_str));
                        dates.add(cld.getTimeInMillis());
                    }
                    // Posted only after the whole array has been converted; a JSON error returns
                    // false and a parse error skips the post, leaving the old markers in place.
                    msg.sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        return super.requestOnError(call, e);
    }

    @Override
    public void onRefresh() {
        // Only stops the spinner; no request is sent.
        swipe_refresh_listener.setRefreshing(false);
    }

    @Override
    public void onItemClickListener(int position, Brain.BrainBean brain) {

    }
}
