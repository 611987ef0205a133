/*
 * Shows a list of Cont items kept in the adapter's own list rather than in ArrayAdapter's storage,
 * binding title, content, time and an optional rsn line per row, and opens ContActivity when a row
 * is tapped. Callers fill and empty the list through addItem, removeItem and clear. None of these
 * notify the view, so the caller must call notifyDataSetChanged afterwards. The tap handler
 * locates its item through the position stored in each row's ViewHolder.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.ContActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.model.Cont;
import com.pelredor.neo.utils.Util;

import java.util.ArrayList;

public class ContAdapter extends ArrayAdapter<Cont> implements View.OnClickListener {

	/**
	 * getCount and getItem read only this list, so anything added through ArrayAdapter's own add
	 * methods never appears.
	 */
	private ArrayList<Cont> dataArr = new ArrayList<Cont>();
	public boolean isLoading;
	private String searchword;

	public void setSearchword(String searchword) {
		this.searchword = searchword;
	}

	public ArrayList<Cont> getDataArr() {
		return dataArr;
	}

	/**
	 * Yields the cid of the last item, or an empty string when the list is empty, so callers never
	 * get an index error here.
	 */
	public String getLastId() {
		return dataArr.size() > 0 ? dataArr.get(dataArr.size() - 1).getCid()
				: "";
	}

	public void addItem(Cont item) {
		dataArr.add(item);
	}

	public void removeItem(int index) {
		dataArr.remove(index);
	}

	public void clear() {
		dataArr.clear();
	}

	public ContAdapter(Context context) {
		super(context, 0);
		MyApp applicationContext = (MyApp) getContext().getApplicationContext();
	}

	@Override
	public int getCount() {
		return dataArr.size();
	}

	@Override
	public Cont getItem(int position) {
		return dataArr.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_cont, null);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.tv_cont = (TextView) convertView
					.findViewById(R.id.tv_cont);
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.rsn = (TextView) convertView.findViewById(R.id.tv_rsn);
			// One listener serves every row. onClick finds its item through the ViewHolder tag,
			// not through the view itself.
			convertView.setOnClickListener(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Cont cont = getItem(position);
		// Rewritten on every bind, because a recycled row would otherwise open the item it showed
		// before.
		viewHolder.pos = position;
		ArrayList<String> rsn = cont.getRsn();
		// With a non-empty rsn list, the HTML is first reduced to plain text and then passed to
		// the Util highlight helpers together with rsn and the publisher. Otherwise the parsed
		// HTML is shown as is.
		if (rsn != null && rsn.size() != 0) {
			viewHolder.rsn.setVisibility(View.VISIBLE);
			viewHolder.rsn.setText(rsn.toString());
			viewHolder.tv_title.setText(Util.highLightCont(Html.fromHtml(
					cont.getTitle()).toString(), rsn));
			viewHolder.tv_cont.setText(Util.highLightFrom(Html.fromHtml(
					cont.getCont()).toString(), cont.getPuber()));
		} else {
			viewHolder.rsn.setVisibility(View.GONE);
			viewHolder.tv_title.setText(Html.fromHtml(cont.getTitle()));
			viewHolder.tv_cont.setText(Html.fromHtml(cont.getCont()));
		}

		viewHolder.tv_time.setText(cont.getTime());
		return convertView;
	}

	@Override
	public void onClick(View v) {
		ViewHolder vh = (ViewHolder) v.getTag();
		Cont item = getItem(vh.pos);
		// Only a non-null cid of exactly 24 characters opens by id, adding the search word when
		// one is set. A null or shorter cid goes to the else branch and passes title and url
		// instead.
		if (item.getCid() != null && item.getCid().length() == 24) {
			Intent it = new Intent();
			it.setClass(getContext(), ContActivity.class);
			Bundle b = new Bundle();
			b.putString("cid", item.getCid());
			if(searchword != null)	b.putString("search", searchword);
			it.putExtras(b);
			getContext().startActivity(it);
		} else {
			Intent it = new Intent();
			it.setClass(getContext(), ContActivity.class);
			Bundle b = new Bundle();
			b.putString("title", item.getTitle());
			b.putString("url", item.getUrl());
			it.putExtras(b);
			getContext().startActivity(it);
		}
	}

	static class ViewHolder {
		TextView tv_title;
		TextView tv_cont;
		TextView tv_time;
		TextView rsn;
		int pos;
	}
}
