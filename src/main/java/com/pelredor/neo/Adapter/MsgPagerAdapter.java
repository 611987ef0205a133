/*
 * Supplies the pager's pages, one MessageListFragment per entry of fId, passing that entry as the
 * "type" argument. Only the page whose index was given to the constructor also gets "load" set to
 * true. getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page.
 */
package com.pelredor.neo.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;

import com.pelredor.neo.fragment.MessageListFragment;

/** 安安汪的卡片接口类 */
public class MsgPagerAdapter extends FragmentStatePagerAdapter {

	private int page;
	/**
	 * Array index is the page index and the length is the page count; page 0 gets type 6 and page
	 * 1 gets type 5.
	 */
	public static final int[] fId = { 6, 5 };

	/** 构造方法，传进管理器和需要立即加载的卡片位置 */
	public MsgPagerAdapter(FragmentManager fm, int page) {
		super(fm);
		this.page = page;
	}

	/** 总共多少卡片 */
	@Override
	public int getCount() {
		return fId.length;
	}

	@Override
	public ListFragment getItem(int index) {
		// 得到片卡类
		MessageListFragment f = new MessageListFragment();
		Bundle b = new Bundle();
		b.putInt("type", fId[index]);
		// Other pages get no "load" key at all, not a false value.
		if (index == page) {
			b.putBoolean("load", true);
		}
		f.setArguments(b); // 设置卡片
		return f;
	}

	/** 动态更新需要 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}// end class
