/*
 * Lets the user change one account field (nickname, sex, mobile number or password), chosen by the
 * "type" extra that defaults to TYPE_MODIFY_NICKNAME. onCreate shapes the form for that type, and
 * a confirm tap disables the button and calls postData. postData validates the input, builds the
 * request parameters and posts them to the URL from getURL, with this activity as listener.
 * finish(JSONObject) then saves the new value locally and closes the screen, or error() re-enables
 * the form. isLoading and the confirm button's enabled state are shared by all these steps, and
 * each exit path must restore them.
 */
package com.pelredor.neo;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelredor.neo.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class ModifyActivity extends BaseSlideBackActivity implements View.OnClickListener,
		MyApp.ReqListenner {
	/**
	 * True from the moment a request is posted until finish or error runs, so a second post is not
	 * sent while one is in flight.
	 */
	private boolean isLoading;
	private int type;
	public final static int TYPE_MODIFY_NICKNAME = 1;
	public final static int TYPE_MODIFY_SEX = 2;
	public final static int TYPE_MODIFY_PHONE = 3;
	public final static int TYPE_MODIFY_PSWD = 4;
	public final static int TYPE_MODIFY_ALERT = 5;
	private RadioButton male;
	private RadioButton female;
	private RadioButton unknow;
	private Button confirm;
	private EditText input;
	private EditText oldpswd;
	private EditText newpswd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_modify);
		input = (EditText) findViewById(R.id.input);
		newpswd = (EditText) findViewById(R.id.newpswd);
		oldpswd = (EditText) findViewById(R.id.oldpswd);

		MyApp myApp = (MyApp) getApplicationContext();
		TextView tip = (TextView) findViewById(R.id.tips);

		// An unknown value matches no branch, which leaves the bare default form.
		type = getIntent().getIntExtra("type", 1);
		if (type == TYPE_MODIFY_NICKNAME) {
			input.setHint(myApp.getStr(R.string.key_user_nick));
			input.setText(myApp.getStr(R.string.key_user_nick));
			tip.setText(R.string.tip_nickname);
		} else if (type == TYPE_MODIFY_PHONE) {
			input.setHint(myApp.getStr(R.string.key_user_phone));
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			tip.setVisibility(View.INVISIBLE);
		} else if (type == TYPE_MODIFY_PSWD) {
			input.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			input.setHint(R.string.hint_input_pswd);
			oldpswd.setVisibility(View.VISIBLE);
			newpswd.setVisibility(View.VISIBLE);
			tip.setText(R.string.hint_reg_pswd);
		} else if (type == TYPE_MODIFY_SEX) {
			input.setVisibility(View.GONE);
			tip.setVisibility(View.INVISIBLE);
			findViewById(R.id.sexoption).setVisibility(View.VISIBLE);
			male = (RadioButton) findViewById(R.id.male);
			female = (RadioButton) findViewById(R.id.female);
			unknow = (RadioButton) findViewById(R.id.unknow);
			// The stored sex string maps "0" to female and "1" to male, and anything else,
			// including an empty value, to the unknown option.
			String sex = myApp.getStr(R.string.key_user_sex);
			if(sex.equalsIgnoreCase("0")){
				female.setChecked(true);
			}else if(sex.equalsIgnoreCase("1")){
				male.setChecked(true);
			}else{
				unknow.setChecked(true);
			}
		}
		confirm = (Button) findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(this);

	}

	/*************************** 提交相关 ********************************/
	public void postData() {
		MyApp myApp = (MyApp) getApplication();
		HashMap<String, String> param = new HashMap<String, String>();
		// Every validation failure shows a tip, clears isLoading, re-enables confirm and returns
		// without posting, because onClick disabled the button before calling here.
		switch (type) {
		case TYPE_MODIFY_NICKNAME:
			String nn = input.getText().toString();
			if (Util.validateNickName(nn)) {
				param.put("nickname", nn);
			} else {
				myApp.Tip(R.string.tip_nn_anti);
				isLoading = false;
				confirm.setEnabled(true);
				return;
			}
			break;
		case TYPE_MODIFY_SEX:
			// Sex is sent as 1 for male, 0 for female and -1 when the unknown option is checked.
			int sex = -1;
			if (male.isChecked()) {
				sex = 1;
			} else if (female.isChecked()) {
				sex = 0;
			}
			param.put("sex", "" + sex);
			break;
		case TYPE_MODIFY_PHONE:
			// 验证手机号是否合法
			String mobile = input.getText().toString();
			if (Util.isMobile(mobile)) {
				param.put("mobile", input.getText().toString());
			} else {
				myApp.Tip(R.string.tip_mobile_anti);
				isLoading = false;
				confirm.setEnabled(true);
				return;
			}
			break;
		case TYPE_MODIFY_PSWD:
			// 修改密码需要验证新密码和重复密码是否一致
			if(newpswd.getText().toString().length()<6){
				myApp.Tip(R.string.tip_pswd_tooshort);
				isLoading = false;
				confirm.setEnabled(true);
				return;
			}
			if (newpswd.getText().toString()
					.equals(input.getText().toString())) {
				param.put("oldpw", Util.MD5(oldpswd.getText().toString()));
				param.put("newpw", Util.MD5(newpswd.getText().toString()));
			} else {
				myApp.Tip(R.string.tip_pswd_unsame);
				isLoading = false;
				confirm.setEnabled(true);
				return;
			}
			break;
		case TYPE_MODIFY_ALERT:
			break;
		default:
			break;
		}

		if (!isLoading) {
			isLoading = true;
			myApp.Tip(R.string.tip_waiting);
			myApp.postData(getURL(), param, ModifyActivity.this);
		}
	}

	/**
	 * The nickname, sex and phone types share "account/modify", and the password type uses
	 * "account/change_pw". Each path is appended to the API prefix stored under key_api_tag.
	 */
	private String getURL() {
		String api = ((MyApp) getApplicationContext()).getStr(R.string.key_api_tag);
		String s = null;
		switch (type) {
		case TYPE_MODIFY_NICKNAME:
			s = api + "account/modify";
			break;
		case TYPE_MODIFY_SEX:
			s = api + "account/modify";
			break;
		case TYPE_MODIFY_PHONE:
			s = api + "account/modify";
			break;
		case TYPE_MODIFY_PSWD:
			s = api + "account/change_pw";
			break;
		case TYPE_MODIFY_ALERT:
			break;
		}
		return s;
	}

	@Override
	public void finish(JSONObject json) {
		isLoading = false;
		if (!isFinishing()) {
			confirm.setEnabled(true);
			MyApp myApp = (MyApp) getApplicationContext();

			switch (type) {
			case TYPE_MODIFY_NICKNAME:
				myApp.setStr(R.string.key_user_nick, input.getText().toString());
				break;
			case TYPE_MODIFY_SEX:
				int sex = -1;
				if (male.isChecked()) {
					sex = 1;
				} else if (female.isChecked()) {
					sex = 0;
				}
				myApp.setStr(R.string.key_user_sex, ""+sex);
				break;
			case TYPE_MODIFY_PHONE:
				myApp.setStr(R.string.key_user_phone, input.getText().toString());
				break;
			// The stored password is the same MD5 hash that was sent as newpw.
			case TYPE_MODIFY_PSWD:
				// 成功后把本地保存密码修改为新密码
				myApp.setStr(R.string.key_user_pswd, Util.MD5(newpswd.getText().toString()));
				break;
			case TYPE_MODIFY_ALERT:
				break;
			}
			myApp.Tip(R.string.tip_modify_success);
			// RESULT_OK tells the calling screen that the value changed.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void error() {
		isLoading = false;
		confirm.setEnabled(true);
		if (!isFinishing()) {
			((MyApp) getApplicationContext()).Tip(R.string.tip_modify_failed);
		}
	}

	/*************************** 处理点击事件 ********************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Disabling confirm first blocks repeated taps. postData or a later callback enables
			// it again.
			confirm.setEnabled(false);
			postData();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page-start and resume calls here pair with the page-end and pause calls in onPause,
		// under the same page name.
		MobclickAgent.onPageStart("ModifyActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ModifyActivity");
		MobclickAgent.onPause(this);
	}

}
