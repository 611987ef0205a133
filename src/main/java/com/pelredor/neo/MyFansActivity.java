/*
 * Shows two list pages, fans and focus, in a ViewPager, with two tappable labels in a custom
 * action bar view acting as tabs. The "msgtype" extra picks the first page: TYPE_FOR_FANS opens
 * page 0, and any other value opens page 1. A later intent switches the page and reloads the
 * matching list. A page-change listener restyles the labels, and a menu item opens SearchActivity.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.activity.SearchActivity;
import com.pelredor.neo.adapter.FansPagerAdapter;
import com.pelredor.neo.fragment.FansListFragment;
import com.pelredor.neo.utils.IconDrawable;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MyFansActivity extends BaseSlideBackActivity implements View.OnClickListener {
	public static final int TYPE_FOR_FANS = 3;
	public static final int TYPE_FOR_FOCUS = 4;
	private ViewPager vp;
	private TextView[] textView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base-activity fields are assigned before super.onCreate runs.
		SBHide = false;
		translucent = true;
		super.onCreate(savedInstanceState);

		setTitle(R.string.nav_friend);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setHomeButtonEnabled(true);

			ab.setIcon(new IconDrawable(this, R.string.icon_friends, 28, 0xffffffff));
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setCustomView(R.layout.actionbar_msg);
		}

		// The label order is fixed: index 0 is fans and index 1 is focus. It matches the pager
		// positions used by onClick, onPageSelected and switchPage.
		textView = new TextView[2];
		textView[0] = (TextView) ab.getCustomView().findViewById(R.id.tv_msg);
		textView[1] = (TextView) ab.getCustomView().findViewById(R.id.tv_sms);

		textView[0].setText(R.string.fans);
		textView[1].setText(R.string.focus);

		textView[0].setOnClickListener(this);
		textView[1].setOnClickListener(this);

		setContentView(R.layout.p_pager);
		vp = (ViewPager) findViewById(R.id.vp);

		int page = 0;
		// 消息传递参数
		int type = getIntent().getIntExtra("msgtype", TYPE_FOR_FANS);
		// For example, msgtype 4 (TYPE_FOR_FANS is 3) selects page 1.
		if (type != TYPE_FOR_FANS) {
			page = 1;
		}

		vp.setAdapter(new FansPagerAdapter(getSupportFragmentManager()));
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// The label at the selected index gets the dark rounded background at size 16. The
				// other label gets a transparent background at size 12.
				for (int i = 0; i < textView.length; i++) {
					if (arg0 == i) {
						textView[i].setBackgroundResource(R.drawable.radius_bgdark);
						textView[i].setTextSize(16);
					} else {
						textView[i].setBackgroundColor(0x00000000);
						textView[i].setTextSize(12);
					}
				}
			}

		});
		vp.setCurrentItem(page);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The same msgtype rule as onCreate applies, but the page is also reloaded through
		// switchPage.
		int type = intent.getIntExtra("msgtype", TYPE_FOR_FANS);
		if (type == TYPE_FOR_FANS) {
			switchPage(0);
		} else {
			switchPage(1);
		}
	}

	/**
	 * Pages at or beyond FansPagerAdapter.fId.length are ignored. For a valid page, each
	 * FansListFragment whose "type" argument equals fId[page] reloads with loadData(false).
	 */
	public void switchPage(int page) {
		if (page < FansPagerAdapter.fId.length) {
			vp.setCurrentItem(page);

			List<Fragment> list = getSupportFragmentManager().getFragments();
			if (list != null) {
				for (Fragment f : list) {
					if (f instanceof FansListFragment) {
						if (f.getArguments().getInt("type") == FansPagerAdapter.fId[page]) {
							((FansListFragment) f).loadData(false);
						}
					}
				}
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FansActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FansActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_msg:
			vp.setCurrentItem(0, true);
			break;
		case R.id.tv_sms:
			vp.setCurrentItem(1, true);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of super is still returned, so base handling such as the home button keeps
		// working.
		if (item.getItemId() == R.id.action_findone) {
			Intent it = new Intent(this, SearchActivity.class);
			it.putExtra("sbhide", false);
			startActivity(it);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.findone, menu);

		android.view.MenuItem foneItem = menu.findItem(R.id.action_findone);
		if (foneItem != null) {
			// The menu icon is drawn with IconDrawable at size 28 in opaque white, the same as the
			// action bar icon.
			foneItem.setIcon(new IconDrawable(this, R.string.icon_addfriend, 28, 0xffffffff));
		}
		return true;
	}

}
