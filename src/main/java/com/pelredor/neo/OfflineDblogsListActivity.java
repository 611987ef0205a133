/*
 * Hosts the offline dblog list in an OfflineDblogsListFragment and wires the actions around it: a
 * tutorial overlay, upload-all, sign-in, tag search and a new-dblog button. A receiver for
 * KEY_REFRESH_LIST, registered for the activity's lifetime, reloads the fragment whenever another
 * screen broadcasts that action, such as after a delete. The registered-user preference decides
 * whether upload runs or sends the user to login.
 */
package com.pelredor.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pelredor.neo.Fragments.OfflineDblogsListFragment;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Views.IconDrawable;

public class OfflineDblogsListActivity extends BaseActivity {
	/**
	 * Broadcast action that OfflineDblogActivity sends after a delete. Any sender of this action
	 * triggers a reload here.
	 */
	public static final String KEY_REFRESH_LIST = "com.pelredor.neo.OfflineDblogsListActivity.refreshList";
	private OfflineDblogsListFragment list_fragment;

	private EditText et_search;
	private DblogChangeReceiver dblog_change_receiver = new DblogChangeReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_dblogs_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		overlay_message = new OverlayMessage(this, this);
		overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
		// The colour is ARGB, so the overlay is black at alpha 0x96 of 0xFF and the list shows
		// through.
		overlay_manager.setBackgroundColor(Color.parseColor("#96000000"));
		overlay_manager.showImage(R.drawable.tutorial_newbie_in_offline_dblogs_list,
				R.string.key_newbie_to_offline_dblogs_page);

		list_fragment = new OfflineDblogsListFragment();
		Bundle args = new Bundle();
		args.putInt("fragment_type", 10);
		list_fragment.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, list_fragment, "dblogs_fragment");
		// commitAllowingStateLoss does not throw once state has been saved, but the replacement
		// may then be lost on restore.
		ft.commitAllowingStateLoss();

		// register dblog change receiver, to update list
		IntentFilter intent_filter = new IntentFilter(KEY_REFRESH_LIST);
		// Paired with unregisterReceiver in onDestroy. The receiver is created with its field, so
		// the null check there always passes.
		registerReceiver(dblog_change_receiver, intent_filter);

		// The search bar is hidden either way, and only the sign-in button depends on
		// registration.
		if (!app.getBool(R.string.key_registered_newbie)) {
			findViewById(R.id.ll_search).setVisibility(View.GONE);
			findViewById(R.id.btn_sign_in).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_search).setVisibility(View.GONE);
			findViewById(R.id.btn_sign_in).setVisibility(View.GONE);
		}

		et_search = (EditText) findViewById(R.id.et_search);
		et_search.clearFocus();

		findViewById(R.id.btn_sign_in).setOnClickListener(this);
		findViewById(R.id.tv_search).setOnClickListener(this);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the editor with no extras, unlike the offline edit path, which passes
				// offline and dblog_id.
				startActivity(new Intent(OfflineDblogsListActivity.this, CreateDblogActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dblog_change_receiver != null) {
			unregisterReceiver(dblog_change_receiver);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_offline_dblogs_list, menu);
		MenuItem item_action_upload = menu.findItem(R.id.action_action_upload);
		item_action_upload.setIcon(new IconDrawable(this, R.string.icon_upload, 20, Color.WHITE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_action_upload:
				// Unregistered users go to login instead of uploading, and this screen closes.
				if (app.getBool(R.string.key_registered_newbie)) {
					list_fragment.uploadAllDblogs();
				} else {
					startActivity(new Intent(this, ActivityLoginEmail.class));
					finish();
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		Intent intent;
		switch (view.getId()) {
			case R.id.btn_sign_in:
				startActivity(new Intent(OfflineDblogsListActivity.this, ActivityLoginEmail.class));
				finish();
				break;
			case R.id.tv_search:
				// Blank or whitespace-only input does nothing. Otherwise the untrimmed text goes
				// out as the tags extra and the field is cleared.
				if (!TextUtils.isEmpty(et_search.getText().toString().trim())) {
					intent = new Intent(this, OfflineDiscoverActivity.class);
					intent.putExtra("tags", et_search.getText().toString());
					startActivity(intent);
					et_search.setText("");
				}
				break;
		}
	}

	private class DblogChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers registered this way run on the main thread, so the fragment can be
			// reloaded directly.
			list_fragment.sendRequest(true);
		}
	}
}
