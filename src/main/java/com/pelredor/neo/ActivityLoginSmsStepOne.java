/*
 * First step of SMS login: asks the server to send a verify code to the entered mobile number.
 * requestVerifyCode posts the number through WebUtils. Any reply the base class accepts reaches
 * requsetOnSuccess, which posts REQUEST_SEND_VERIFY_CODE to the handler. The handler saves the
 * number to history and opens step two with it as the "mobile_number" extra. A receiver for "close
 * login and register" is held from onCreate to onDestroy.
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

public class ActivityLoginSmsStepOne extends BaseActivity implements TextView.OnEditorActionListener {

  /**
   * Serves as both the request tag and the Message.what the handler branches on.
   */
  public static final int REQUEST_SEND_VERIFY_CODE = 823;
  private AutoCompleteTextView actv_mobile;
  private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
  private IntentFilter filter = new IntentFilter("close login and register");
  private AutoCompleteTextViewListener actv_listener =
    new AutoCompleteTextViewListener();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_sms_step_one);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    overlay_message = new OverlayMessage(this, this);
    overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
    overlay_message.createInfoModel("config_messages/activity_login_sms_step_one.json");

    actv_mobile = (AutoCompleteTextView) findViewById(R.id.actv_mobile_number);
    actv_mobile.setTag("actv_mobile");
    actv_mobile.setOnEditorActionListener(this);
    // Uses the same history key as password login, so numbers entered on either screen are
    // suggested on both.
    actv_listener.addAutoCompleteListener(this,
        actv_mobile,
        R.id.actv_mobile_number,
        R.string.key_auto_complete_sign_in_mobile);

    findViewById(R.id.btn_next).setOnClickListener(this);
    handler = new Handler() {
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Called for every message before the switch, whatever its code.
        handleWebMessage(msg);
        switch (msg.what) {
          case REQUEST_SEND_VERIFY_CODE:
            actv_listener.updateHistory(ActivityLoginSmsStepOne.this, actv_mobile.getText().toString().trim());
            Intent it = new Intent(ActivityLoginSmsStepOne.this, ActivityLoginSmsStepTwo.class);
            // The extra is trimmed only, while the request body also lowercased the number.
            it.putExtra("mobile_number", actv_mobile.getText().toString().trim());
            // This screen stays on the back stack underneath step two.
            ActivityLoginSmsStepOne.this.startActivity(it);
            break;
        }
      }
    };
    this.registerReceiver(receiver, filter);  
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
  }
  
  private void requestVerifyCode() {
    // If validation fails, nothing is sent.
    if (overlay_manager.validateInput("actv_email", actv_mobile)) {
      JSONObject json = new JSONObject();
      try {
        json.put("mobile_number", actv_mobile.getText().toString().trim().toLowerCase());
        // Step two's resend sends the same verify_type, so both ask for the same kind of code.
        json.put("verify_type", 3);
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "post";
        params.url = "sms/verify_code";
        params.request_code = REQUEST_SEND_VERIFY_CODE;
        params.data = json;

        WebUtils.getInstance(this).sendRequest(params, this);
        overlay_manager.showStartingMessage(params.request_code);
      } catch (JSONException e) {
        e.printStackTrace();
      }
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
  public void onClick(View view) {
    super.onClick(view);
    switch (view.getId()) {
      case R.id.btn_next:
        requestVerifyCode();
        break;
    }
  }

  /**
   * Always returns false, so editor actions on the mobile field get the default handling; only the
   * Next button sends the request.
   */
  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    return false;
  }

  @Override
  public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
    boolean ret = true;
    if (!super.requsetOnSuccess(call, result, api, request_code)) {
      ret = false;
    } else {
      Message msg = handler.obtainMessage();
      msg.arg1 = request_code;
      switch (request_code) {
        case REQUEST_SEND_VERIFY_CODE:
          msg.what = request_code;
          handler.sendMessage(msg);
          break;
      }
    }
    return ret;
  }

  @Override
  public boolean requestOnError(Call call, IOException e) {
    // Always reports the error as handled once the base class has processed it.
    super.requestOnError(call, e);
    return true;
  }

}
