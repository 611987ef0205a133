/*
 * Start screen that either signs a stored account back in or offers login, registration and an
 * intro menu. onCreate saves a client string, resets the unread flags and wires the buttons. On
 * the first resume with a network, it calls autologin directly, or first shows a local password
 * dialog whose EditDialog reports back through handler. autologin opens TagsActivity on success or
 * LoginActivity on failure. With no stored account, on the first launch ever it reveals the help
 * area and opens the sliding menu a second later with an OPEN_SIDE message.
 */
package com.pelredor.neo.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dialog.EditDialog;
import com.pelredor.neo.utils.AutoUpdate;
import com.pelredor.neo.utils.Geo;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.SlidingLayout;

import org.json.JSONObject;

/**
 * 启动页
 */
public class StartActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "StartActivity";
	public static final int OK = 1001;
	/**
	 * DIALOG_PW is both the dialog id and the message code the EditDialog posts to handler, and
	 * handler expects msg.obj to be the dialog's EditText.
	 */
	private static final int DIALOG_PW = 1001;
	/**
	 * Message code for opening the sliding menu; its value keeps it apart from DIALOG_PW in
	 * handler.
	 */
	private static final int OPEN_SIDE   = 1024 * 20;
	/**
	 * Starts true and is cleared once autologin runs, from onResume or after the local password
	 * matches, so a wrong local password keeps re-showing the dialog on each resume.
	 */
	boolean isFirst = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_start);
		setAgentInfo();
		initVar();
		setView();
	}

	private void setAgentInfo() {
		// Stored as the web client string, e.g. " Pelredor/Android <release> <version>
		// (mobile_<brand>_<model>)".
		String versionName = " Pelredor/Android " + Build.VERSION.RELEASE + " "
				+ AutoUpdate.getVersionName() + " ";
		String mobileInfo = "mobile_" + Build.BRAND + "_" + Build.MODEL;
		app.setSpString(R.string.key_web_client, versionName + " (" + mobileInfo + ")");
	}

	/**
	 * Created in a field initializer, so it binds to the UI thread's looper and may touch views
	 * directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case DIALOG_PW:
					checkLocalPw(msg);
					break;
				case OPEN_SIDE:
					SlidingLayout sl = (SlidingLayout) findViewById(R.id.root_layout);
					sl.switchMenu();
					break;
			}
		}
	};

	/**
	 * On a match, removeDialog discards the dialog so a later showDialog builds a fresh one, then
	 * autologin runs once. On a mismatch, only a toast is shown and isFirst stays true.
	 */
	private void checkLocalPw(Message msg) {
		EditText et = (EditText) msg.obj;
		String newPw = et.getText().toString();
		if (newPw.equals(app.getSpString(R.string.key_user_local_pass))) {
			removeDialog(DIALOG_PW);
			autologin();
			isFirst = false;
		} else {
			Utils.getInstance().makeToast(R.string.feedback_fail_fillin_local_pass);
		}
	}

	// 创建对话框
	@Override
	@SuppressLint("HandlerLeak")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PW:
				dialog = new EditDialog(this, R.string.hint_fill_in_local_pass_pls,
						InputType.TYPE_CLASS_TEXT, handler, DIALOG_PW, true);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// 自动登录
	private void autologin() {
		if (!app.getSpString(R.string.key_current_ac).equals("")) {
			// Id 0 falls through to super.onCreateDialog, and both callbacks remove it before
			// navigating.
			showDialog(0);
			Utils.getInstance().autoLogin(new Utils.AfterLogin() {

				@Override
				public void loginFailCallBack() {
					// StartActivity is not finished here, so back returns to it, and isFirst is
					// already false, so autologin is not retried.
					removeDialog(0);
					Intent i = new Intent(StartActivity.this, LoginActivity.class);
					startActivity(i);
				}

				@Override
				public void loginCallBack(JSONObject json) {
					// On success the activity finishes before the location lookup, whose callback
					// writes the latLng string into preferences.
					removeDialog(0);
					Intent i = new Intent(StartActivity.this, TagsActivity.class);
					startActivity(i);
					finish();

					Geo geo = Geo.getInstance();
					geo.update(new Geo.CallBack() {
						@Override
						public void setData(String latLng) {
							app.setSpString(R.string.key_user_latlng, latLng);
						}
					});
				}

			});
		} else {
			// The flag is set before the help is shown, so this reveal happens only on the first
			// launch without an account.
			if (!app.getSpBoolean(R.string.key_read_help_start_page)) {
				app.setSpBoolean(R.string.key_read_help_start_page, true);
				findViewById(R.id.downPart).setVisibility(View.VISIBLE);
				Message msg = handler.obtainMessage();
				msg.what = OPEN_SIDE;
				// One second later handler toggles the same SlidingLayout menu that iv_enter does.
				handler.sendMessageDelayed(msg, 1000);
			}
		}
	}

	private void setView() {
		// 添加监听
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.iv_enter).setOnClickListener(this);

		// 设置样式
		TextView tv_intro0 = (TextView) findViewById(R.id.tv_intro0);
		TextView tv_intro1 = (TextView) findViewById(R.id.tv_intro1);
		TextView tv_intro2 = (TextView) findViewById(R.id.tv_intro2);
		TextView tv_intro4 = (TextView) findViewById(R.id.tv_intro4);

		tv_intro0.setCompoundDrawablePadding(10);
		tv_intro0.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.circle_indicator_white_trans), null, null, null);
		tv_intro1.setCompoundDrawablePadding(10);
		tv_intro1.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.circle_indicator_white_trans), null, null, null);
		tv_intro2.setCompoundDrawablePadding(10);
		tv_intro2.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.circle_indicator_white_trans), null, null, null);
		tv_intro4.setCompoundDrawablePadding(10);
		tv_intro4.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.icon_arrow_down_green), null);

		// 隐藏技术说明
		findViewById(R.id.techIpo).setVisibility(View.GONE);
	}

	private void initVar() {
		// Runs on every create, so each start marks both cloud lists as new and clears the
		// evoke-login and new-message flags.
		app.setSpBoolean(R.string.key_has_new_cloud_my, true);
		app.setSpBoolean(R.string.key_has_new_cloud_follow, true);
		app.setSpBoolean(R.string.key_has_evoke_login, false);
		app.setSpBoolean(R.string.key_has_new_msg, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty current account means nobody is signed in, so the login and register area is
		// shown.
		if (app.getSpString(R.string.key_current_ac).equals("")) {
			findViewById(R.id.downPart).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.downPart).setVisibility(View.INVISIBLE);
		}
		// Without a network isFirst stays true, so a later resume with a connection still tries to
		// sign in.
		if (!Web.haveNetWork() || !isFirst)
			return;
		// An empty local password skips the dialog and signs in straight away.
		if (app.getSpString(R.string.key_user_local_pass).equals("")) {
			autologin();
			isFirst = false;
		} else {
			showDialog(DIALOG_PW);
		}
	}

	// 点击事件处理
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_login:// 登录
				startActivity(new Intent(this, LoginActivity.class));
				break;
			case R.id.iv_enter:// 侧边栏
				SlidingLayout sl = (SlidingLayout) findViewById(R.id.root_layout);
				sl.switchMenu();
				break;
			case R.id.btn_register:// 注册
				startActivity(new Intent(this, RegisterActivity.class));
				break;
		}
	}
}
