package com.pelredor.neo.wheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What a WheelView shows: a number of items, each a text put into an item view. The item view is
 * inflated from the layout set with setItemResource, its text going into the TextView whose id is
 * set with setItemTextResource (or into the item view itself when that is a TextView); without a
 * layout, a centred TextView is made.
 */
public abstract class AbstractWheelTextAdapter {
	private static final int DEFAULT_TEXT_SIZE = 20;

	protected final Context context;
	private final LayoutInflater inflater;
	private int itemResourceId;
	private int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/** The view of item index, made anew or filled into convertView. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = convertView;
		if (view == null) {
			if (itemResourceId != 0) {
				view = inflater.inflate(itemResourceId, parent, false);
			} else {
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
				tv.setLines(1);
				view = tv;
			}
			// Views inflated without a parent have no layout params, which a TextView needs when
			// its text changes after a layout.
			if (view.getLayoutParams() == null)
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		TextView textView = null;
		if (itemTextResourceId != 0)
			textView = (TextView) view.findViewById(itemTextResourceId);
		if (textView == null && view instanceof TextView)
			textView = (TextView) view;
		if (textView != null)
			textView.setText(getItemText(index));
		return view;
	}
}
