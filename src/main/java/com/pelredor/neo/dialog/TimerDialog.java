/*
 * Lets the user pick a month and a year and reports them to the listener as one string: the year
 * text followed by a two-digit month. The constructor builds the year list from the given array
 * and makes sure the current year is in it. onCreate shows that list on one wheel and months 1 to
 * 12 on a cyclic wheel.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;

import com.pelredor.neo.R;
import com.pelredor.neo.wheel.WheelView;
import com.pelredor.neo.wheel.adapters.ArrayWheelAdapter;
import com.pelredor.neo.wheel.adapters.NumericWheelAdapter;

import java.util.ArrayList;

public class TimerDialog extends Dialog implements View.OnClickListener {

	private WheelView month;
	private WheelView year;
	private ArrayWheelAdapter<String> yAdapter;
	private DataSelectListener listener;
	private ArrayList<String> yArr;

	public interface DataSelectListener {
		public void timeChange(String time);
	}

	/**
	 * A null array gives a list holding only the current year. Entries are compared with the
	 * current year's text ignoring case; if none matches, the current year is put at index 0, so
	 * an array of two other years becomes a three-entry list.
	 */
	public TimerDialog(Context context, String[] yArr,
			DataSelectListener selectyear) {
		super(context);
		setCanceledOnTouchOutside(true);
		setTitle(R.string.tip_timepicker);

		listener = selectyear;

		this.yArr = new ArrayList<String>();
		boolean previous = false;
		Time t = new Time();
		t.setToNow();
		if (null == yArr) {
			previous = true;
			yArr = new String[1];
			yArr[0] = t.year + "";
		}
		int to = yArr.length;
		for (int i = 0; i < to; i++) {
			String it = yArr[i];
			if (it.equalsIgnoreCase(t.year + "")) {
				previous = true;
			}
			this.yArr.add(it);
		}
		if (!previous) {
			this.yArr.add(0, t.year + "");
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.d_timepicker);

		month = (WheelView) findViewById(R.id.month);
		year = (WheelView) findViewById(R.id.year);

		NumericWheelAdapter minAdapter = new NumericWheelAdapter(getContext(),
				1, 12);
		minAdapter.setItemResource(R.layout.wheel_text_item);
		minAdapter.setItemTextResource(R.id.text);
		month.setVisibleItems(3);
		month.setViewAdapter(minAdapter);
		month.setCyclic(true);
		Time t = new Time();
		t.setToNow();
		// Time.month counts from 0, like the wheel index, so index 0 is month 1.
		month.setCurrentItem(t.month);

		String[] array = new String[yArr.size()];
		yAdapter = new ArrayWheelAdapter<String>(getContext(), yArr.toArray(array));
		yAdapter.setItemResource(R.layout.wheel_text_item);
		yAdapter.setItemTextResource(R.id.text);
		year.setViewAdapter(yAdapter);
		year.setVisibleItems(3);
		// The last entry of the list is preselected; a current year that had to be added sits at
		// the front, not there.
		if (null != yArr && yArr.size() > 0) {
			year.setCurrentItem(yArr.size() - 1);
		}
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			// Index 0 gives month 1, and months below 10 get a leading zero: index 2 gives "03",
			// appended right after the year text with no separator.
			int cm = month.getCurrentItem() + 1;
			String y = yAdapter.getItemText(year.getCurrentItem()).toString();
			listener.timeChange(y + (cm < 10 ? "0" + cm : cm + ""));
		}
		dismiss();
	}

}
