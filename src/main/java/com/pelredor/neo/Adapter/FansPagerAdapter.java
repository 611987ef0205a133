/*
 * Provides two pages, each a new FansListFragment whose "type" argument comes from fId, 7 for the
 * first page and 8 for the second.
 */
package com.pelredor.neo.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelredor.neo.fragment.FansListFragment;

public class FansPagerAdapter extends FragmentStatePagerAdapter {

	public static final int fId[] = new int[] { 7, 8 };

	public FansPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return fId.length;
	}

	@Override
	public Fragment getItem(int position) {
		FansListFragment f = new FansListFragment();
		Bundle b = new Bundle();
		b.putInt("type", fId[position]);
		f.setArguments(b);
		return f;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
		// keeping the old fragments.
		return POSITION_NONE;
	}
}
