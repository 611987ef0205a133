/*
 * Shows one text row per string in the caller's list, held by reference. add and clear change that
 * list without notifying the view, so the caller must refresh it.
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

public class LoginUserListAdapter extends ArrayAdapter<String> {
	private ArrayList<String> timeArr;

	public LoginUserListAdapter(Context context, ArrayList<String> arrayList) {
		super(context, 0);
		// Not passed to super, so ArrayAdapter's own storage stays empty, and only this list
		// counts.
		this.timeArr = arrayList;
	}

	@Override
	public int getCount() {
		return timeArr.size();
	}

	public void add(String time) {
		timeArr.add(time);
	}

	public void clear() {
		timeArr.clear();
	}

	@Override
	public String getItem(int position) {
		return timeArr.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_loginuserlist, null);
		}
		((TextView) convertView).setText(getItem(position));
		return convertView;
	}
}
