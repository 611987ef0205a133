/*
 * Tests the coins center and the brain statistics screen, both of which mark days on a month
 * calendar and show one day's details. Coin activity comes from two actions: a dblog written on a
 * chosen day, and a search of another user's mind map. The helpers below read the calendar's marks
 * by reflection and perform that search.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CoinsTest extends MindTestCase {

	/** The days of the month that the calendar marks. */
	private static Set<Integer> marked(CompactCalendarView calendar) {
		// A sorted set, so repeated days collapse and the result compares equal to the expected
		// TreeSets whatever the event order.
		Set<Integer> days = new TreeSet<>();
		// Turns each event into a day of the month in the default time zone, the same one used to
		// choose the days.
		Calendar c = Calendar.getInstance();
		for (Event e : ReflectionHelpers.<List<Event>>getField(calendar, "events")) {
			c.setTimeInMillis(e.getTimeInMillis());
			days.add(c.get(Calendar.DAY_OF_MONTH));
		}
		return days;
	}

	/** The user searches another's mind map, which gives the other 5 of the user's coins. */
	private static void search(JSONObject user, JSONObject other) throws Exception {
		// The response is ignored; the request alone moves the coins.
		rapi(user, "GET", "http://mindapi.example/mindmaps/next_tags?tags=maps&user_id=" + other.getInt("id"), null);
	}

	@Test
	public void theCoinsCenterMarksTheDaysWithChangesAndShowsOneDay() throws Exception {
		JSONObject me = user("earner"), other = user("mapper");
		Calendar today = Calendar.getInstance(), other_day = Calendar.getInstance();
		// Picks a day of this month other than today: day 1, or day 2 when today is the 1st, so
		// the calendar gets two distinct marks.
		other_day.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		dblog(me, other_day.getTimeInMillis() / 1000, "notes");
		search(me, other);
		signIn(me);
		CoinsCenterActivity coins = start(CoinsCenterActivity.class, new Intent(app(), CoinsCenterActivity.class));
		CompactCalendarView calendar = coins.findViewById(R.id.compactcalendar_view);
		waitFor(() -> marked(calendar).size() == 2 && text(coins, R.id.tv_income_total).contains("("));
		assertEquals(new TreeSet<>(Arrays.asList(today.get(Calendar.DAY_OF_MONTH), other_day.get(Calendar.DAY_OF_MONTH))), marked(calendar));
		// Today holds the registering income of 10 and the 5-coin search spending; the dblog's
		// coins belong to other_day.
		assertEquals("Income of the day ( +10 )", text(coins, R.id.tv_income_total));
		assertEquals("Registering + 10", text(coins, R.id.tv_income_title_1) + " " + text(coins, R.id.tv_income_value_1));
		// There is only one kind of income today, so the second income row is hidden.
		assertEquals(View.GONE, coins.findViewById(R.id.cont_income_2).getVisibility());
		assertEquals("Searching others - 5", text(coins, R.id.tv_outcome_title_1) + " " + text(coins, R.id.tv_outcome_value_1));
		assertEquals("Spending of the day ( -5 )", text(coins, R.id.tv_outcome_total));

		// Selecting other_day reloads the details: only the dblog's 2 coins, and no spending row.
		coins.onDayClick(other_day.getTime());
		waitFor(() -> text(coins, R.id.tv_income_total).equals("Income of the day ( +2 )"));
		assertEquals("Writing dblogs", text(coins, R.id.tv_income_title_1));
		assertEquals(View.GONE, coins.findViewById(R.id.cont_outcome_1).getVisibility());

		// A month without changes has no marks.
		Calendar last_month = Calendar.getInstance();
		last_month.add(Calendar.MONTH, -1);
		last_month.set(Calendar.DAY_OF_MONTH, 1);
		// Scrolling to the 1st of last month sets the month title in yyyy-MM form and must clear
		// every mark.
		coins.onMonthScroll(last_month.getTime());
		assertEquals(new SimpleDateFormat("yyyy-MM").format(last_month.getTime()), text(coins, R.id.tv_month));
		waitFor(() -> marked(calendar).isEmpty());

		shadowOf(coins).clickMenuItem(R.id.action_about);
		Intent about = nextStarted(coins);
		// The about menu opens the intro screen, and its type extra selects the text whose first
		// line is checked next.
		assertEquals(203, about.getIntExtra("type", 0));
		ProdIntroActivity rules = start(ProdIntroActivity.class, about);
		assertEquals("Coins", text(rules, R.id.tv_intro).split("\n")[0]);
	}

	@Test
	public void theBrainStatsListWhomCoinsWentToOnADay() throws Exception {
		JSONObject me = user("reader"), first = user("brainy"), second = user("brainy");
		// Two searches today, each giving 5 coins, listed in the order they were made.
		search(me, first);
		search(me, second);
		signIn(me);
		BrainsStatsActivity stats = start(BrainsStatsActivity.class, new Intent(app(), BrainsStatsActivity.class));
		RecyclerView brains = stats.findViewById(R.id.list);
		CompactCalendarView calendar = stats.findViewById(R.id.compactcalendar_view);
		waitFor(() -> brains.getAdapter().getItemCount() == 2 && !marked(calendar).isEmpty());
		assertEquals(Arrays.asList(first.getString("nick"), second.getString("nick")), texts(brains, R.id.tv_nick_name));
		assertEquals(Arrays.asList("5 coins", "5 coins"), texts(brains, R.id.tv_coins));
		assertEquals(new TreeSet<>(Arrays.asList(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))), marked(calendar));

		// Another's statistics: this one gave nobody coins today.
		BrainsStatsActivity theirs = start(BrainsStatsActivity.class,
				new Intent(app(), BrainsStatsActivity.class).putExtra("user_id", first.getInt("id")));
		// first searched nobody, so the sub-titles block is hidden and the subtitle names today's
		// date.
		waitFor(() -> theirs.findViewById(R.id.cont_sub_titles).getVisibility() == View.GONE);
		assertEquals("No brain used by TA on " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(theirs, R.id.tv_sub_title));
	}
}
