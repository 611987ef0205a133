package com.pelredor.neo.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a list of ready-made views, one page per view. The owner fills getmListViews()
 * before handing the adapter to the ViewPager.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> mListViews = new ArrayList<View>();

	public ViewPagerAdapter() {
	}

	public List<View> getmListViews() {
		return mListViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mListViews.get(position);
		// A page view can only have one parent; it is detached from an old one first.
		if (v.getParent() != null) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
