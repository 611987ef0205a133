/*
 * Login screen with three startup paths. With no network and the intro already seen, it jumps to
 * the offline tag list. With no stored token (and not opened for a result), it shows a banner and
 * after 1.5 s moves to Home or Intro as a guest. With a stored token and auto-login on, it calls
 * refreshtoken; otherwise it shows the account and password form. postLogin and refreshtoken share
 * one pattern: hide the form and show the banner, post to the server, then on success store user
 * data and either start Home/Intro or return RESULT_OK to the caller. On error they restore the
 * form.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelredor.neo.adapter.LoginUserListAdapter;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.utils.BgGradientDrawable;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelredor.neo.activity.RegisterActivity;

/**
 * 登录界面。已保存token且开启自动登录时，自动刷新令牌后进入主页；
 * 若由其他页面以needresult方式打开，登录成功后返回结果给上一层页面。
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener
{
	private static final String			TAG			= "Login";
	public static final String			API			= "http://api.sample-host.example/account/login";
	public static final String TOKENURL = "http://api.sample-host.example/account/refreshtoken";
	/**
	 * Intent extra key: when true, the screen was opened by another page and must return a result
	 * instead of navigating onward.
	 */
	public static final String NEEDRESULT = "needresult";
	/**
	 * Source code sent as "fr" with the login request; refreshtoken is called with the same value
	 * "2".
	 */
	public static final String FR = "2";
	private EditText					et_acc, et_pwd;
	private Button						btn_login;
	private ArrayList<String> userArr;
	private HorizontalListView			userlist;
	/**
	 * Guards the login button against a second submit while a postLogin request is in flight.
	 */
	private boolean isLogining = false;
	private View banner;
	/**
	 * Copy of the NEEDRESULT extra; it suppresses the guest and auto-login paths and switches a
	 * successful login to setResult.
	 */
	private boolean frother;
	/**
	 * Name of the page that opened this screen; dispatchKeyEvent compares it with "HomeActivity".
	 */
	private String fromPage;

	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate (Bundle savedInstanceState)
	{
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		super.onCreate(savedInstanceState);
		this.frother = getIntent().getBooleanExtra(NEEDRESULT, false);
		fromPage = getIntent().getStringExtra("page");
		setContentView(R.layout.p_login);
		final MyApp myApp = (MyApp) getApplicationContext();
		DBManager.getInstance( myApp );
		RelativeLayout svgcont = (RelativeLayout) findViewById(R.id.logosvg);
		ImageView iv = new ImageView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The logo takes two-thirds of the screen width and keeps a 456:172 aspect. On a
		// 1080-pixel screen, width = (int)720.36 = 720 and height = 720*172/456 = 271 after
		// integer division.
		params.width = (int) ( Util.getScreenSize(this)[0] * 0.667f );
		params.height = params.width * 172 / 456;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		iv.setLayoutParams(params);
		Util.parseSvg(R.raw.preface_center, iv, this);
		svgcont.addView(iv);
		// Offline with the intro already seen: the screen hands off to the offline list and
		// finishes, so none of the form set-up below runs.
		if (myApp.haveNetWork() == MyApp.NET_NO_NETWORK && myApp.getBool(R.string.key_init_intro))
		{
			startActivity( new Intent( this, OfflineTagListActivity.class ) );
			Toast.makeText( this, R.string.tip_no_network, Toast.LENGTH_SHORT ).show();
			finish();
		}
		else
		{
			TextView loading = (TextView) findViewById( R.id.loading );
			Animation an = AnimationUtils.loadAnimation( this, R.anim.rotate );
			loading.setAnimation( an );
			loading.setTypeface( myApp.getTypeface() );
			// The rotating loading text is only meaningful when a token exists and an automatic
			// refresh may follow.
			if (TextUtils.isEmpty( myApp.getStr( R.string.key_user_token ) ))
			{
				loading.setVisibility( View.GONE );
			}
			RelativeLayout keyLayout = (RelativeLayout) findViewById( R.id.keylayout );
			// Below API 14 the gradient goes on the key layout; from API 14 on it becomes the
			// window background.
			if (Build.VERSION.SDK_INT < 14)
			{
				keyLayout.setBackgroundDrawable(new BgGradientDrawable());
			}
			else
			{
				getWindow().setBackgroundDrawable(new BgGradientDrawable());
			}
			btn_login = (Button) findViewById(R.id.btn_login);
			btn_login.setOnClickListener(this);
			findViewById( R.id.btn_forget_pw ).setOnClickListener(this);
			findViewById( R.id.btn_register ).setOnClickListener(this);
			findViewById( R.id.btn_offline ).setOnClickListener(this);
			TextView other = (TextView) findViewById(R.id.other);
			TextView logo = (TextView) findViewById( R.id.logo );
			logo.setTypeface( myApp.getTypeface() );
			other.setTypeface( myApp.getTypeface() );
			other.setOnClickListener(this);
			
			et_acc = (EditText) findViewById(R.id.acc);
			et_pwd = (EditText) findViewById(R.id.pwd);
			
			String acc = myApp.getStr( R.string.key_user_email );
			this.banner = findViewById( R.id.banner );
			String token = myApp.getStr(R.string.key_user_token);
			et_acc.setText( acc );
			// No token and not opened for a result means guest entry. The form stays hidden, and
			// the delayed message picks Home if the intro flag is set, otherwise Intro.
			if ((token == null || token.equals( "" )) && !frother)
			{
				findViewById( R.id.body ).setVisibility( View.INVISIBLE );
				et_acc.setVisibility( View.GONE );
				et_pwd.setVisibility( View.GONE );
				banner.setVisibility( View.VISIBLE );
				Handler h = new Handler(){
					@Override
					public void handleMessage(Message msg)
					{
						super.handleMessage(msg);
						Intent in = new Intent();
						in.setClass(LoginActivity.this, myApp.getBool(R.string.key_init_intro) ? HomeActivity.class : IntroActivity.class);
						in.putExtra("islogin", false);//是否登录入口
						LoginActivity.this.startActivity( in );
						LoginActivity.this.finish();
					}
				};
				// Keeps the banner on screen for 1500 ms before the handler starts the next
				// activity and finishes this one.
				h.sendEmptyMessageDelayed(0, 1500);
			}
			else
			{
				// Auto-login needs the stored flag, a non-empty token and a normal (not
				// for-result) launch; failing any of these leaves the form for manual entry.
				if (myApp.getBool( R.string.key_autologin ) && token != null && !token.equalsIgnoreCase( "" ) && !frother)
				{
					refreshtoken( token, "2" );
				}
				else
				{
					et_pwd.setFocusable( true );
					et_pwd.setFocusableInTouchMode( true );
					et_pwd.requestFocus();
				}
			}
			// Previously used accounts feed the horizontal picker; a missing list becomes empty so
			// the adapter never gets null.
			userArr = myApp.getStrArr( R.string.key_user_array );
			if (userArr == null)
			{
				userArr = new ArrayList<String>();
			}
			userlist = (HorizontalListView) findViewById( R.id.userlist );
			LoginUserListAdapter mAdapter = new LoginUserListAdapter( this, userArr );
			userlist.setAdapter( mAdapter );
			userlist.setOnItemClickListener( this );
			// With fewer than two saved accounts there is nothing to switch to, so the toggle that
			// shows the picker is hidden.
			if ( userArr.size() < 2 )
			{
				findViewById( R.id.other ).setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * Expects pwd to be the MD5 digest already computed in onClick, not the raw password.
	 */
	private void postLogin(String acc, String pwd)
	{
		findViewById( R.id.body ).setVisibility( View.INVISIBLE );
		this.isLogining = true;
		et_acc.setVisibility( View.GONE );
		et_pwd.setVisibility( View.GONE );
		banner.setVisibility( View.VISIBLE );
		btn_login.setText(R.string.btn_logining);
		final MyApp myApp = (MyApp) getApplicationContext();
		HashMap<String, String> params = new HashMap<String, String>();
		// The account text is sent under "email" when it looks like an address, otherwise under
		// "account", trimmed in both cases.
		if ( Util.isEmail(acc ))
		{
			params.put("email", acc.trim());
		}
		else
		{
			params.put("account", acc.trim());
		}
		params.put("pswd", pwd);
		params.put("ver", "" + Util.getVersion(this));
		params.put("fr", FR);
		params.put("uuid", Util.getUUID(this));
		myApp.postData(API, params, new MyApp.ReqListenner(){

			@Override
			public void finish (JSONObject response)
			{
				Intent it = new Intent();
				try
				{
					int ver = response.getInt("ver");
					int appver = Util.getVersion(LoginActivity.this);
					// A server version above the installed version code sets "hasnew" on the next
					// intent. If "ver" is missing, the JSONException skips both this check and the
					// pause.
					if (ver > appver)
					{
						it.putExtra("hasnew", true);
					}
					Thread.sleep(1200);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// User info is stored and auto-login is enabled even when reading "ver" failed
				// above.
				myApp.setUserInfo(response);
				myApp.setBool(R.string.key_autologin, true);
				// For-result callers get RESULT_OK and this screen closes without starting
				// anything; otherwise it opens Home or Intro depending on the intro flag.
				if (LoginActivity.this.frother)
				{
					setResult( Activity.RESULT_OK );
				}
				else
				{
					it.setClass( LoginActivity.this, myApp.getBool( R.string.key_init_intro ) ? HomeActivity.class : IntroActivity.class );
					LoginActivity.this.startActivity( it );
				}
				LoginActivity.this.finish();
			}

			@Override
			public void error ()
			{
				// Restores the visible form, the button label and the submit guard so the user can
				// try again.
				LoginActivity.this.isLogining = false;
				btn_login.setText( R.string.btn_login );
				et_acc.setVisibility( View.VISIBLE );
				et_pwd.setVisibility( View.VISIBLE );
				findViewById( R.id.body ).setVisibility( View.VISIBLE );
				banner.setVisibility( View.INVISIBLE );
				et_pwd.requestFocus();
			}});
	}
	
	/**
	 * Swaps a stored token for a fresh one. Unlike postLogin, success always goes to HomeActivity
	 * and never returns a result.
	 */
	private void refreshtoken(String token, String fr)
	{
		findViewById( R.id.body ).setVisibility( View.INVISIBLE );
		et_acc.setVisibility( View.GONE );
		et_pwd.setVisibility( View.GONE );
		banner.setVisibility( View.VISIBLE );
		btn_login.setText(R.string.btn_logining);
		final MyApp myApp = (MyApp) getApplicationContext();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("fr", fr);
		params.put("uuid", Util.getUUID(this));
		MLog.e("", "fr="+fr+" uuid=" + Util.getUUID(this));
		myApp.postData( TOKENURL, params, new MyApp.ReqListenner(){

			@Override
			public void finish (JSONObject response)
			{
				Intent it = new Intent();
				try
				{
					int ver = response.getInt("ver");
					int appver = Util.getVersion(LoginActivity.this);
					if (ver > appver)
					{
						it.putExtra("hasnew", true);
					}
					// Token, uid and expire are saved in order. A missing key throws and skips the
					// ones after it, yet the code below still enables auto-login and opens Home.
					myApp.setStr(R.string.key_user_token, response.getString("tokenid"));
					myApp.setStr(R.string.key_user_uid, response.getString("uid"));
					myApp.setLong( R.string.key_user_expire, response.getLong("expire"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				myApp.setBool(R.string.key_autologin, true);
				it.setClass( LoginActivity.this, HomeActivity.class );
				LoginActivity.this.startActivity( it );
				LoginActivity.this.finish();
			}

			@Override
			public void error ()
			{
				LoginActivity.this.isLogining = false;
				btn_login.setText( R.string.btn_login );
				et_acc.setVisibility( View.VISIBLE );
				et_pwd.setVisibility( View.VISIBLE );
				findViewById( R.id.body ).setVisibility( View.VISIBLE );
				banner.setVisibility( View.INVISIBLE );
				et_pwd.requestFocus();
			}});
	}
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Back is consumed only when the screen was opened for a result from a page other than
		// HomeActivity. A null fromPage falls through to normal handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& fromPage != null
				&& frother
				&& !fromPage.equals("HomeActivity"))
		{
			return true;
		}
		return super.dispatchKeyEvent( event );
	}
	
	@Override
	public void onClick (View v)
	{
		switch (v.getId())
		{
		case R.id.btn_forget_pw:
		{
			Intent it = new Intent( this, ActivityForgetPassEmailStepOne.class );
			it.putExtra("sbhide", false);
			startActivity( it );
			break;
		}
		case R.id.btn_offline:
		{
			startActivity( new Intent( this, OfflineTagListActivity.class ) );
			finish();
			break;
		}
		case R.id.btn_register:
		{
			// This screen finishes before RegisterActivity starts, so Back from registration does
			// not return here.
			finish();
			startActivity( new Intent( this, RegisterActivity.class ) );
			break;
		}
		case R.id.other:
		{
			userlist.setVisibility( userlist.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			break;
		}
		case R.id.btn_login:
		{
			// While a login is in flight, further presses fall through to break and do nothing.
			if (!this.isLogining)
			{
				final MyApp myApp = (MyApp) getApplicationContext();
				String acc = et_acc.getText().toString();
				String pwd = et_pwd.getText().toString();
				boolean valid = true;
				// Empty account or password shows a single err_empty tip and stops;
				// whitespace-only text passes this check.
				if (acc.equalsIgnoreCase(""))
				{
					valid = false;
				}
				if (pwd.equalsIgnoreCase(""))
				{
					valid = false;
				}
				if (!valid)
				{
					myApp.Tip(R.string.err_empty);
					break;
				}
				// Only the digest is sent; a null digest aborts with err_md5 and nothing is
				// posted.
				pwd = Util.MD5(pwd);
				if (pwd == null)
				{
					myApp.Tip(R.string.err_md5);
					break;
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            // Hides the soft keyboard only when the input method is active and some view holds
	            // focus, since the window token comes from that view.
	            if (imm.isActive() && getCurrentFocus() != null) {
	                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	            }
				postLogin(acc, pwd);
			}
			break;
		}
		}
	}

	@Override
	public void onItemClick (AdapterView<?> ap, View v, int p, long id)
	{
		// Picking a saved account closes the picker and fills the account field; the password
		// field is left as it is.
		userlist.setVisibility( View.GONE );
		et_acc.setText( (String)userlist.getAdapter().getItem(p) );
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		MobclickAgent.onPageStart("LoginviewActivity"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		MobclickAgent.onPageEnd("LoginviewActivity");
		MobclickAgent.onPause(this);
	}
}
