/*
 * Signs a user in with email and password. On success it stores the returned profile, opens
 * HomeActivity and broadcasts "close login and register". The sign-in button and Done on the
 * password field both run requestSignIn. That method validates both fields, posts the lowercased
 * email and the trimmed password through WebUtils, and shows a starting message. WebUtils calls
 * back into requsetOnSuccess, which parses the reply, saves the profile and posts a message. The
 * Handler created in onCreate then does the screen changes. Links on the screen lead to the
 * forgot-password, registration and SMS sign-in screens.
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
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Models.Users;
import com.pelredor.neo.Receivers.CloseActivityReceiver;
import com.pelredor.neo.Utils.AccountManager;
import com.pelredor.neo.Utils.AutoCompleteTextViewListener;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoginEmail extends BaseActivity implements TextView.OnEditorActionListener{
	/**********************************************************************************
	 * Properties
	 *********************************************************************************/
	public static final int REQUEST_LOGIN = 0x3d6;
	
	private AutoCompleteTextView actv_email;
	private EditText et_password;
	
	// The following codes are to tell the application to
	// close this activity
	private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
	/**
	 * This activity broadcasts this action itself after a successful login, so its own receiver
	 * fires as well.
	 */
	private IntentFilter filter = new IntentFilter("close login and register");
	
	// Auto-complete-text-view listener
	private AutoCompleteTextViewListener actv_listener = new AutoCompleteTextViewListener();

	/**********************************************************************************
	 * Override Android Methods
	 *********************************************************************************/
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_email);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		overlay_message = new OverlayMessage(this, this);
		overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
		
		// Filled from this screen's JSON config once the manager has been built around the model.
		overlay_message.createInfoModel("config_messages/activity_login_email.json");

		TextView logo_pelredor = (TextView) findViewById(R.id.logo_pelredor);
		// The logo uses the typeface held by the application object.
		logo_pelredor.setTypeface(app.getTypeface());

		actv_email = (AutoCompleteTextView) findViewById(R.id.actv_email);
		// The view tags match the keys that requestSignIn passes to validateInput.
		actv_email.setTag("actv_email");
		// Both fields forward editor actions here, but onEditorAction submits only for the
		// password field.
		actv_email.setOnEditorActionListener(this);
		actv_listener.addAutoCompleteListener(this, actv_email, 
				R.id.actv_email, R.string.key_auto_complete_sign_in_emails);
		
		et_password = (EditText) findViewById(R.id.et_password);
		et_password.setTag("et_password");
		et_password.setOnEditorActionListener(this);

		findViewById(R.id.tv_forget).setOnClickListener(this);
		findViewById(R.id.sign_in_button).setOnClickListener(this);
		findViewById(R.id.tv_hv_no_account).setOnClickListener(this);
		findViewById(R.id.tv_login_via_sms).setOnClickListener(this);
		
		// Bound to the main looper because it is created in onCreate. Every message goes through
		// handleWebMessage first. Only REQUEST_LOGIN leads on to the home screen, so a message
		// with any other what, such as 6 from requsetOnSuccess, is left to the base class.
		handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				handleWebMessage(msg);
				
				switch (msg.what) {
					case REQUEST_LOGIN:
						// Sets the key_registered_newbie flag to true on every successful login.
						app.setBool(R.string.key_registered_newbie, true);
						// History stores the email in the same trimmed, lowercased form that was
						// sent, so entries differing only in case or surrounding spaces are stored
						// alike.
						actv_listener.updateHistory(ActivityLoginEmail.this, 
								actv_email.getText().toString().trim().toLowerCase());
						startActivity(new Intent(ActivityLoginEmail.this, HomeActivity.class));
						Intent close_intent = new Intent();
						close_intent.setAction("close login and register");
						// Reaches this activity's own receiver and any other receiver registered
						// for this action.
						sendBroadcast(close_intent);
					break;
				}
			}
		};
		
		registerReceiver(receiver, filter);
	}

	private void requestSignIn(){
		// The && stops early: if the email fails validation, the password is not checked.
		if(overlay_manager.validateInput("actv_email", actv_email) &&
				overlay_manager.validateInput("et_password", et_password)){
			JSONObject json = new JSONObject();
			try {
				// The email is trimmed and lowercased before sending, while the password is only
				// trimmed, so its case is kept.
				json.put("email", actv_email.getText().toString().trim().toLowerCase());
				json.put("password", et_password.getText().toString().trim());
				WebUtils.Request_params params = new WebUtils.Request_params();
				params.api = "rapi";
				params.method = "post";
				params.url = "user/session/via_email";
				params.request_code = REQUEST_LOGIN;
				params.data = json;
				WebUtils.getInstance(this).sendRequest(params, this);
				// Shows a starting message keyed by REQUEST_LOGIN instead of a loading overlay.
				overlay_manager.showStartingMessage(params.request_code);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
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
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.sign_in_button:
				requestSignIn();
			break;
			case R.id.tv_forget:
				// Forgot-password leaves this screen on the back stack. The registration and SMS
				// links below finish it, so Back does not return here from them.
				startActivity(new Intent(this, ActivityForgetPassEmailStepOne.class));
			break;
			case R.id.tv_hv_no_account:
				startActivity(new Intent(this, ActivityRegisterEmailStepOne.class));
				finish();
			break;
			case R.id.tv_login_via_sms:
				startActivity(new Intent(this, ActivityLoginMobilePass.class));
				finish();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();;
	            break;
	    }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
		
		switch (v.getId()) {
			case R.id.et_password:
				// Done on the email field also reaches this method, but it falls through with
				// handled still false.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					requestSignIn();
					handled = true;
				}
			break;
		}

        return handled;
    }
	
	/**********************************************************************************
	 * Other methods
	 *********************************************************************************/
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code)  throws IOException{
		boolean valid_result = true;
		// A reply the base class rejects returns false without posting anything.
		if(!super.requsetOnSuccess(call, result, api, request_code)){
			valid_result = false;
		}else{
			Message msg = handler.obtainMessage();
			msg.arg1 = request_code;
			
			switch (request_code) {
				case REQUEST_LOGIN:
					try {
						// The reply body is parsed here to pull out user_info.
						JSONObject json = new JSONObject(result);
						// A missing or JSON-null user_info is treated like a parse failure. Both
						// post what = 6 instead of REQUEST_LOGIN, so no profile is saved and the
						// home screen is not opened.
						if(json.has("user_info") && !json.isNull("user_info")){
							Users.UserBean user = Users.json2beanForSignIn(json.getJSONObject("user_info"));
							// Saved before the message is posted, so the profile is stored by the
							// time the Handler opens HomeActivity.
							AccountManager.setUserProfile(user, app);
							msg.what = request_code;
							handler.sendMessage(msg);
						}else{
							msg.what = 6;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = 6;
						handler.sendMessage(msg);
					}
				break;
			}
		}
		// Stays true whenever the base class accepted the reply, even if user_info was missing or
		// unparseable.
		return valid_result;
	}

	public boolean requestOnError(Call call, IOException e) {
		super.requestOnError(call, e);
		// Reports the error as handled once the base class has dealt with it.
		return true;
	}

}
