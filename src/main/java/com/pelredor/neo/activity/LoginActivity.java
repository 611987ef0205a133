package com.pelredor.neo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dialog.CommonDialog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.KeyRelativeLayout;
import com.pelredor.neo.view.OnKeyStatusListener;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnFocusChangeListener {

	public final static String TAG = "LoginActivity";

	AutoCompleteTextView acInput;
	EditText pwInput;
	String[] names;

	boolean isRelogin;
	final int FETCH_PW_DIALOG = 1000;
	final int MSG_RESIZE = 0;
	final int MSG_ON = 1;
	final int MSG_OFF = 2;

	private InputHandler inputHandler = new InputHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);
		this.pocessData(getIntent());
		this.setView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.pocessData(intent);
	}

	private void pocessData(Intent intent) {
		this.isRelogin = intent.getBooleanExtra("notlogin", false);
	}

	private void setView() {
		acInput = (AutoCompleteTextView) findViewById(R.id.ac);
		pwInput = (EditText) findViewById(R.id.pw);

		acInput.setThreshold(0);
		acInput.setInputType(1); // text
		names = app.getSpString(R.string.key_account_list).split(",");
		acInput.setAdapter(new ArrayAdapter<String>(this, R.layout.item_atlist, names));
		acInput.setOnFocusChangeListener(this);

		pwInput.setOnFocusChangeListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_forget_pw).setOnClickListener(this);

		((KeyRelativeLayout) findViewById(R.id.root_layout)).setOnKeyStatusListener(new OnKeyStatusListener() {
			@Override
			public void OnKeyStatus(int state) {
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				switch (state) {
				case KEYBOARD_STATE_HIDE:
					msg.arg1 = MSG_OFF;
					break;
				case KEYBOARD_STATE_SHOW:
					msg.arg1 = MSG_ON;
					break;
				case KEYBOARD_STATE_INIT:
					msg.arg1 = MSG_OFF;
					break;
				}
				inputHandler.sendMessage(msg);
			}
		});
	}

	private boolean checkAc() {
		boolean result = true;
		String input = acInput.getText().toString().trim();
		Drawable icon = getResources().getDrawable(R.drawable.icon_error);
		icon.setBounds(0, 0, 26, 26);
		if (input.indexOf("@") != -1) { // email address
			if (Str.validateEmail(input)) {
				return result;
			} else {
				acInput.setError(getString(R.string.feedback_wrong_email_format), icon);
			}
		} else {
			if (Str.validateAccount(input)) {
				return result;
			} else {
				acInput.setError(getString(R.string.feedback_wrong_ac_format), icon);
			}
		}
		return false;
	}

	private boolean checkPw() {
		boolean valid = false;
		String input = pwInput.getText().toString();
		Drawable icon = getResources().getDrawable(R.drawable.icon_error);
		icon.setBounds(0, 0, 26, 26);
		if (Str.validatePw(input)) {
			valid = true;
		} else {
			pwInput.setError(getString(R.string.feedback_wrong_pw_format), icon);
		}
		return valid;
	}

	private void login() {
		if (checkPw() && checkAc()) {
			showDialog(0);
			RequestParams params = new RequestParams();
			if (acInput.getText().toString().trim().indexOf("@") == -1) {
				params.put("account", acInput.getText().toString().toLowerCase().trim());
			} else {
				params.put("email", acInput.getText().toString().toLowerCase().trim());
			}
			params.put("pswd", Str.makeMD5(pwInput.getText().toString()));

			Web.executePost("https://api.service.example/account/login", params, new Web.CallBack() {

				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					Utils.getInstance().setUserData(json, client,
							acInput.getText().toString().toLowerCase().trim(),
							Str.makeMD5(pwInput.getText().toString()));

					if (!isRelogin) {
						startActivity(new Intent(LoginActivity.this, TagsActivity.class));
					} else {
						app.setSpBoolean(R.string.key_has_evoke_login, false);
					}
					finish();
					removeDialog(0);

				}

				@Override
				public void onFail(String message) {
					removeDialog(0);
				}
			});
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.ac:
			if (!hasFocus) {
				checkAc();
			}
			break;
		case R.id.pw:
			if (!hasFocus) {
				checkPw();
			}
			break;
		}
		if (v.getId() == R.id.ac || v.getId() == R.id.pw) {
			int[] location = new int[2];
			findViewById(R.id.ac).getLocationOnScreen(location);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_forget_pw:
			showDialog(FETCH_PW_DIALOG);
			break;
		case R.id.btn_login:
			login();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog = null;
		switch (id) {
		case FETCH_PW_DIALOG:
			alertDialog = makePwDialog(R.id.input, getString(R.string.dialog_info_fill_email),
					getString(R.string.feedback_wrong_email_format));
			break;
		default:
			alertDialog = super.onCreateDialog(id);
			break;
		}

		return alertDialog;
	}

	private Dialog makePwDialog(int editTextId, String hint, String err) {
		CommonDialog dialog = new CommonDialog(this);
		dialog.setView(R.layout.dialog_submit_simple);
		final EditText tv = (EditText) dialog.findViewById(editTextId);
		tv.setHint(hint);
		Button yesBtn = (Button) dialog.findViewById(R.id.btn_ok);
		final Button noBtn = (Button) dialog.findViewById(R.id.btn_cancel);
		final String error = err;
		final CommonDialog ad = dialog;
		yesBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Str.validateEmail(tv.getText().toString().toLowerCase().trim())) {
					RequestParams p = new RequestParams();
					p.put("email", tv.getText().toString().toLowerCase().trim());
					String url = app.getSpString(R.string.key_web_base) + "account/reset_pw";
					showDialog(0);
					Web.executePost(url, p, new Web.CallBack() {

						@Override
						public void setData(JSONObject json, AsyncHttpClient client) {
							Utils.getInstance().makeToast(R.string.feedback_pw_email_hs_sent);
							ad.cancel();
							removeDialog(0);
						}

						@Override
						public void onFail(String message) {
							Utils.getInstance().makeToast(R.string.feedback_pw_email_not_sent);
							removeDialog(0);
						}
					});
				} else {
					Drawable d = getResources().getDrawable(R.drawable.icon_error);
					d.setBounds(0, 0, 26, 26);
					tv.setError(error, d);
				}
			}
		});

		noBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.cancel();
			}
		});

		return ad;
	}

	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == MSG_OFF) {
					findViewById(R.id.btn_forget_pw).setVisibility(View.VISIBLE);
					findViewById(R.id.logo).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.btn_forget_pw).setVisibility(View.GONE);
					findViewById(R.id.logo).setVisibility(View.GONE);
				}
				break;
			}

			super.handleMessage(msg);
		}
	}

}
