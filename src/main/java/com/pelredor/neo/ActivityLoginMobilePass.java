/*
 * Signs a user in with a mobile number and password. requestSignIn posts both values as JSON
 * through WebUtils with this activity as the listener, and the reply comes back through
 * requsetOnSuccess. That method parses the reply, stores the profile through AccountManager and
 * posts a Message to the handler. The handler then records the number in the autocomplete history,
 * opens HomeActivity and broadcasts "close login and register". The receiver for that same action
 * is registered in onCreate and released in onDestroy.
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

public class ActivityLoginMobilePass extends BaseActivity implements TextView.OnEditorActionListener {

  private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
  /**
   * Must match the action broadcast on sign-in success and the filters used by the other login and
   * register screens.
   */
  private IntentFilter filter = new IntentFilter("close login and register");
  private AutoCompleteTextViewListener actv_listener =
    new AutoCompleteTextViewListener();

  /**
   * Tags the sign-in request so the reply can be recognised, and doubles as Message.what so the
   * handler can branch on it.
   */
  public static final int REQUEST_LOGIN = 982;
  private EditText et_password;
  private AutoCompleteTextView actv_mobile;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_mobile_pass);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    overlay_message = new OverlayMessage(this, this);
    overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
    overlay_message.createInfoModel("config_messages/activity_login_mobile_pass.json");
    TextView logo_pelredor = (TextView) findViewById(R.id.logo_pelredor);
    logo_pelredor.setTypeface(app.getTypeface());

    actv_mobile = (AutoCompleteTextView) findViewById(R.id.actv_mobile_number);
    actv_mobile.setTag("actv_mobile");
    actv_mobile.setOnEditorActionListener(this);
    actv_listener.addAutoCompleteListener(this,
        actv_mobile,
        R.id.actv_mobile_number,
        R.string.key_auto_complete_sign_in_mobile);
    et_password = (EditText) findViewById(R.id.et_password);
    et_password.setTag("et_password");
    et_password.setOnEditorActionListener(this); 
    findViewById(R.id.tv_login_via_verify_code).setOnClickListener(this);
    findViewById(R.id.sign_in_button).setOnClickListener(this);
    findViewById(R.id.tv_hv_no_account).setOnClickListener(this);
    findViewById(R.id.tv_forget).setOnClickListener(this);

    // Every message posted here carries the request code in arg1 and a result code in what.
    handler = new Handler() {
      public void handleMessage(Message msg){
        super.handleMessage(msg);
        // Runs for every message before the switch, including result codes the switch ignores,
        // such as the 6 set when user_info is missing.
        handleWebMessage(msg);
        switch(msg.what) {
          case REQUEST_LOGIN:
            app.setBool(R.string.key_registered_newbie, true);
            // Reads the field again at handling time, trimmed but not lowercased, unlike the value
            // sent in the request.
            actv_listener.updateHistory(ActivityLoginMobilePass.this, actv_mobile.getText().toString().trim());
            startActivity(new Intent(ActivityLoginMobilePass.this, HomeActivity.class));
            Intent close_intent = new Intent();
            close_intent.setAction("close login and register");
            sendBroadcast(close_intent);
            break;
          default:
            break;
        }
      }
    };
    // Paired with unregisterReceiver in onDestroy; the field is assigned at construction, so that
    // null check always passes.
    this.registerReceiver(receiver, filter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
  }

  /**
   * Because of the short-circuit &&, the password is validated only if the mobile field passes; if
   * either fails, nothing is sent. The mobile value is trimmed and lowercased, and the password is
   * only trimmed.
   */
  private void requestSignIn() {
    if (overlay_manager.validateInput("actv_email", actv_mobile)
        && overlay_manager.validateInput("et_password", et_password)) {
      JSONObject json = new JSONObject();
      try {
        json.put("mobile_number", actv_mobile.getText().toString().trim().toLowerCase());
        json.put("password", et_password.getText().toString().trim());
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "post";
        params.url = "user/session/via_sms";
        params.request_code = REQUEST_LOGIN;
        params.data = json;
        WebUtils.getInstance(this).sendRequest(params, this);
        // Shown after sendRequest has been called; the reply lands in requsetOnSuccess or
        // requestOnError.
        overlay_manager.showStartingMessage(params.request_code);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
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
      case R.id.sign_in_button:
        requestSignIn();
        break;
      case R.id.tv_forget:
        startActivity(new Intent(this, ActivityForgetPassSmsStepOne.class));
        break;
      // Registration replaces this screen, while the forgot-password and SMS login screens open on
      // top of it.
      case R.id.tv_hv_no_account:
        startActivity(new Intent(this, ActivityRegisterSmsStepOne.class));
        finish();
        break;
      case R.id.tv_login_via_verify_code:
        startActivity(new Intent(this, ActivityLoginSmsStepOne.class));
        break;
    }
  }

  /**
   * Only IME Done on the password field submits, and returning true consumes it. Every other field
   * or action returns false, so the default editor behaviour applies.
   */
  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    boolean ret = false;
    if (textView.getId() == R.id.et_password && actionId == EditorInfo.IME_ACTION_DONE) {
      requestSignIn();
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
      switch(request_code) {
        case REQUEST_LOGIN:
          try {
            JSONObject json = new JSONObject(result);
            if (json.has("user_info") && !json.isNull("user_info")) {
              Users.UserBean user = Users.json2beanForSignIn(json.getJSONObject("user_info"));
              // The profile is saved before the message is posted, so it is already set when the
              // handler starts HomeActivity.
              AccountManager.setUserProfile(user, app);
              msg.what = request_code;
              handler.sendMessage(msg);
            } else {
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
    return ret;
  }

  @Override
  public boolean requestOnError(Call call, IOException e) {
    // Always reports the error as handled once the base class has processed it.
    super.requestOnError(call, e);
    return true;
  }

}
