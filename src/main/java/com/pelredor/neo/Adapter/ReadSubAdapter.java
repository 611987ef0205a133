/*
 * Shows a list of strings as HTML-formatted rows and can highlight two match words in each row
 * through Str.emWords before rendering. The match words come from the constructor or from
 * setMatchWords, and they apply to rows bound after they are set.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.utils.Str;

import java.util.ArrayList;

public class ReadSubAdapter extends ArrayAdapter<String> {

	LayoutInflater inflater;
	ArrayList<String> objects;
	Context ctx;
	String[] matchwords;

	public ReadSubAdapter (Context context, ArrayList<String> objects) {
		super(context, 0, objects);
		ctx = context;
		this.objects = objects;
		inflater =((Activity) ctx).getLayoutInflater();
	}
	
	public ReadSubAdapter (Context context, ArrayList<String> objects, String[] matchwords) {
		super(context, 0, objects);
		ctx = context;
		this.objects = objects;
		this.matchwords = matchwords;
		inflater =((Activity) ctx).getLayoutInflater();
	}
	
	public void setMatchWords (String[] m) {
		matchwords = m;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_read_sub_content, null);
			viewHolder = new ViewHolder();
			viewHolder.tv = (TextView)convertView.findViewById(R.id.tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		String s = objects.get(position);
		// Highlighting runs only when exactly two match words are set; with null or any other
		// count the text is shown unchanged apart from HTML parsing, and the second pass works on
		// the output of the first.
		if (matchwords != null && matchwords.length == 2) {
			s = Str.emWords(s, matchwords[0], ctx);
			s = Str.emWords(s, matchwords[1], ctx);
		}
		viewHolder.tv.setText(Html.fromHtml(s));
		return convertView;
	}
	
	private final static class ViewHolder {
		TextView tv;
	}
	
}
