/*
 * Runs the second step of email registration. It collects a nick name and password for the email
 * passed in by the previous screen, checks that the nick name is free, then registers the account
 * and opens the home screen. The Register button or the Done key on the password field calls
 * checkNickName, and the GET reply arrives in requsetOnSuccess, which only posts a Message to the
 * handler. The handler then chains to requestToRegister and, once the POST succeeds, to the home
 * screen. The email field and both EditTexts are read again at each step, so onCreate must wire
 * them before any request can go out.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

public class ActivityRegisterEmailStepTwo extends BaseActivity implements
		TextView.OnEditorActionListener, View.OnFocusChangeListener {

	/**
	 * Serves both as the request code of the nick name check and as the Message.what that tells
	 * the handler to go on to registration. 0x340 is 832, distinct from REQUEST_REGISTER (0x138,
	 * 312) and from the literal 5, so the handler's switch cannot mix them up.
	 */
	public final static int REQUEST_VALIDATE_NICK_NAME = 0x340;
	public final static int REQUEST_REGISTER = 0x138;

	EditText et_nick_name, et_password;

	String email = "";

	/**
	 * Registered at the end of onCreate for the same action string this screen broadcasts after a
	 * successful registration, and unregistered in onDestroy only while not null.
	 */
	private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
	private IntentFilter filter = new IntentFilter(
			"close login and register");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_email_step_two);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.overlay_message = new OverlayMessage(this, this);
		this.overlay_manager = new OverlayManager(
				findViewById(R.id.overlay_root), overlay_message);
		this.overlay_message
				.createInfoModel("config_messages/activity_register_email_step_two.json");

		// Without an email there is nothing to register, so onCreate stops here before the fields,
		// listeners and handler are set up.
		email = getIntent().getStringExtra("email");
		if (TextUtils.isEmpty(email)) {
			// the receiver is never registered on this path
			receiver = null;
			return;
		}

		et_nick_name = (EditText) findViewById(R.id.et_nick_name);
		et_nick_name.setTag("et_nick_name");
		// onEditorAction reacts only to et_password, so Done on this field returns false and keeps
		// the keyboard's default behaviour.
		et_nick_name.setOnEditorActionListener(this);

		et_password = (EditText) findViewById(R.id.et_password);
		et_password.setTag("et_password");
		et_password.setOnEditorActionListener(this);

		findViewById(R.id.btn_register).setOnClickListener(this);

		// A Handler built with no arguments binds to the thread running onCreate, so handleMessage
		// runs there. handleWebMessage sees every message before the switch.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				handleWebMessage(msg);

				switch (msg.what) {
				case REQUEST_VALIDATE_NICK_NAME:
					requestToRegister();
					break;
				case REQUEST_REGISTER:
					// Reached only after requsetOnSuccess has stored the new user profile. The
					// email is then added to the sign-in auto-complete history, and the close
					// broadcast goes to every screen registered for that action.
					startActivity(new Intent(ActivityRegisterEmailStepTwo.this,
							HomeActivity.class));

					// add email to auto-complete
					AutoCompleteTextViewListener actv_listener = new AutoCompleteTextViewListener();
					actv_listener.addAutoCompleteListener(
							ActivityRegisterEmailStepTwo.this, null, 0,
							R.string.key_auto_complete_sign_in_emails);
					actv_listener.updateHistory(
							ActivityRegisterEmailStepTwo.this, email);

					Intent close_intent = new Intent();
					close_intent
							.setAction("close login and register");
					sendBroadcast(close_intent);
					break;
				case ERROR_DUPLICATE: // nick name already taken
					overlay_manager
							.showDuplicateMessage(REQUEST_VALIDATE_NICK_NAME);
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

	private void checkNickName() {
		// Only the nick name is validated before the network check. The password is validated
		// later in requestToRegister, after the uniqueness reply comes back.
		if (!overlay_manager.validateInput("et_nick_name", et_nick_name)) {
			return;
		}

		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "rapi";
		params.method = "get";
		// The nick name is trimmed and percent-encoded, so " bob " becomes
		// user/unique/check/nick_name?v=bob.
		params.url = "user/unique/check/nick_name?v="
				+ Uri.encode(et_nick_name.getText().toString().trim());
		params.request_code = REQUEST_VALIDATE_NICK_NAME;
		WebUtils.getInstance(this).sendRequest(params, this);
	}

	private void requestToRegister() {
		// Both fields are validated again because this runs later from the handler, and their text
		// is read fresh when the request body is built.
		if (!overlay_manager.validateInput("et_password", et_password))
			return;
		if (!overlay_manager.validateInput("et_nick_name", et_nick_name))
			return;

		try {
			JSONObject json = new JSONObject();
			json.put("email", email.toLowerCase());
			json.put("password", et_password.getText().toString().trim());
			json.put("nick_name", et_nick_name.getText().toString().trim());

			WebUtils.Request_params params = new WebUtils.Request_params();
			params.api = "rapi";
			params.method = "post";
			params.url = "user/register/via_email";
			params.request_code = REQUEST_REGISTER;
			params.data = json;

			WebUtils.getInstance(this).sendRequest(params, this);
			// The loading overlay is keyed by REQUEST_REGISTER and is shown only after the request
			// has been handed to WebUtils.
			overlay_manager.showLoading(params.request_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
		case R.id.et_password:
			switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				ret = true;
				checkNickName();
				break;
			}
			break;
		}
		return ret;
	}

	@Override
	public void onFocusChange(View view, boolean b) {

	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api,
			int request_code) throws IOException {

		// When the base class rejects the reply, false is returned and no Message is posted to the
		// handler.
		if (!super.requsetOnSuccess(call, result, api, request_code))
			return false;

		Message msg = handler.obtainMessage();
		// arg1 carries the request code on every message, including the one posted with what 5.
		msg.arg1 = request_code;

		switch (request_code) {
		case REQUEST_REGISTER:
			try {
				JSONObject json = new JSONObject(result);
				Users.UserBean user = Users.json2beanForSignIn(json);
				AccountManager.setUserProfile(user, app);

				msg.what = request_code;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case REQUEST_VALIDATE_NICK_NAME:
			// Only a body of exactly the text true continues to registration. Any other body, such
			// as false or a JSON object, takes the else branch.
			if (result.equals("true")) {
				msg.what = REQUEST_VALIDATE_NICK_NAME;
				msg.sendToTarget();
			} else {
				msg.what = ERROR_DUPLICATE; // nick name already taken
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
		case R.id.btn_register:
			checkNickName();
			break;
		}
	}
}
