/*
 * Second step of SMS login: the user enters the code sent to the number passed from step one.
 * onCreate reads that number and starts a 60-second countdown on tv_timer. Tapping the timer asks
 * the timeout manager to request a new code (REQUEST_VERIFY_CODE). The sign-in button or IME Done
 * sends number plus code (REQUEST_LOGIN). Both replies go through requsetOnSuccess to the handler;
 * login success records history, opens HomeActivity and broadcasts "close login and register".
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
import com.pelredor.neo.Models.Users;
import com.pelredor.neo.Receivers.CloseActivityReceiver;
import com.pelredor.neo.Utils.AccountManager;
import com.pelredor.neo.Utils.AutoCompleteTextViewListener;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.VerifyCodeTimeoutManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoginSmsStepTwo extends BaseActivity implements TextView.OnEditorActionListener {

  public static final int REQUEST_LOGIN = 902;
  public static final int REQUEST_VERIFY_CODE = 833;
  private VerifyCodeTimeoutManager timeout_manager;
  /**
   * Replaced in onCreate by the step-one extra; getStringExtra returns null when that extra is
   * absent.
   */
  private String mobile_number = "";
  private EditText et_validate;
  private TextView tv_timer;
  private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
  private IntentFilter filter = new IntentFilter("close login and register");
  private AutoCompleteTextViewListener actv_listener =
    new AutoCompleteTextViewListener();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_sms_step_two);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mobile_number = getIntent().getStringExtra("mobile_number");
    // Takes no view and id 0; the listener is only needed so updateHistory can write under the
    // shared mobile history key.
    actv_listener.addAutoCompleteListener(this, null, 0, R.string.key_auto_complete_sign_in_mobile);

    overlay_message = new OverlayMessage(this, this);
    overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
    overlay_message.createInfoModel("config_messages/activity_login_sms_step_two.json");

    et_validate = (EditText) findViewById(R.id.et_verifycode);
    et_validate.setTag("et_validate");
    et_validate.setOnEditorActionListener(this);
    tv_timer = (TextView) findViewById(R.id.tv_timer);
    tv_timer.setOnClickListener(this);
    timeout_manager = new VerifyCodeTimeoutManager(tv_timer);
    // Starts the countdown as soon as the screen opens, using the same 60 that the resend request
    // passes.
    timeout_manager.startTimework(60);
    findViewById(R.id.btn_sign_in).setOnClickListener(this);
    handler = new Handler() {
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        handleWebMessage(msg); 
        switch (msg.what) {
          case REQUEST_LOGIN:
            app.setBool(R.string.key_registered_newbie, true);
            // Records the number received from step one, since this screen has no mobile field.
            actv_listener.updateHistory(ActivityLoginSmsStepTwo.this, mobile_number);
            startActivity(new Intent(ActivityLoginSmsStepTwo.this, HomeActivity.class));
            Intent close_intent = new Intent();
            close_intent.setAction("close login and register");
            sendBroadcast(close_intent);
            break;
          case REQUEST_VERIFY_CODE:
            // A resent code only shows a success overlay; the user stays here to type it.
            overlay_manager.showSuccessMessage(REQUEST_VERIFY_CODE);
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


  private void requestLogin() {
    // The number is sent exactly as received, while the typed code is trimmed.
    if (overlay_manager.validateInput("et_validate", et_validate)) {
      JSONObject json = new JSONObject();
      try {
        json.put("mobile_number", mobile_number);
        json.put("verify_code", et_validate.getText().toString().trim());
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "post";
        // Same endpoint as password login, but the body carries verify_code instead of password.
        params.url = "user/session/via_sms";
        params.request_code = REQUEST_LOGIN;
        params.data = json;
        WebUtils.getInstance(this).sendRequest(params, this);
        overlay_manager.showStartingMessage(params.request_code);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    switch (view.getId()) {
      case R.id.btn_sign_in:
        requestLogin();
        break;
      case R.id.tv_timer:
        try {
          JSONObject json = new JSONObject();
          json.put("mobile_number", mobile_number);
          json.put("verify_type", 3);
          // The loading overlay is shown only when requestForCode returns true.
          boolean flag = timeout_manager.requestForCode(this, this, 
                "sms/verify_code", json, REQUEST_VERIFY_CODE, 60);
          if (flag) {
            overlay_manager.showLoading(REQUEST_VERIFY_CODE);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
    }
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    boolean ret = false;
    // IME Done on the code field submits just like the sign-in button, and returning true consumes
    // the action.
    if (textView.getId() == R.id.et_verifycode && actionId == EditorInfo.IME_ACTION_DONE) {
      requestLogin();
      ret = true;
    }
    return ret;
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
        case REQUEST_LOGIN:
          try {
            // Keeps the signed-in user, as the other sign-in screens do, before HomeActivity opens;
            // then goes on, as a resent code does, to hand the reply to the handler.
            AccountManager.setUserProfile(Users.json2beanForSignIn(new JSONObject(result).getJSONObject("user_info")), app);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        case REQUEST_VERIFY_CODE:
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


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

}
