/*
 * First step of email registration: checks with the server whether the typed email is still free.
 * requestToCheck sends a GET with the email as a query parameter. In requsetOnSuccess, a body of
 * exactly "true" posts REQUEST_UNIQUE_EMAIL, and anything else posts 5. On 386 the handler saves
 * the email to the email history and opens step two with it as the "email" extra. A receiver for
 * "close login and register" lives from onCreate to onDestroy.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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

public class ActivityRegisterEmailStepOne extends BaseActivity implements TextView.OnEditorActionListener {

  private AutoCompleteTextView actv_email;
  /**
   * Tags the uniqueness check and doubles as the Message.what that triggers navigation.
   */
  public static final int REQUEST_UNIQUE_EMAIL = 386;
  private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
  private IntentFilter filter = new IntentFilter("close login and register");
  private AutoCompleteTextViewListener actv_listener =
    new AutoCompleteTextViewListener();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_email_step_one);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    overlay_message = new OverlayMessage(this, this);
    overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
    overlay_message.createInfoModel("config_messages/activity_register_email_step_one.json");

    actv_email = (AutoCompleteTextView) findViewById(R.id.actv_email);
    actv_email.setTag("actv_email");
    actv_email.setOnEditorActionListener(this);
    findViewById(R.id.btn_next).setOnClickListener(this);
    handler = new Handler() {
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Runs for every message first, so result code 5, which the switch ignores, reaches only
        // this call.
        handleWebMessage(msg);
        switch (msg.what) {
          case REQUEST_UNIQUE_EMAIL:
            // Binds the listener with no view, just before writing history, so the email is saved
            // under the email key. It is bound again on every success.
            actv_listener.addAutoCompleteListener(ActivityRegisterEmailStepOne.this,
                null, 0, R.string.key_auto_complete_sign_in_emails);
            actv_listener.updateHistory(ActivityRegisterEmailStepOne.this, 
                actv_email.getText().toString().toLowerCase().trim());
            Intent intent = new Intent(ActivityRegisterEmailStepOne.this, ActivityRegisterEmailStepTwo.class);
            // Trimmed then lowercased, while the history value was lowercased then trimmed; both
            // give the same string.
            intent.putExtra("email", actv_email.getText().toString().trim().toLowerCase());
            startActivity(intent);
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

  private void requestToCheck() {
    if (overlay_manager.validateInput("actv_email", actv_email)) {
      WebUtils.Request_params params = new WebUtils.Request_params();
      params.api = "rapi";
      params.method = "get";
      params.url = "user/unique/check/email?v=" + Uri.encode(actv_email.getText().toString().trim().toLowerCase());
      params.request_code = REQUEST_UNIQUE_EMAIL;

      WebUtils.getInstance(this).sendRequest(params, this);
      // This screen uses showLoading rather than showStartingMessage.
      overlay_manager.showLoading(params.request_code);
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
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    boolean ret = false;
    // Submits only for IME Done from a view with id actv_email; every other view or action
    // returns false for default handling.
    if (textView.getId() == R.id.actv_email && actionId == EditorInfo.IME_ACTION_DONE) {
      requestToCheck();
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
        case REQUEST_UNIQUE_EMAIL:
          if (result.equals("true")) {
            msg.what = request_code;
            handler.sendMessage(msg);
          } else {
            msg.what = ERROR_DUPLICATE;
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

  @Override
  public void onClick(View view) {
    super.onClick(view);
    switch (view.getId()) {
      case R.id.btn_next:
        requestToCheck();
        break;
    }
  }

}
