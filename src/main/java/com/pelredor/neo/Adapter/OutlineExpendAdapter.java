/*
 * Feeds an expandable list where each group is a string and its children are the strings in the
 * list at the same index of child. Both lists can be replaced through the setters, and null lists
 * are treated as empty for counts. Group rows and child rows are inflated from separate layouts,
 * and their roots are cast to TextView.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.util.ArrayList;

public class OutlineExpendAdapter extends BaseExpandableListAdapter {
	
	private Context ctx;
	private ArrayList<String> group;
	/**
	 * Parallel to group: child.get(i) holds the children of group i, so both lists must stay the
	 * same length.
	 */
	private ArrayList<ArrayList<String>> child;
	
	public ArrayList<String> getGroup() {
		return group;
	}

	public void setGroup(ArrayList<String> group) {
		this.group = group;
	}

	public ArrayList<ArrayList<String>> getChild() {
		return child;
	}

	public void setChild(ArrayList<ArrayList<String>> child) {
		this.child = child;
	}

	public OutlineExpendAdapter(Context context) {
		ctx = context;
		group = new ArrayList<String>();
		child = new ArrayList<ArrayList<String>>();
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		// Returns null when child or that group's list is null; an index beyond a list's size
		// still throws.
		return child != null && child.get(groupPosition) != null ? child.get(groupPosition).get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every id is 0, which is allowed only because hasStableIds returns false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup vg) {
		if(convertView == null){
			// The layout root must itself be a TextView, since it is cast directly below.
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_outline_list, null);
		}
		String tmp = getChild(groupPosition, childPosition);
		if(tmp != null){
			((TextView)convertView).setText(tmp);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose child list is null counts as having no children, so it cannot be expanded.
		return child != null && child.get(groupPosition) != null ? child.get(groupPosition).size() : 0;
	}

	@Override
	public String getGroup(int groupPosition) {
		return group == null ? null : group.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return group == null ? 0 : group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup vg) {
		if(convertView == null){
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_outline_word, null);
		}
		// With a null group list the row shows an empty string, though getGroupCount already
		// reports 0 then.
		String s = group != null ? group.get(groupPosition) : "";
		((TextView)convertView).setText(s);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
}
