/*
 * Shows a list of key words built from JSON objects, each of which can expand into up to five
 * alternative words, and reports taps on those alternatives to the owning Handler. Each object
 * supplies "word", "isOpen", "list" and "current", the index of the selected alternative. getView
 * reads these fields on every bind, so the caller edits them and refreshes the list to expand or
 * collapse a row or move its selection. The five sub TextViews of every row use this adapter as
 * their click listener.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.Utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadKeyAdapter extends ArrayAdapter<JSONObject> implements View.OnClickListener {

	private final static String TAG = "ReadAdapter";
	LayoutInflater inflater;
	JSONObject[] objects;
	private Context ctx;
	/**
	 * Ids of the five sub views; this array's length, MAX_SUB_COUNT and the ViewHolder array size
	 * are all 5 and must stay equal.
	 */
	int[] tvNames = {R.id.tv_sub0, R.id.tv_sub1, R.id.tv_sub2, R.id.tv_sub3, R.id.tv_sub4};
	Handler handler;
	
	public int current;
	String essay;
	
	public ReadKeyAdapter(Context context, JSONObject[] objects, Handler handler) {
		super(context, 0, objects);
		inflater = ((Activity)context).getLayoutInflater();
		ctx = context;
		this.objects = objects;
		this.handler = handler;
	}
	
	public void setEssay(String s) {
		essay = s;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_read_keys, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_key = (TextView)convertView.findViewById(R.id.tv_key);
			viewHolder.subCont = convertView.findViewById(R.id.subCont);
			// Each sub view is tagged with its slot index, 0 to 4, once at inflation. That index
			// stays the same whichever row the view is recycled into, so the listener never needs
			// rebinding.
			for (int i = 0; i < tvNames.length; i++) {
				viewHolder.tv_subs[i] = (TextView)convertView.findViewById(tvNames[i]);
				viewHolder.tv_subs[i].setTag(i);
				viewHolder.tv_subs[i].setOnClickListener(this);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		try {
			viewHolder.tv_key.setText(objects[position].getString("word"));
			if(objects[position].getBoolean("isOpen")) {
				viewHolder.subCont.setVisibility(View.VISIBLE);
				JSONArray subarr = objects[position].getJSONArray("list");
				int len = subarr.length();
				// With a list of 3 and current 1, slots 0 to 2 show text, slot 1 gets the tinted
				// background, and slots 3 and 4 become INVISIBLE so they keep their space; list
				// entries past the fifth are not shown.
				for (int j = 0; j < MAX_SUB_COUNT; j++) {
					if(j < len) {
						viewHolder.tv_subs[j].setVisibility(View.VISIBLE);
						viewHolder.tv_subs[j].setText(subarr.getString(j));
						MLog.v("ReadAdapter", "j=" + j + "  current=" + objects[position].getInt("current") + " position="+position);
						if(j == objects[position].getInt("current")) { // current selected item
							viewHolder.tv_subs[j].setBackgroundColor(0x666C2038);
						} else {
							viewHolder.tv_subs[j].setBackgroundColor(0x00000000);
						}
					}
					else {
						viewHolder.tv_subs[j].setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// Collapsed rows use GONE so that the sub container takes no height.
				viewHolder.subCont.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	static final int MAX_SUB_COUNT = 5;

	@Override
	public void onClick(View v) {
		if(v instanceof TextView) {
			// The message carries only the slot index and the shown text, as what 4096 with arg1
			// and obj; the row's position is not part of it.
			int id = (Integer)v.getTag();
			MLog.v(TAG, "adapter id="+id + " text=");
			Message msg = handler.obtainMessage();
			msg.what = 4096; // word chosen
			msg.arg1 = id;
			msg.obj = ((TextView)v).getText().toString();
			handler.sendMessage(msg);
		}
		
	}
	
	private static class ViewHolder {
		TextView tv_key;
		View subCont;
		TextView[] tv_subs = new TextView[5];
	}
}
