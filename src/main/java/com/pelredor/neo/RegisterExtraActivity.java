/*
 * Collects optional profile details after registration (sex, mobile number and an avatar) and
 * sends them to the server before opening the home or intro screen. Picking an avatar starts an
 * upload on a background thread. Upload callbacks post numbered messages to a static handler,
 * which updates the button, progress text and avatar view. The shared isLoading flag blocks a new
 * pick or submission while a request is in flight. A successful upload stores the returned image
 * in MyApp and sets hasAvatar. postData reads hasAvatar to decide whether to clear the stored
 * avatar.
 */
package com.pelredor.neo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelredor.neo.interfaces.PostImageListener;
import com.pelredor.neo.utils.BgGradientDrawable;
import com.pelredor.neo.utils.ImagePicker;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.RoundLoadingImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener, MyApp request callback (finish/error) and image upload callback
 * (progress/onComplete).
 */
public class RegisterExtraActivity extends Activity implements View.OnClickListener, MyApp.ReqListenner, PostImageListener {

	private RoundLoadingImageView rImageView;
	private Button enter;
	private TextView loading;
	private RadioButton male;
	private RadioButton female;
	private RadioButton unknow;
	private EditText phone;
	private ImagePicker imgPicker;
	/**
	 * Starts as a temp file location and is replaced by the picker's result path. Handler case 0
	 * loads it as a drawable and case 2 deletes it.
	 */
	private String path;
	private static Handler handle;
	/**
	 * True while an avatar upload or the form post runs. It is cleared by onComplete,
	 * finish(JSONObject) or error().
	 */
	private boolean isLoading;
	/**
	 * Set only after an upload returns an image. While false, postData clears the stored avatar
	 * key.
	 */
	private boolean hasAvatar;
	private TextView progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitle(R.string.nav_extra);
		setContentView(R.layout.p_regextra);
		
		progress = (TextView) findViewById(R.id.progress);
		rImageView = (RoundLoadingImageView) findViewById(R.id.avatar);
		rImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rImageView.setOval(true);
		rImageView.setBorderWidth(2);
		rImageView.setImageResource(R.drawable.avatar_default);
		rImageView.setBorderColor(Color.DKGRAY);
		phone = (EditText) findViewById(R.id.phone);
		
		View v = findViewById(R.id.root_layout);
		v.setOnClickListener(this);
		// Before Ice Cream Sandwich the gradient goes on the root view; from then on it goes on
		// the window.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			v.setBackgroundDrawable(new BgGradientDrawable());
		} else {
			getWindow().setBackgroundDrawable(new BgGradientDrawable());
		}
		
		enter = (Button) findViewById(R.id.btn_enter);
		enter.setOnClickListener(this);
		rImageView.setOnClickListener(this);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		unknow = (RadioButton) findViewById(R.id.unknow);
		
		path = Environment.getExternalStorageDirectory() + "/temp.jpg";
		
		final MyApp app = (MyApp) getApplication();
		loading = (TextView) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		loading.setTypeface(app.getTypeface());
		
		// The handler is kept in a static field and recreated by each instance, so it always
		// updates the current screen.
		{
			handle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Message codes: 0 upload started, 1 progress text in obj, 2 upload succeeded,
					// 3 upload failed.
					switch(msg.what) {
						// uploading
						case 0: {
							if (rImageView != null) {
								// Shows the picked image at once, before the upload finishes.
								Drawable d = Drawable.createFromPath(path);
								rImageView.setImageDrawable(d);
							}
							enter.setText(R.string.tip_avatar_uploading);
							enter.setEnabled(false);
							break;
						}
						case 1: {
							progress.setText((String) msg.obj);
							enter.setText((String) msg.obj);
							break;
						}
						// upload success
						case 2: {
							app.Tip(R.string.tip_avatar_upload_success);
							enter.setText(R.string.btn_enter);
							enter.setEnabled(true);
							
							File f = new File(path);
							// The picked file is deleted only on success; the view keeps the
							// drawable already loaded from it.
							f.delete();
							
							progress.setText((String) msg.obj);
							rImageView.setEnabled(true);
							rImageView.getDrawable().setAlpha(255);
							break;
						} 
						// upload fail
						case 3: {
							app.Tip(R.string.tip_avatar_upload_fail);
							enter.setText(R.string.btn_enter);
							enter.setEnabled(true);
							// On failure the picked image stays shown and its file is not deleted;
							// the avatar becomes clickable again for another try.
							rImageView.setEnabled(true);
							break;
						}
					}
					super.handleMessage(msg);
				}
			};
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.avatar: {
				if (!isLoading) {
					if (imgPicker == null) {
						imgPicker = new ImagePicker();
					} 
					// The picked image arrives in onComplete. A null path means nothing was
					// chosen, so no upload starts.
					imgPicker.showDialog(this, true, 640, Environment.getExternalStorageDirectory() + "/", "avatar.jpg", new ImagePicker.SendResultImage() {
						@Override
						public void onComplete(Bitmap bm, String path) {
							if (path != null) {
								RegisterExtraActivity.this.path = path;
								uploadImages();
							
								// The avatar stays disabled until handler case 2 or 3 re-enables
								// it.
								rImageView.setEnabled(false);
							}
						}
					});
				}
				break;
			}
			case R.id.root_layout: {
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Both checks are needed because the window token comes from the focused view,
				// which may be absent.
				if (imm.isActive() && getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				break;
			}
			case R.id.btn_enter: {
				postData();
				break;
			}
		}
	}

	private void postData() {
		// stop double-click
		if (!isLoading) {
			
			MyApp myApp = (MyApp) getApplication();
			String mobile = phone.getText().toString();
			
			// Unknown sex with no mobile skips the request entirely and goes straight to the next
			// screen.
			if (unknow.isChecked() && mobile.equalsIgnoreCase("")) {
				
				finish();
				
				Intent it = new Intent(this, HomeActivity.class);
				// setClass overrides the constructor's target: HomeActivity if key_init_intro is
				// true, otherwise IntroActivity.
				it.setClass(this, myApp.getBool(R.string.key_init_intro) 
						? HomeActivity.class : IntroActivity.class);
				startActivity(it);
				
			} else if (!mobile.equalsIgnoreCase("") && !Util.isMobile(mobile)) {
				
				myApp.Tip(R.string.tip_mobile_anti);
				
			} else {
				isLoading = true;
				loading.setVisibility(View.VISIBLE);
				enter.setVisibility(View.GONE);
				loading.setAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
				HashMap<String, String> param = new HashMap<String, String>();
				// Sex is encoded as 1 male, 0 female and -1 for anything else, including the
				// unknown option.
				int sex = -1;
				if (male.isChecked()) {
					sex = 1;
				} else if (female.isChecked()) {
					sex = 0;
				}
				
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Criteria crt = new Criteria();
				crt.setAccuracy(Criteria.ACCURACY_FINE);
				crt.setPowerRequirement(Criteria.POWER_LOW);
				crt.setAltitudeRequired(false);
				crt.setCostAllowed(false);
				// Only enabled providers are considered, so this can be null. latlng is sent only
				// when a last known fix exists, e.g. 31.2 and 121.5 give "31.2,121.5".
				String provider = lm.getBestProvider(crt, true);
				if (provider != null) {
					Location location = lm.getLastKnownLocation(provider);
					if (location != null) {
						double lat = location.getLatitude();
						double lng = location.getLongitude();
						myApp.setDouble(R.string.key_user_lat, lat);
						myApp.setDouble(R.string.key_user_lng, lng);
						param.put("latlng", lat + "," + lng);
					}
				}
				
				if (!hasAvatar) {
					myApp.setStr(R.string.key_user_avatar, null);
				}

				myApp.setStr(R.string.key_user_sex, sex + "");
				if (!mobile.equalsIgnoreCase("")) {
					myApp.setStr(R.string.key_user_phone, mobile);
				}
				param.put("sex", sex + "");
				param.put("mobile", mobile);
				// Brand and model are joined with an underscore.
				param.put("device", Build.BRAND + "_" + Build.MODEL);
				// The server reply arrives in finish(JSONObject) on success or error() on failure.
				myApp.postData(myApp.getStr(R.string.key_api_tag) + "register/extra", param, this);
				
			}
		}
	}
	
	@Override
	public void finish(JSONObject response) {
		isLoading = false;
		loading.clearAnimation();
		MyApp myApp = (MyApp) getApplication();
		finish();
		Intent it = new Intent(this, HomeActivity.class);
		it.setClass(this, myApp.getBool(R.string.key_init_intro) 
				? HomeActivity.class : IntroActivity.class);
		startActivity(it);
	}

	@Override
	public void error() {
		isLoading = false;
		loading.setVisibility(View.GONE);
		loading.clearAnimation();
		enter.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns a file URI for path, creating an empty file if none exists. Returns null if creation
	 * throws.
	 */
	private Uri getTempUri() {
		Uri uri = null;
		File f = new File(path);
		
		if (f.exists()) {
			uri = Uri.fromFile(f);
		} else {
			try {
				f.createNewFile();
				uri = Uri.fromFile(f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uri;
	}
	
    private void uploadImages() {
    	// Also makes postData ignore enter clicks until onComplete clears the flag.
    	isLoading = true;
    	final MyApp myApp = (MyApp) getApplicationContext();
		final Map<String, File> files = new HashMap<String, File>();
		files.put("image", new File(path));
		Message msg = new Message();
		msg.what = 0;
		// Message 0 is queued for the handler, while the progress text is set directly here.
		handle.sendMessage(msg);
		progress.setText(R.string.tip_avatar_uploading);
		new Thread(new Runnable() {
            @Override
            public void run() {
            	// The upload runs off the main thread. Util.postImg reports back through this
            	// activity's progress and onComplete.
            	Util.postImg("avatar", myApp.getStr(R.string.key_api_tag) + "img/upload", 
            			myApp.getStr(R.string.key_user_token), files, RegisterExtraActivity.this);
            }
        }).start();
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    // imgPicker is created on the first avatar click, so results are forwarded only after
	    // that.
	    if (imgPicker != null) {
	    	imgPicker.sendResultToLibrary(requestCode, resultCode, data);
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void progress(double d) {
		// Only fractions in (0, 1] are shown. For 0.427, 100 * d is 42.7, which truncates to 42
		// and shows as "42%".
		if (d > 0 && d <=1) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = (int)(100 * d) + "%";
			handle.sendMessage(msg);
		}
	}

	@Override
	public void onComplete(boolean success, String result, String filename) {
		isLoading = false;
		if (success) {
			try {
				JSONObject json = new JSONObject(result);
				// Success needs an "img" key, whose value becomes the stored avatar. A missing key
				// or a parse error both send code 3.
				if (json.has("img")) {
					MyApp app = (MyApp) getApplicationContext();
					app.setStr(R.string.key_user_avatar, json.getString("img"));
					Message msg = new Message();
					msg.what = 2;
			    	msg.obj = getString(R.string.tip_avatar_upload_success);
			    	handle.sendMessage(msg);
			    	hasAvatar = true;
				} else {
					handle.sendEmptyMessage(3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handle.sendEmptyMessage(3);
			}
			
		} else {
			Message msg = new Message();
			msg.what = 3;
	    	msg.obj = getString(R.string.tip_avatar_upload_fail);
	    	handle.sendMessage(msg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is started here and ended in onPause so each visit is timed.
		MobclickAgent.onPageStart("RegisterExtraActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterExtraActivity");
		MobclickAgent.onPause(this);
	}
}
