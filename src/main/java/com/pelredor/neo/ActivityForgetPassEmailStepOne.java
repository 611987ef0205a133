/*
 * First step of resetting a forgotten password: it validates an email address and asks the server
 * to send a verification code to it. Submitting through the next button or the keyboard's done
 * action calls requestVerifyCode. A successful reply is posted to handler, which opens step two
 * with the normalized email. A receiver for "close reset password" is registered from onCreate
 * until onDestroy, so the broadcast that step two sends after the reset also reaches this screen.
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

public class ActivityForgetPassEmailStepOne extends BaseActivity implements TextView.OnEditorActionListener {
    /**
     * Used as both the request code and msg.what. It shares its number with the bind-email flow,
     * but each screen routes it through its own handler, so the two values never meet.
     */
    public static final int REQUEST_VERIFY_CODE = 672;
    private AutoCompleteTextView actv_email;
    private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
    /**
     * Must equal the action that step two broadcasts after a successful reset.
     */
    private IntentFilter filter = new IntentFilter("close reset password");
    private AutoCompleteTextViewListener actv_listener = new AutoCompleteTextViewListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass_email_step_one);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        overlay_message = new OverlayMessage(this, this);
        overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/activity_forget_pass_email_step_one.json");
        actv_email = (AutoCompleteTextView) findViewById(R.id.actv_email);
        actv_email.setTag("actv_email");
        actv_email.setOnEditorActionListener(this);
        actv_listener.addAutoCompleteListener(this, actv_email, R.id.actv_email, R.string.key_auto_complete_sign_in_emails);

        findViewById(R.id.btn_next).setOnClickListener(this);

        // Runs on the main thread because it is created in onCreate. handleWebMessage sees every
        // message first.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleWebMessage(msg);
                switch (msg.what) {
                    case REQUEST_VERIFY_CODE:
                        jumpToStepTwo();
                        break;
                }
            }
        };
        registerReceiver(receiver,filter);
    }

    private void requestVerifyCode(){
        if (overlay_manager.validateInput("actv_email", actv_email)) {
            JSONObject json = new JSONObject();
            try {
                // Trimmed then lowercased; step two is opened with the same normalized value.
                json.put("email", actv_email.getText().toString().trim().toLowerCase());
                json.put("verify_type", 0);
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "post";
                params.url = "email/verify_code";
                params.data = json;
                params.request_code = REQUEST_VERIFY_CODE;
                WebUtils.getInstance(this).sendRequest(params, this);
                // The overlay is keyed by the request code and is shown only after the send call
                // returns. A JSONException skips both.
                overlay_manager.showLoading(REQUEST_VERIFY_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void jumpToStepTwo(){
        // The field is validated again when the reply arrives, so editing it to something invalid
        // while waiting cancels the jump.
        if (overlay_manager.validateInput("actv_email", actv_email)) {
            Intent i = new Intent(this,ActivityForgetPassEmailStepTwo.class);
            i.putExtra("email",actv_email.getText().toString().toLowerCase().trim());
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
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
    public boolean requsetOnSuccess(Call call, String response, String api, int request_code) throws IOException {
        boolean rlt = false;

        // Only replies accepted by the empty-data check post a message, and then true is returned
        // for every request code.
        if(super.requestOnSuccessForEmptyData(call, response, api, request_code)){
            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;
            switch (request_code){
                case REQUEST_VERIFY_CODE:
                    msg.what = request_code;
                    handler.sendMessage(msg);
                    break;
            }
            rlt = true;
        }

        return rlt;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        super.requestOnError(call, e);
        // Returns true regardless of what the base error handling did.
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.actv_email:
                // The done action on the email field sends the request and consumes the event;
                // anything else returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requestVerifyCode();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any click routed here requests a code; btn_next is the only view registered.
        requestVerifyCode();
    }
}
