/*
 * Holds its strings in its own nameArr rather than in ArrayAdapter's internal list; add, clear,
 * getCount and getItem all go through nameArr. getView shows each string in a row inflated from
 * item_atlist.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.util.ArrayList;

public class AtListAdapter extends ArrayAdapter<String>{

	/**
	 * add and clear do not notify observers, so the list shows changes only after
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<String> nameArr = new ArrayList<String>();

	public AtListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public int getCount() {
		return nameArr.size();
	}

	@Override
	public void add(String object) {
		nameArr.add(object);
	}
	
	@Override
	public void clear() {
		nameArr.clear();
	}

	@Override
	public String getItem(int position) {
		return nameArr.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// build item view
		if (convertView == null) {
			convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_atlist, null);
		}

		// The cast requires item_atlist's root view to be a TextView; recycled rows are reused
		// as-is and only their text is replaced.
		TextView et = (TextView)convertView;
		et.setText(getItem(position));
		return convertView;
	}
}
