/*
 * Shows a list of strings as numbered TextViews built in code, with padding, an item background
 * and the theme text color. Callers add or clear entries and then refresh the view themselves.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.util.ArrayList;

public class OutlineListAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<String> list;
	
	public OutlineListAdapter(Context context){
		ctx = context;
		list = new ArrayList<String>();
	}
	
	public ArrayList<String> getList() {
		return list;
	}

	public void addItem(String tmp) {
		list.add(tmp);
	}
	
	public void clear(){
		list.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			TextView tv = new TextView(ctx);
			// Padding values are raw pixels (left, top, right, bottom), not density-scaled.
			tv.setPadding(6, 4, 4, 6);
			tv.setBackgroundResource(R.drawable.item_bg);
			tv.setTextColor(ctx.getResources().getColor(R.color.textColor));
			convertView = tv;
		}
		// Rows read as position plus one, e.g. position 0 with "intro" shows "1) intro".
		if(getCount() != 0 ){
			((TextView)convertView).setText((position + 1) + ") " + list.get(position));
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0; BaseAdapter reports ids as unstable by default.
		return 0;
	}

}
