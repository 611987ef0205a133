/*
 * Runs the first step of SMS registration. It takes a mobile number, asks the server whether the
 * number is still free, requests a verification code for it, and then opens
 * ActivityRegisterSmsStepTwo with the number. The Next button or the Done key calls
 * requestCheckUnique. Its reply passes through requsetOnSuccess, which posts a Message, and the
 * handler then calls requestVerifyCode. When that reply arrives, the handler starts step two. The
 * number is never stored in a field; it is read from actv_mobile_number each time a request or
 * intent is built.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Receivers.CloseActivityReceiver;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegisterSmsStepOne extends BaseActivity implements
		TextView.OnEditorActionListener, View.OnFocusChangeListener {

	AutoCompleteTextView actv_mobile_number;

	/**
	 * 0x34D (845) is both the request code and the handler's Message.what. It differs from
	 * REQUEST_VERIFY_CODE (0x340, 832) and from 5, so the handler's switch cannot confuse them.
	 */
	public final static int REQUEST_UNIQUENESS_CHECK = 0x34D;
	public final static int REQUEST_VERIFY_CODE = 0x340;

	/**
	 * Registered in onCreate and unregistered in onDestroy for the same action string that
	 * ActivityRegisterSmsStepTwo broadcasts after registering.
	 */
	private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
	private IntentFilter filter = new IntentFilter(
			"close login and register");

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_sms_step_one);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.overlay_message = new OverlayMessage(this, this);
		this.overlay_manager = new OverlayManager(
				findViewById(R.id.overlay_root), overlay_message);
		this.overlay_message
				.createInfoModel("config_messages/activity_register_sms_step_one.json");

		// set up regular fields
		actv_mobile_number = (AutoCompleteTextView) findViewById(R.id.actv_mobile_number);
		actv_mobile_number.setTag("actv_mobile_number");
		actv_mobile_number.setOnEditorActionListener(this);

		findViewById(R.id.btn_next).setOnClickListener(this);

		// Bound to the thread running onCreate. Every message goes to handleWebMessage first, and
		// there is no case for what 5, so that message reaches only handleWebMessage.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				handleWebMessage(msg);

				switch (msg.what) {
				case REQUEST_UNIQUENESS_CHECK:
					requestVerifyCode();
					break;
				case REQUEST_VERIFY_CODE:
					Intent intent = new Intent(
							ActivityRegisterSmsStepOne.this,
							ActivityRegisterSmsStepTwo.class);
					// The number passed on is read from the field again and trimmed at the moment
					// the verification-code reply is handled.
					intent.putExtra("mobile_number", actv_mobile_number
							.getText().toString().trim());
					startActivity(intent);
					break;
				}
			}
		};

		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Send network requests to check whether the mobile number has been
	 * registered or not
	 */
	private void requestCheckUnique() {
		// This validation is repeated in requestVerifyCode, because that method runs later from
		// the handler.
		if (!overlay_manager.validateInput("actv_mobile_number",
				actv_mobile_number)) {
			return;
		}

		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = "get";
		params.url = "user/unique/check/mobile_number?v="
				+ actv_mobile_number.getText().toString().trim();
		params.request_code = REQUEST_UNIQUENESS_CHECK;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	/**
	 * Send a network request to generate a verify code to validate the validity
	 * of mobile number provided
	 */
	private void requestVerifyCode() {
		if (!overlay_manager.validateInput("actv_mobile_number",
				actv_mobile_number)) {
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("mobile_number", actv_mobile_number.getText().toString()
					.trim());
			// verify_type is 2, the same value step two sends when it asks for a new code.
			json.put("verify_type", 2);

			WebUtils.Request_params params = new WebUtils.Request_params();
			params.api = "rapi";
			params.method = "post";
			params.url = "sms/verify_code";
			params.request_code = REQUEST_VERIFY_CODE;
			params.data = json;

			// No loading overlay is shown for this request.
			WebUtils.getInstance(this).sendRequest(params, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFocusChange(View view, boolean b) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent keyEvent) {
		boolean ret = false;
		switch (textView.getId()) {
		case R.id.actv_mobile_number:
			switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				ret = true;
				requestCheckUnique();
				break;
			}
			break;
		}
		return ret;
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api,
			int request_code) throws IOException {

		if (!super.requsetOnSuccess(call, result, api, request_code))
			return false;

		Message msg = handler.obtainMessage();
		msg.arg1 = request_code;

		// A verification-code reply is forwarded whatever its body; only the uniqueness reply's
		// text is inspected.
		switch (request_code) {
		case REQUEST_VERIFY_CODE:
			msg.what = request_code;
			msg.sendToTarget();
			break;

		case REQUEST_UNIQUENESS_CHECK:
			// Only a body of exactly the text true goes on to request a verification code; any
			// other body posts what 5 instead.
			if (result.equals("true")) {
				msg.what = REQUEST_UNIQUENESS_CHECK;
				msg.sendToTarget();
			} else {
				msg.what = ERROR_DUPLICATE; // mobile number already registered
				handler.sendMessage(msg);
			}
			break;
		}

		return true;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		super.requestOnError(call, e);
		// After the base class has handled the error, this always reports it as handled.
		return true;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		switch (view.getId()) {
		case R.id.btn_next:
			requestCheckUnique();
			break;
		}
	}
}
