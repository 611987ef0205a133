/*
 * Hosts the settings list with an avatar header and an exit footer, turning row clicks into edit
 * screens, toggles, a version check and logout. An avatar change goes through an image picker,
 * then a new thread posts the file and reports back through the PostImageListener callbacks.
 * Because those callbacks can run on the upload thread, they only send numbered messages to a
 * main-looper Handler, which updates the preview and progress bar. Toggles write to the
 * application's stored values and then call notifyDataSetChanged so the adapter re-reads them.
 */
package com.pelredor.neo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.adapter.SettingAdapter;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.utils.ImagePicker;
import com.pelredor.neo.utils.PostImageListener;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.RoundLoadingImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelredor.neo.activity.PrtMsgActivity;

public class SettingActivity extends BaseSlideBackActivity implements
		AdapterView.OnItemClickListener, PostImageListener {

	/**
	 * Adapter row indexes, after onItemClick subtracts the header; they must follow the order of
	 * the settings string array.
	 */
	public static final int EMAIL   = 0;
	public static final int NICK    = 1;
	public static final int SEX     = 2;
	public static final int MOBILE  = 3;
	public static final int PASS    = 4;
	public static final int TUTORIAL= 5;
	public static final int UPDATE  = 6;
	public static final int NOTIFICATION = 7;
	public static final int URL     = 8;
	public static final int TEXT    = 9;
	public static final int BROARDCAST = 10;
	public static final int QUIT    = 11;

	private ListView mListView;
	private ImagePicker imgPicker;

	private SettingAdapter mAdapter;

	private RoundLoadingImageView rImageView;
	private String path;

	private ProgressBar pb;

	private Handler handle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fields inherited from the base activity, set before its onCreate runs.
		SBHide = false;
		translucent = true;
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayShowCustomEnabled(false);
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(new IconDrawable(this, R.string.icon_option, 28,
				android.graphics.Color.WHITE));
		this.setTitle(R.string.nav_setting);
		setContentView(R.layout.p_setting);
		if (handle == null) {
			// Bound to the main looper so these view updates run on the UI thread whichever thread
			// sends the message.
			handle = new Handler(SettingActivity.this.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:// Be Uploading
						if (rImageView != null) {
							if (path != null) {
								Drawable d = Drawable
										.createFromPath(path);
								if (d != null) {
									// Integer math gives 1 * 255 / 10 = 25, a dimmed preview that
									// stays until message 2 restores it.
									d.setAlpha(1 * 255 / 10);
									rImageView.setImageDrawable(d);
								}
							}
							// pb is assigned in createView, which runs before any upload can
							// start.
							pb.setVisibility(View.VISIBLE);
						}

						break;

					case 1:// Upload progress
						if (pb != null
								&& pb.getVisibility() != View.VISIBLE)
							pb.setVisibility(View.VISIBLE);
						// msg.obj is the boxed Double sent by progress, e.g. 0.42 becomes 42 on
						// the bar.
						pb.setProgress((int) ((Double) msg.obj * 100));
						break;

					case 2:// Upload Success
						Tip(R.string.tip_avatar_upload_success);
						pb.setVisibility(View.GONE);
						// Restores full opacity on the preview dimmed in message 0.
						rImageView.getDrawable().setAlpha(255);
						break;

					case 3:// Upload fail
						pb.setVisibility(View.GONE);
						((MyApp) getApplicationContext())
								.Tip(R.string.tip_avatar_upload_fail);
						break;
					}

					super.handleMessage(msg);
				}
			};
		}
		createView();
	}

	public void createView() {
		View my_head = LayoutInflater.from(this).inflate(
				R.layout.head_setting, null);

		final MyApp myApp = (MyApp) this.getApplicationContext();

		rImageView = (RoundLoadingImageView) my_head
				.findViewById(R.id.img_avatar);
		rImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rImageView.setOval(true);
		rImageView.setBorderWidth(2);
		rImageView.setBorderColor(android.graphics.Color.DKGRAY);
		String tmp = myApp.getAvatar("256");
		rImageView.setUrl(tmp);

		mListView = (ListView) this.findViewById(R.id.oplist);
		// Header and footer go in before setAdapter; the header shifts every row position by one,
		// which onItemClick undoes.
		mListView.addHeaderView(my_head);
		mListView.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.exitbtn, null));
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(this);

		mAdapter = new SettingAdapter(this);
		mListView.setAdapter(mAdapter);

		pb = (ProgressBar) my_head.findViewById(R.id.progressbar);
	}

	/**
	 * Announces the upload on the main thread first with message 0, then posts on a new thread;
	 * the result comes back through progress and onComplete.
	 */
	private void uploadImages() {
		final MyApp myApp = (MyApp) this.getApplicationContext();
		final Map<String, File> files = new HashMap<String, File>();
		// path must already hold the picker's result, set by the callback in onItemClick.
		files.put("image", new File(path));

		Message msg = new Message();
		msg.what = 0;
		myApp.Tip(R.string.tip_avatar_uploading);
		handle.sendMessage(msg);

		new Thread(new Runnable() {

			@Override
			public void run() {
				Util.postImg(
						"avatar",
						myApp.getStr(R.string.key_api_tag) + "img/upload",
						myApp.getStr(R.string.key_user_token), files,
						SettingActivity.this);
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Maps the ListView position to an adapter row: the header gives -1 and the rows give 0
		// upward.
		int tmpPos = position - mListView.getHeaderViewsCount();
		// A header tap opens the image picker; only a non-null result path starts the upload.
		if (tmpPos == -1) {
			if (imgPicker == null)
				imgPicker = new ImagePicker();
			imgPicker.showDialog(SettingActivity.this,
					true,
					640,
					Environment.getExternalStorageDirectory() + "/",
					"avatar.jpg",
					new ImagePicker.SendResultImage() {
						@Override
						public void onComplete(Bitmap resultBitmap,
								String path) {
							if (path != null) {
								SettingActivity.this.path = path;
								uploadImages();
							}
						}
					});
		} else if (tmpPos == NICK || tmpPos == MOBILE || tmpPos == PASS
				|| tmpPos == SEX) {
			// The request code is the row index, so onActivityResult gets 1 to 4 back and redraws
			// the rows on RESULT_OK.
			Intent it = new Intent(this, ModifyActivity.class);
			it.putExtra("type", tmpPos);
			it.putExtra("sbhide", false);
			startActivityForResult(it, tmpPos);
		} else if (tmpPos == TUTORIAL) {
			String url = "http://viewer.maka.im/k/N58JBXTV";
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(in);
		} else if (tmpPos == UPDATE) {
			MyApp myApp = (MyApp) getApplicationContext();
			int tmp = myApp.getInt(R.string.key_ver);
			if (Util.getVersion(this) < tmp) {
				HomeActivity.getNewVerInfo(this);
			} else {
				myApp.Tip(R.string.tip_no_newver);
			}
		} else if (tmpPos == NOTIFICATION) {
			String uid = ((MyApp) this.getApplicationContext())
					.getStr(R.string.key_user_uid);
			SharedPreferences sp = this.getSharedPreferences(uid,
					Context.MODE_PRIVATE);
			int method = sp.getInt("notifi_mothod", 1);
			// Cycles the stored mode 0 to 1 to 2 to 3 and back to 0, e.g. the default 1 becomes 2;
			// a value outside 0 to 3 is written back unchanged.
			if (method == 0) method = 1;
			else if (method == 1) method = 2;
			else if (method == 2) method = 3;
			else if (method == 3) method = 0;
			
			// Written before notifyDataSetChanged so the adapter reads the new mode on redraw.
			sp.edit().putInt("notifi_mothod", method).commit();
			
			mAdapter.notifyDataSetChanged();
		} else if (tmpPos == 10000) {
			startActivity(new Intent(this, ProtolActivity.class));
		} else if (tmpPos == URL) {
			MyApp app = (MyApp) this.getApplicationContext();
			// Each toggle flips the stored flag and redraws, so the adapter shows the label for
			// the new state.
			app.setBool(R.string.key_close_url_clipboard_listener,
					!app.getBool(R.string.key_close_url_clipboard_listener));
			mAdapter.notifyDataSetChanged();
		} else if (tmpPos == TEXT) {
			MyApp app = (MyApp) this.getApplicationContext();
			app.setBool(R.string.key_close_text_clipboard_listener,
					!app.getBool(R.string.key_close_text_clipboard_listener));
			mAdapter.notifyDataSetChanged();
		} else if (tmpPos == BROARDCAST) {
			MyApp app = (MyApp) this.getApplicationContext();
			app.setBool(R.string.key_push, !app.getBool(R.string.key_push));
			mAdapter.notifyDataSetChanged();
		} else if (tmpPos == QUIT) {
			// Confirming clears auto-login and the stored token, then finishes with RESULT_OK;
			// cancelling only sets RESULT_CANCELED and keeps the screen open.
			AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle(R.string.btn_exit).setMessage("您确认退出？")
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyApp myApp = (MyApp) getApplicationContext();
							myApp.setBool(R.string.key_autologin, false);
							myApp.setStr(R.string.key_user_token, null);
							setResult(RESULT_OK);
							SettingActivity.this.finish();
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
						}
					}).create();
			ad.show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Codes 2001, 2002, 2004 and 2005 belong to the image picker and are forwarded to it;
			// any other OK result comes from an edit screen and only redraws the rows.
			if (requestCode == 2001 || requestCode == 2002
					|| requestCode == 2004 || requestCode == 2005)
				imgPicker.sendResultToLibrary(requestCode, resultCode, data);
			else {
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void progress(double percentage) {
		// Only values strictly between 0.1 and 1.0 reach the bar; the end of the upload is
		// reported through onComplete instead.
		if (percentage > 0.1 && percentage < 1.0) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = percentage;
			handle.sendMessage(msg);
		}

	}

	@Override
	public void onComplete(boolean success, String result, String url) {
		MyApp app = (MyApp) this.getApplicationContext();
		// Every path ends in message 2 or 3; on success the body is parsed as JSON and the avatar
		// address under "img" is stored before message 2 is sent.
		if (success) {
			JSONObject json = null;
			try {
				json = new JSONObject(result);
				// A success response without "img" is told as a failure.
				if (json.has("img")) {
					app.setStr(R.string.key_user_avatar,
							json.getString("img"));

					Message msg = new Message();
					msg.what = 2;
					handle.sendMessage(msg);
				} else {
					handle.sendEmptyMessage(3);
				}
			} catch (JSONException e) {
				// An unparsable body is reported to the user as an upload failure.
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				handle.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = 3;
			handle.sendMessage(msg);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_feedback:
			// Opens a message screen with a fixed recipient id and display name passed in the
			// extras.
			Intent it = new Intent();
			it.setClass(this, PrtMsgActivity.class);
			Bundle b = new Bundle();
			b.putString("quid", "4e77251e4e27e1308a000000");
			b.putString("nn", "Taguage小秘书");
			it.putExtras(b);
			it.putExtra("sbhide", false);
			startActivity(it);
			break;
		default:
		}
		// The base class still gets every item, including the one handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setting, menu);
		menu.findItem(R.id.action_feedback);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so each visible stretch of this screen is timed once.
		MobclickAgent.onPageStart("SettingFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingFragment");
	}

}
