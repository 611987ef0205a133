/*
 * Collects a mobile number and asks the server to text a password-reset code to it, then opens the
 * second step with that number. The Next button and the keyboard Done action both run
 * requestVerifyCode. That method validates the field, posts the request through WebUtils and shows
 * a loading overlay. WebUtils reports back through requsetOnSuccess, which forwards
 * REQUEST_VERIFY_CODE to the Handler built in onCreate, and the Handler starts the next activity.
 * A receiver for the "close reset password" action stays registered from onCreate to onDestroy.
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
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Receivers.CloseActivityReceiver;
import com.pelredor.neo.Utils.AutoCompleteTextViewListener;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgetPassSmsStepOne extends BaseActivity implements TextView.OnEditorActionListener{
	/**********************************************************************************
	 * Properties
	 *********************************************************************************/
	public static final int REQUEST_VERIFY_CODE = 0x2a0;

	/**
	 * Tagged "actv_mobile_number", the same key requestVerifyCode passes to validateInput.
	 */
	private AutoCompleteTextView actv_mobile_number;
	
	// The following codes are to tell the application to
	// close this activity
	private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
	/**
	 * Step two broadcasts this same action after a successful reset, so one broadcast reaches the
	 * receivers of both steps.
	 */
	private IntentFilter filter = new IntentFilter("close reset password");
	
	// Auto-complete-text-view listener
	private AutoCompleteTextViewListener actv_listener = new AutoCompleteTextViewListener();

	/**********************************************************************************
	 * Override Android Methods
	 *********************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pass_sms_step_one);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The message model is built before the manager that wraps it, and is then filled from
		// this screen's JSON config.
		overlay_message = new OverlayMessage(this, this);
		overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
		overlay_message.createInfoModel("config_messages/activity_forget_pass_sms_step_one.json");
		
		actv_mobile_number = (AutoCompleteTextView) findViewById(R.id.actv_mobile_number);
		actv_mobile_number.setTag("actv_mobile_number");
		actv_mobile_number.setOnEditorActionListener(this);
		actv_listener.addAutoCompleteListener(this, actv_mobile_number, 
				R.id.actv_mobile_number, R.string.key_auto_complete_sign_in_mobile);
		
		findViewById(R.id.btn_next).setOnClickListener(this);

		// Created in onCreate on the main thread, so it runs on the main looper. handleWebMessage
		// sees every message first, and only REQUEST_VERIFY_CODE goes on to open step two.
		handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				handleWebMessage(msg);
				
				switch (msg.what) {
					case REQUEST_VERIFY_CODE:
						Intent intent = new Intent(ActivityForgetPassSmsStepOne.this, ActivityForgetPassSmsStepTwo.class);
						// The number is read from the field again when the reply arrives, trimmed
						// as in the request. Step two reads it back under the "mobile_number"
						// extra.
						intent.putExtra("mobile_number", actv_mobile_number.getText().toString().trim());
						startActivity(intent);
					break;
				}
			}
		};
		
		// Paired with unregisterReceiver in onDestroy. That keeps the receiver live for the whole
		// life of the activity, including while step two is in front.
		registerReceiver(receiver, filter);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(receiver != null)
			unregisterReceiver(receiver);
	}
	
	/**********************************************************************************
	 * Click Methods
	 *********************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();;
	            break;
	    }
		
		// Home still falls through to the base handler, and its result is returned after finish
		// has been requested.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false for other actions or views leaves the keyboard's default handling in
        // place.
        boolean handled = false;
		
		switch (v.getId()) {
			case R.id.actv_mobile_number:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					requestVerifyCode();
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
			case R.id.btn_next:
				requestVerifyCode();
			break;
		}
	}
	
	
	/**********************************************************************************
	 * Other methods
	 *********************************************************************************/
	private void requestVerifyCode() {
		// If validation fails, nothing is sent and no overlay appears.
		if(overlay_manager.validateInput("actv_mobile_number", actv_mobile_number)){
			try {
				JSONObject json = new JSONObject();
				// Step two sends the same verify_type value when the user asks for another code.
				json.put("verify_type", 0);
				json.put("mobile_number", actv_mobile_number.getText().toString().trim());

				WebUtils.Request_params params = new WebUtils.Request_params();
				params.api = "rapi";
				params.method = "post";
				params.url = "sms/verify_code";
				params.data = json;
				// WebUtils hands this code back as request_code in requsetOnSuccess, where it
				// picks the branch.
				params.request_code = REQUEST_VERIFY_CODE;
				
				WebUtils.getInstance(this).sendRequest(params, this);
				
				// The loading overlay is keyed by the same request code as the request.
				overlay_manager.showLoading(REQUEST_VERIFY_CODE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code)  throws IOException{
		boolean valid_result = true;
		// Only a reply accepted by requestOnSuccessForEmptyData posts a message; any other reply
		// makes this return false.
		if(requestOnSuccessForEmptyData(call, result, api, request_code)){
			// obtainMessage returns a Message already targeted at handler, so sendToTarget below
			// delivers it there.
			Message msg = handler.obtainMessage();
			msg.arg1 = request_code;
			
			switch (request_code) {
				case REQUEST_VERIFY_CODE:
					msg.what = request_code;
					msg.sendToTarget();
				break;
			}
		}else{
			valid_result = false;
		}
		return valid_result;
	}

	public boolean requestOnError(Call call, IOException e) {
		super.requestOnError(call, e);
		// Reports the error as handled once the base class has dealt with it.
		return true;
	}

}
