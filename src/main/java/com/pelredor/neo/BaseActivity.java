package com.pelredor.neo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

/**
 * The base of the newer screens, the activity counterpart of Fragments.BaseFragment: the
 * application object, the overlay of messages that WebUtils' replies drive through the handler
 * that a subclass sets, tips and a guard against repeated clicks.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, WebUtils.RequestCallback {

	/**
	 * Message "what" codes shared with subclasses. Subclass codes must not reuse 1 to 7, or
	 * handleWebMessage will treat them as overlay messages.
	 */
	public static final int HIDE_OVERLAY_WHEN_SUCCESS = 1;
	public static final int HIDE_OVERLAY_WHEN_ERROR = 2;
	public static final int SHOW_NO_MORE_MESSAGE = 3;
	public static final int SHOW_EMPTY_MESSAGE = 4;
	public static final int ERROR_DUPLICATE = 5;
	public static final int ERROR_NOT_EXIST = 6;
	public static final int ERROR_NO_RIGHT = 7;

	/** Clicks closer together than this are taken as one. */
	private static final long CLICK_INTERVAL = 500;

	protected App app;
	public OverlayMessage overlay_message;
	public OverlayManager overlay_manager;
	protected Handler handler;
	private long last_click_time;
	/** Set by showUpButton: the up button closes the screen. */
	private boolean up_closes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplicationContext();
	}

	public void Tip(String text) {
		app.Tip(text);
	}

	public void Tip(int text) {
		app.Tip(text);
	}

	/** False for a click that follows the last accepted one too closely. */
	public boolean isValidClick() {
		long now = System.currentTimeMillis();
		if (now - last_click_time < CLICK_INTERVAL) return false;
		last_click_time = now;
		return true;
	}

	@Override
	public void onClick(View v) {}

	/**
	 * Shows the up button, which closes the screen, on the action bar: the layout's R.id.toolbar,
	 * made the action bar, when it has one, else the theme's. The action bar, or null.
	 */
	protected ActionBar showUpButton() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		ActionBar action_bar = getSupportActionBar();
		if (action_bar != null)
			action_bar.setDisplayHomeAsUpEnabled(true);
		up_closes = true;
		return action_bar;
	}

	/** The fragment, given the argument "fragment_type" that the pages of lists and messages read. */
	protected static Fragment page(Fragment fragment, int fragment_type) {
		Bundle args = new Bundle();
		args.putInt("fragment_type", fragment_type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows the fragments as the pages of the layout's ViewPager R.id.container, under their titles
	 * in its TabLayout R.id.tab, from the page current on: it turns to that page once the pages
	 * have their views, which the fragments' loading needs.
	 */
	protected void showPages(final Fragment[] pages, final String[] titles, final int current) {
		final ViewPager pager = (ViewPager) findViewById(R.id.container);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(current, false);
			}
		});
		((TabLayout) findViewById(R.id.tab)).setupWithViewPager(pager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (up_closes && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the overlay message of a message code.
	 * @return true if the message is not one of them and the subclass must handle it
	 */
	public boolean handleWebMessage(Message msg) {
		int request_code = msg.arg1;
		boolean is_unhandled = false;
		switch (msg.what) {
			case HIDE_OVERLAY_WHEN_SUCCESS:
				overlay_manager.hideLoadingOnSuccess(request_code);
				break;
			case HIDE_OVERLAY_WHEN_ERROR:
				overlay_manager.hideLoading();
				break;
			case SHOW_NO_MORE_MESSAGE:
				overlay_manager.showTip(overlay_manager.getNoMoreMessage(request_code));
				break;
			case SHOW_EMPTY_MESSAGE:
				overlay_manager.showTip(overlay_manager.getEmptyMessage(request_code));
				break;
			case ERROR_DUPLICATE:
				overlay_manager.showDuplicateMessage(request_code);
				break;
			case ERROR_NOT_EXIST:
				overlay_manager.showNotExistMessage(request_code);
				break;
			case ERROR_NO_RIGHT:
				overlay_manager.showNoRightMessage(request_code);
				break;
			default:
				is_unhandled = true;
				break;
		}
		return is_unhandled;
	}

	/**
	 * Turns a reply that WebUtils wrapped into overlay messages, as BaseFragment does. An empty
	 * result or "SERVER_ERROR" returns false without posting any message.
	 * @return true if the reply is no error
	 */
	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		return !TextUtils.isEmpty(result) && requestOnSuccessForEmptyData(call, result, api, request_code);
	}

	/** As requsetOnSuccess, for requests whose reply may be empty: an empty one counts as success. */
	public boolean requestOnSuccessForEmptyData(Call call, String result, String api, int request_code) throws IOException {
		if (WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED.equals(result)) return false;
		int error = WebUtils.KEY_ERROR_NOT_EXIST.equals(result) ? ERROR_NOT_EXIST
				: WebUtils.KEY_ERROR_NO_RIGHT.equals(result) ? ERROR_NO_RIGHT
				: WebUtils.KEY_ERROR_DUPLICATE.equals(result) ? ERROR_DUPLICATE : 0;
		if (error != 0) {
			sendOverlayMessage(error, request_code);
			handler.sendEmptyMessage(HIDE_OVERLAY_WHEN_ERROR);
			return false;
		}
		sendOverlayMessage(HIDE_OVERLAY_WHEN_SUCCESS, request_code);
		return true;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		sendOverlayMessage(HIDE_OVERLAY_WHEN_ERROR, Integer.parseInt(call.request().header("request_code")));
		return true;
	}

	private void sendOverlayMessage(int what, int request_code) {
		Message msg = handler.obtainMessage(what);
		msg.arg1 = request_code;
		handler.sendMessage(msg);
	}
}
