/*
 * This is the second step of an SMS password reset. It takes the code texted to the number passed
 * from step one, plus a new password typed twice, and sends them to the server. A 60-second
 * countdown on the timer text starts in onCreate. Tapping that text asks VerifyCodeTimeoutManager
 * to request another code. Replies come back through requsetOnSuccess, which forwards them to the
 * Handler. A successful reset broadcasts "close reset password", the action that both this
 * activity and step one registered their receivers for. The OK button and Done on the last field
 * both lead to requestResetPassword.
 */
package com.pelredor.neo;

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
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Receivers.CloseActivityReceiver;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.VerifyCodeTimeoutManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgetPassSmsStepTwo extends BaseActivity implements TextView.OnEditorActionListener{
	/**********************************************************************************
	 * Properties
	 *********************************************************************************/
	public static final int REQUEST_RESET_PASSWORD = 345;
	/**
	 * Used only for resend requests made from the timer text. Its reply reaches the Handler, where
	 * no case matches, so only handleWebMessage acts on it.
	 */
	public static final int REQUEST_VERIFY_CODE = 0x3a5;
	
	// The following codes are to tell the application to
	// close this activity
	private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
	private IntentFilter filter = new IntentFilter("close reset password");
	
	// Element in this activity
	private String mobile_number;
	private EditText et_verifycode;
	private EditText et_password;
	private EditText et_reinput;
	
	private TextView tv_timer;
	private VerifyCodeTimeoutManager timeout_manager;
	private boolean is_waiting_for_code = false;

	/**********************************************************************************
	 * Override Android Methods
	 *********************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pass_sms_step_two);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Step one fills this from the trimmed field text. It is sent unchanged in both the reset
		// request and the resend request.
		mobile_number = getIntent().getStringExtra("mobile_number");
		
		overlay_message = new OverlayMessage(this, this);
		overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
		overlay_message.createInfoModel("config_messages/activity_forget_pass_email_step_two.json");
		
		et_verifycode = (EditText) findViewById(R.id.et_verifycode);
		et_verifycode.setTag("et_verifycode");
		et_password = (EditText) findViewById(R.id.et_password);
		et_password.setTag("et_password");
		et_reinput = (EditText) findViewById(R.id.et_reinput);
		et_reinput.setTag("et_reinput");
		
		// Only the last field submits on Done; the code and password fields keep the keyboard's
		// default handling.
		et_reinput.setOnEditorActionListener(this);
		
		tv_timer = (TextView) findViewById(R.id.tv_timer);
		tv_timer.setOnClickListener(this);
		// The manager drives tv_timer. The countdown starts at once because step one opens this
		// screen only after its code request succeeded.
		timeout_manager = new VerifyCodeTimeoutManager(tv_timer);
		timeout_manager.startTimework(60);
		
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// Bound to the main looper because it is created in onCreate. After handleWebMessage, only
		// REQUEST_RESET_PASSWORD triggers the close broadcast.
		handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				handleWebMessage(msg);
				switch (msg.what) {
					case REQUEST_RESET_PASSWORD:
						Intent intent = new Intent();
						intent.setAction("close reset password");
						// This activity's own receiver is registered for this action, as is step
						// one's.
						sendBroadcast(intent);
					break;
				}
			}
		};
		
		registerReceiver(receiver, filter);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(receiver != null)
			unregisterReceiver(receiver);
	}
	
	private void requestResetPassword() {
		// Both entries are trimmed before comparing, so "abc " and "abc" match. A mismatch shows a
		// tip and returns before any field validation runs.
		if(!et_password.getText().toString().trim().equals(et_reinput.getText().toString().trim())){
			app.Tip(R.string.tip_two_passwords_are_not_same);
			return;
		}
		// The && chain stops at the first field that fails, so later fields are not validated.
		if(overlay_manager.validateInput("et_verifycode", et_verifycode)	&&
			overlay_manager.validateInput("et_password", et_password)	&&
			overlay_manager.validateInput("et_reinput", et_reinput)){
			try {
				JSONObject json = new JSONObject();
				json.put("mobile_number", mobile_number);
				json.put("verify_code", et_verifycode.getText().toString().trim());
				// The trimmed password is sent, matching the trimmed comparison above.
				json.put("password", et_password.getText().toString().trim());

				WebUtils.Request_params params = new WebUtils.Request_params();
				params.api = "rapi";
				params.method = "put";
				params.url = "user/password/reset/via_sms";
				params.data = json;
				params.request_code = REQUEST_RESET_PASSWORD;
				
				// No loading overlay is shown for the reset request, unlike the resend request
				// from the timer text.
				WebUtils.getInstance(this).sendRequest(params, this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**********************************************************************************
	 * Click Methods
	 *********************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // Home finishes the activity, yet the base handler's result is still returned
	            // below.
	            finish();;
	            break;
	    }
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // False for any other action or view lets the keyboard handle it as usual.
        boolean handled = false;
		
		switch (v.getId()) {
			case R.id.et_reinput:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					requestResetPassword();
					handled = true;
				}
			break;
		}

        return handled;
    }
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.btn_ok:
				requestResetPassword();
			break;
			case R.id.tv_timer:
				try {
					JSONObject json = new JSONObject();
					json.put("verify_type", 0);
					json.put("mobile_number", mobile_number);
					// requestForCode receives the URL, body, request code and a 60-second period.
					// Its boolean decides whether the loading overlay is shown for
					// REQUEST_VERIFY_CODE.
					boolean is_showing_loading = timeout_manager.requestForCode(this, this, "sms/verify_code", json, REQUEST_VERIFY_CODE, 60);
					if(is_showing_loading){
						overlay_manager.showLoading(REQUEST_VERIFY_CODE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			break;
		}
	}
	
	/**********************************************************************************
	 * Other methods
	 *********************************************************************************/
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code)  throws IOException{
		boolean valid_result = true;
		// A reply the base class rejects returns false and posts nothing.
		if(!super.requsetOnSuccess(call, result, api, request_code)){
			valid_result = false;
		}else{
			Message msg = handler.obtainMessage();
			msg.arg1 = request_code;
			
			switch (request_code) {
				case REQUEST_RESET_PASSWORD:
					msg.what = request_code;
					msg.sendToTarget();
				break;
				// Resend replies are posted too, so handleWebMessage sees them even though the
				// Handler's switch has no case for them.
				case REQUEST_VERIFY_CODE:
					msg.what = request_code;
					msg.sendToTarget();
				break;
			}
		}
		return valid_result;
	}

	public boolean requestOnError(Call call, IOException e) {
		super.requestOnError(call, e);
		// Reports the error as handled once the base class has dealt with it.
		return true;
	}

}
