/*
 * Final step of the email password reset: the user enters the verification code and a new
 * password, which are sent with the email passed from step one. requestResetPassword checks that
 * the two password fields match, validates each input, and issues a PUT. The success reply goes
 * through handler, which broadcasts "close reset password". That broadcast reaches this screen and
 * step one, since both are registered for the action from onCreate until onDestroy.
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
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgetPassEmailStepTwo extends BaseActivity implements TextView.OnEditorActionListener{
    public static final int REQUEST_RESET_PASSWORD = 345;
    private String email;
    private EditText et_verifycode;
    private EditText et_password;
    private EditText et_reinput;
    private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
    private IntentFilter filter = new IntentFilter("close reset password");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass_email_step_two);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Normalized by step one and sent unchanged in the reset request.
        email = getIntent().getStringExtra("email");

        overlay_message = new OverlayMessage(this, this);
        overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/activity_forget_pass_email_step_two.json");

        et_verifycode = (EditText) findViewById(R.id.et_verifycode);
        et_verifycode.setTag("et_verifycode");
        et_password = (EditText) findViewById(R.id.et_password);
        et_password.setTag("et_password");
        et_reinput = (EditText) findViewById(R.id.et_reinput);
        et_reinput.setTag("et_reinput");
        // Only the confirmation field triggers a submit from the keyboard.
        et_reinput.setOnEditorActionListener(this);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        // Created on the main thread in onCreate, so the broadcast is sent from there.
        // handleWebMessage handles every message before the switch.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleWebMessage(msg);
                switch (msg.what) {
                    case REQUEST_RESET_PASSWORD:
                        //跳轉回去
                        Intent i = new Intent();
                        i.setAction("close reset password");
                        // No local setting changes in this screen; the broadcast is the only
                        // effect of success here.
                        sendBroadcast(i);
                        break;

                }
            }
        };

        registerReceiver(receiver,filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void requestResetPassword(){
        // The trimmed comparison runs before validation: "pw1" against "pw1 " passes, while "pw1"
        // against "pw2" shows the mismatch tip and sends nothing.
        if (!et_password.getText().toString().trim().equals(et_reinput.getText().toString().trim())) {
            app.Tip(R.string.tip_two_passwords_are_not_same);
            return;
        }

        // The checks run in order: the code field first, then the password, then the confirmation.
        // The first failure stops the chain.
        if(  overlay_manager.validateInput("et_verifycode",et_verifycode) &&
                overlay_manager.validateInput("et_password", et_password) &&
                overlay_manager.validateInput("et_reinput", et_reinput) ) {
            JSONObject json = new JSONObject();
            try {
                json.put("email", email);
                json.put("verify_code", et_verifycode.getText().toString().trim());
                json.put("password", et_password.getText().toString().trim());
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                // This call uses PUT, and no loading overlay is shown while it runs.
                params.method = "put";
                params.url = "user/password/reset/via_email";
                params.data = json;
                params.request_code = REQUEST_RESET_PASSWORD;
                WebUtils.getInstance(this).sendRequest(params, this);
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
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean rlt = false;
        switch (v.getId()) {
            case R.id.et_reinput:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    rlt = true;
                    requestResetPassword();
                }
                break;
        }

        // True marks the done action on et_reinput as consumed; other actions keep their default
        // handling.
        return rlt;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch(v.getId()){
            case R.id.btn_ok:
                // Only btn_ok triggers a reset; other clicks just reach the base onClick.
                requestResetPassword();
                break;
        }
    }

    @Override
    public boolean requsetOnSuccess(Call call, String response, String api, int request_code) throws IOException {
        boolean rlt = false;

        // Gated by the base requsetOnSuccess rather than the empty-data check the other steps use.
        // A reply it rejects posts nothing and returns false.
        if(super.requsetOnSuccess(call, response, api, request_code)){
            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;
            switch (request_code){
                case REQUEST_RESET_PASSWORD:
                    msg.what = request_code;
                    msg.sendToTarget();
                    break;
            }
            // True for any accepted reply, even when the request code has no case.
            rlt = true;
        }
        return rlt;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        super.requestOnError(call, e);
        // Returns true whatever the base error handling did.
        return true;
    }
}
