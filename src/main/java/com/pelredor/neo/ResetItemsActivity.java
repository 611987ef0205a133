/*
 * One screen handles three account tasks, chosen by the "type" extra: resetting the password by
 * email, changing the mobile number, or binding an email. The intent also supplies the title and
 * hints for up to three fields. Pressing OK, or Go on the lower field, validates the fields and
 * sends a request built for the type. A successful reply arrives in requsetOnSuccess and is passed
 * to the handler. The handler then shows a success overlay, stores the new value where one
 * applies, and closes the screen.
 */
package com.pelredor.neo;

import android.content.Intent;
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
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetItemsActivity extends BaseActivity implements TextView.OnEditorActionListener {

	/**
	 * Values of the "type" extra; a missing extra defaults to 0, the password reset.
	 */
	public static final int TYPE_RESET_PASSWORD_VIA_EMAIL = 0;
	public static final int TYPE_CHANGE_MOBILE_VIA_EMAIL = 1;
	public static final int TYPE_BIND_EMAIL = 2;

	private int type;
	private String title;
	private String hint_upper;
	private String hint_middle;
	private String hint_lower;

	/**
	 * Request codes that also serve as handler message codes, so one value names both the call and
	 * its result.
	 */
	public static final int REQUEST_RESET_PASSWORD_VIA_EMAIL = 122;
	public static final int REQUEST_BIND_EMAIL = 123;
	public static final int REQUEST_CHANGE_MOBILE_NUMBER = 124;

	private EditText et_upper;
	private EditText et_middle;
	private EditText et_lower;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_items);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		hint_upper = intent.getStringExtra("hint_upper");
		hint_middle = intent.getStringExtra("hint_middle");
		hint_lower = intent.getStringExtra("hint_lower");
		type = intent.getIntExtra("type", 0);

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);

		et_upper = (EditText) findViewById(R.id.et_upper);
		et_upper.setHint(hint_upper);

		et_middle = (EditText) findViewById(R.id.et_middle);
		et_middle.setHint(hint_middle);

		et_lower = (EditText) findViewById(R.id.et_lower);
		et_lower.setOnEditorActionListener(this);
		et_lower.setHint(hint_lower);

		// A field is hidden just because its hint is missing, so the caller decides which inputs
		// appear.
		if (TextUtils.isEmpty(hint_upper))
			et_upper.setVisibility(View.GONE);
		if (TextUtils.isEmpty(hint_middle))
			et_middle.setVisibility(View.GONE);
		if (TextUtils.isEmpty(hint_lower))
			et_lower.setVisibility(View.GONE);

		// tag
		et_upper.setTag("et_upper");
		// These tag strings match the keys sendRequest passes to validateInput for the same
		// fields.
		et_middle.setTag("et_middle");
		et_lower.setTag("et_lower");

		overlay_message = new OverlayMessage(this, this);
		overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);

		// Each type loads its own overlay message config. The two types besides password reset
		// also hide the middle field whatever its hint, because their requests never read it.
		switch (type) {
			case TYPE_RESET_PASSWORD_VIA_EMAIL:
				overlay_message.createInfoModel("config_messages/activity_reset_item_password.json");
				break;
			case TYPE_CHANGE_MOBILE_VIA_EMAIL:
				et_middle.setVisibility(View.GONE);
				overlay_message.createInfoModel("config_messages/activity_reset_item_mobile.json");
				break;
			case TYPE_BIND_EMAIL:
				et_middle.setVisibility(View.GONE);
				overlay_message.createInfoModel("config_messages/activity_reset_item_bind_email.json");
				break;
		}

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every message goes through the base handling first; the switch below acts only
				// on the three success codes.
				handleWebMessage(msg);
				int request_code = msg.arg1;
				switch (msg.what) {
					case REQUEST_RESET_PASSWORD_VIA_EMAIL:
						overlay_manager.showSuccessMessage(request_code);
						finish();
						break;
					case REQUEST_BIND_EMAIL:
						overlay_manager.showSuccessMessage(request_code);
						// The saved value is read from the lower field when the reply is handled,
						// not when the request was sent.
						app.setStr(R.string.key_user_email, et_lower.getText().toString().trim());
						finish();
						break;
					case REQUEST_CHANGE_MOBILE_NUMBER:
						overlay_manager.showSuccessMessage(request_code);
						app.setStr(R.string.key_user_mobile_number, et_lower.getText().toString().trim());
						finish();
						break;
				}
			}
		};
	}


	private void sendRequest() {
		try {
			JSONObject json = new JSONObject();
			WebUtils.Request_params params = new WebUtils.Request_params();
			params.api = "rapi";
			params.method = "put";
			switch (type) {
				case TYPE_RESET_PASSWORD_VIA_EMAIL:
					// The && chain stops at the first invalid field, and nothing is sent unless
					// every check passes.
					if (overlay_manager.validateInput("et_upper", et_upper)
							&& overlay_manager.validateInput("et_middle", et_middle)
							&& overlay_manager.validateInput("et_lower", et_lower)) {
						json.put("verify_code", et_upper.getText().toString().trim());
						// The email is trimmed and lowercased, while the password is only trimmed
						// so its case is kept.
						json.put("email", et_lower.getText().toString().trim().toLowerCase());
						json.put("password", et_middle.getText().toString().trim());

						params.url = "user/password/reset/via_email";
						params.request_code = REQUEST_RESET_PASSWORD_VIA_EMAIL;
						params.data = json;
						WebUtils.getInstance(this).sendRequest(params, this);
						// The loading overlay is keyed by the same request code that the success
						// overlay uses later.
						overlay_manager.showLoading(params.request_code);
					}
					break;
				case TYPE_CHANGE_MOBILE_VIA_EMAIL:
					if (overlay_manager.validateInput("et_upper", et_upper)
							&& overlay_manager.validateInput("et_lower", et_lower)) {
						json.put("verify_code", et_upper.getText().toString().trim());
						json.put("mobile_number", et_lower.getText().toString().trim());

						params.url = "user/profile/mobile_number";
						params.request_code = REQUEST_CHANGE_MOBILE_NUMBER;
						params.data = json;
						WebUtils.getInstance(this).sendRequest(params, this);
						overlay_manager.showLoading(params.request_code);
					}
					break;
				case TYPE_BIND_EMAIL:
					if (overlay_manager.validateInput("et_upper", et_upper)
							&& overlay_manager.validateInput("et_lower", et_lower)) {
						json.put("verify_code", et_upper.getText().toString().trim());
						json.put("email", et_lower.getText().toString().trim().toLowerCase());

						// Binding is the only request sent as post; the other two use the put set
						// above.
						params.method = "post";
						params.url = "user/bind/email";
						params.request_code = REQUEST_BIND_EMAIL;
						params.data = json;
						WebUtils.getInstance(this).sendRequest(params, this);
						overlay_manager.showLoading(params.request_code);
					}
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_ok:
				sendRequest();
				break;
		}
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		// Returns true whatever the base handling returned.
		super.requestOnError(call, e);
		return true;
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		// If the base rejects the reply, no message is posted and the screen stays open.
		if (!super.requsetOnSuccess(call, result, api, request_code))
			return false;

		// The result is handed to the handler instead of touching views here; arg1 carries the
		// request code for the overlay.
		Message msg = handler.obtainMessage();
		msg.arg1 = request_code;
		switch (request_code) {
			case REQUEST_RESET_PASSWORD_VIA_EMAIL:
			case REQUEST_BIND_EMAIL:
			case REQUEST_CHANGE_MOBILE_NUMBER:
				msg.what = request_code;
				handler.sendMessage(msg);
				break;
		}
		return true;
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
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Only Go on the lower field submits, and returning true consumes it; other actions fall
		// through to default handling.
		if (textView.getId() == R.id.et_lower)
			if (actionId == EditorInfo.IME_ACTION_GO) {
				sendRequest();
				return true;
			}
		return false;
	}
}
