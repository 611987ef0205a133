/*
 * Lists tag strings, each with delete and edit buttons. The adapter only reports button taps,
 * through the OnDataChange callback, so the callback owner must change the list and refresh it.
 * The constructor immediately reports the item count through sum, so the callback must not be
 * null.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;

import java.util.ArrayList;

public class CustomTagsAdapter extends ArrayAdapter<String> implements
		View.OnClickListener {

	ArrayList<String> data;
	Typeface tf;
	OnDataChange onDataChange;

	public CustomTagsAdapter(Context context, ArrayList<String> arr,
			final OnDataChange onDataChange) {
		super(context, 0, arr);
		// The same list is given to super, so getItem and this field always see the same entries.
		this.data = arr;
		MyApp app = (MyApp) getContext().getApplicationContext();
		this.tf = app.getTypeface();
		this.onDataChange = onDataChange;
		// sum is called only here, once at construction. Later deletions do not report a new count
		// from this class.
		onDataChange.sum(data.size());
	}

	static class ViewHolder {
		TextView tag;
		TextView del;
		TextView edit;
		int pos;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_customtags, null);
			viewHolder.tag = (TextView) convertView.findViewById(R.id.tv_tag);
			viewHolder.del = (TextView) convertView.findViewById(R.id.tv_del);
			viewHolder.edit = (TextView) convertView.findViewById(R.id.tv_edit);
			viewHolder.del.setTypeface(tf);
			viewHolder.del.setOnClickListener(this);
			viewHolder.edit.setOnClickListener(this);
			viewHolder.edit.setTypeface(tf);
			// Both buttons carry the row's holder, so onClick can read the current pos from
			// whichever was tapped.
			viewHolder.edit.setTag(viewHolder);
			viewHolder.del.setTag(viewHolder);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.pos = position;
		viewHolder.tag.setText(getItem(position));
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view id because one listener is shared by the delete and edit buttons
		// of every row.
		switch (v.getId()) {
		case R.id.tv_del:
			ViewHolder vh = (ViewHolder) v.getTag();
			onDataChange.del(vh.pos, getItem(vh.pos));
			break;
		case R.id.tv_edit:
			vh = (ViewHolder) v.getTag();
			onDataChange.edit(vh.pos, getItem(vh.pos));
			break;
		}

	}

	public static interface OnDataChange {
		public void del(int pos, String item);

		public void edit(int pos, String item);

		public void sum(int itemCount);
	}

}
