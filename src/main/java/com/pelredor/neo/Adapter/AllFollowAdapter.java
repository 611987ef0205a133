package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Grid of the users one may @-mention: the followed users, or the frequently mentioned ones. Each
 * item is a user's JSON object and shows its nick name ("nn"). The list belongs to the caller,
 * which calls notifyDataSetChanged after changing it.
 */
public class AllFollowAdapter extends BaseAdapter {

	private Context ctx;
	private List<JSONObject> arr;

	public AllFollowAdapter(Context ctx, List<JSONObject> arr) {
		this.ctx = ctx;
		this.arr = arr;
	}

	@Override
	public int getCount() {
		return arr.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_all_follow, parent, false);
		}
		TextView tv_nn = (TextView) convertView.findViewById(R.id.tv_nn);
		tv_nn.setText(getItem(position).optString("nn"));
		return convertView;
	}
}
