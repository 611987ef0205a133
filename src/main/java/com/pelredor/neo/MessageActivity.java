package com.pelredor.neo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import com.pelredor.neo.adapter.MsgPagerAdapter;
import com.pelredor.neo.fragment.MessageListFragment;
import com.pelredor.neo.utils.IconDrawable;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Two-tab message screen: an action-bar custom view holds two labels that mirror a ViewPager fed
 * by MsgPagerAdapter. The "msgtype" extra chooses the starting tab, label clicks move the pager,
 * and each page change restyles the labels and re-initialises every MessageListFragment.
 * switchPage lets other code select a tab and reload the matching fragment's data.
 */
public class MessageActivity extends BaseSlideBackActivity implements View.OnClickListener
{
	private ViewPager vp;
	private TextView[] textView;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// Set before super.onCreate so they are already in place when the base class's onCreate
		// runs.
		SBHide = false;
		this.translucent = true;
		super.onCreate(savedInstanceState);

		int pageIndex;
		// A missing extra counts as TYPE_FOR_TAG and opens tab 0; any other value, including
		// TYPE_FOR_SMS, opens tab 1.
		if (getIntent().getIntExtra("msgtype", MessageActivity.TYPE_FOR_TAG) == MessageActivity.TYPE_FOR_TAG)
		{
			pageIndex = 0; // page_tag
		}
		else
		{
			pageIndex = 1; // page_sms
		}
		
		setTitle( R.string.nav_message );
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowCustomEnabled( true );
		ab.setHomeButtonEnabled( true );
		ab.setIcon(new IconDrawable(this, R.string.icon_msg, 28, Color.WHITE));
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setCustomView(R.layout.actionbar_msg);
		this.vp = new ViewPager(this);
		// Index 0 is the tag-message label and index 1 the SMS label, matching pager positions 0
		// and 1.
		this.textView = new TextView[2];
		this.textView[0] = (TextView) ab.getCustomView().findViewById(R.id.tv_msg);
		this.textView[1] = (TextView) ab.getCustomView().findViewById(R.id.tv_sms);
		this.textView[0].setOnClickListener(this);
		this.textView[1].setOnClickListener(this);
		
		setContentView( R.layout.p_pager );
		this.vp = (ViewPager) findViewById( R.id.vp );
		// The adapter also receives the starting index, alongside the setCurrentItem call below.
		MsgPagerAdapter mAdapter = new MsgPagerAdapter(getSupportFragmentManager(),pageIndex);
		this.vp.setAdapter( mAdapter );
		this.vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged (int arg0)
			{
				
			}

			@Override
			public void onPageScrolled (int arg0, float arg1, int arg2)
			{
				
			}

			@Override
			public void onPageSelected (int position)
			{
				// The selected label gets the dark rounded background at 16sp, the other a
				// transparent background at 12sp.
				for (int i = 0; i < 2; i++)
				{
					if (position == i)
					{
						MessageActivity.this.textView[i].setBackgroundResource(R.drawable.radius_bgdark);
						MessageActivity.this.textView[i].setTextSize(16f);
					}
					else
					{
						MessageActivity.this.textView[i].setBackgroundColor(0);
						MessageActivity.this.textView[i].setTextSize(12f);
					}

					// This refresh sits inside the label loop, so initView runs on each
					// MessageListFragment once per label, twice per selection.
					List<Fragment> list = getSupportFragmentManager().getFragments();
					if (list != null)
					{
						for (Fragment f : list)
						{
							if (f instanceof MessageListFragment)
							{
								((MessageListFragment)f).initView();
							}
						}
					}
				}
			}});
		// Called after the listener is attached so the starting tab can be styled through
		// onPageSelected.
		this.vp.setCurrentItem(pageIndex);
	}
	
	public void switchPage(int p)
	{
		// Only the upper bound is checked; p must also be non-negative and index both the pager
		// and MsgPagerAdapter.fId.
		if (p < MsgPagerAdapter.fId.length)
		{
			this.vp.setCurrentItem( p );
			List<Fragment> list = getSupportFragmentManager().getFragments();
			for (Fragment f : list)
			{
				if (f instanceof MessageListFragment)
				{
					// The fragment whose "type" argument equals fId[p] is reloaded with
					// loadData(false); other fragments are left untouched.
					if (f.getArguments().getInt("type") == MsgPagerAdapter.fId[p])
					{
						((MessageListFragment) f).loadData(false);
					}
				}
			}
		}
	}
	
	@Override
	public void onClick (View v)
	{
		switch (v.getId())
		{
		case R.id.tv_msg:
			this.vp.setCurrentItem(0, true);
			break;
		case R.id.tv_sms:
			this.vp.setCurrentItem(1, true);
			break;
		}
	}
	
	/**
	 * Values read from the "msgtype" extra in onCreate.
	 */
	public static final int TYPE_FOR_TAG = 1;
	public static final int TYPE_FOR_SMS = 2;

	@Override
	public void onResume ()
	{
		super.onResume();
		MobclickAgent.onPageStart("MessageActivity"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		MobclickAgent.onPageEnd("MessageActivity");
		MobclickAgent.onPause(this);
	}
}
