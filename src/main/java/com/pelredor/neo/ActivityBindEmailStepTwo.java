/*
 * Completes an email binding by sending the entered verification code and a new password along
 * with the email received from step one. bindEmail checks that the two password fields match,
 * validates all three inputs, and posts them. The success reply is passed to handler, which saves
 * the email in app settings and broadcasts "close bind email". That one broadcast reaches both
 * this screen's receiver and the one step one registered, each held from onCreate until onDestroy.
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

/**
 * 绑定邮箱第二步：输入验证码和密码
 */
public class ActivityBindEmailStepTwo extends BaseActivity implements TextView.OnEditorActionListener {
    public static final int REQUEST_BIND = 388;
    private String email;
    private EditText et_verifycode;
    private EditText et_password;
    private EditText et_reinput;
    private CloseActivityReceiver receiver = new CloseActivityReceiver(this);//用来结束开始的邮件绑定流程
    private IntentFilter filter = new IntentFilter("close bind email");
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email_step_two);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Already lowercased and trimmed by step one, and used unchanged both in the request and
        // in the saved setting.
        email = getIntent().getStringExtra("email");

        overlay_message = new OverlayMessage(this, this);
        overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/activity_bind_email_step_two.json");

        et_verifycode = (EditText) findViewById(R.id.et_verifycode);
        et_verifycode.setTag("et_verifycode");
        et_password = (EditText) findViewById(R.id.et_password);
        et_password.setTag("et_password");
        et_reinput = (EditText) findViewById(R.id.et_reinput);
        et_reinput.setTag("et_reinput");
        // Only the confirmation field reacts to the keyboard action; the other two fields keep
        // their default behavior.
        et_reinput.setOnEditorActionListener(this);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        // Bound to the main looper because it is created in onCreate. handleWebMessage sees every
        // message before the switch.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleWebMessage(msg);
                switch (msg.what){
                    case REQUEST_BIND:
                        // Saved under key_user_email only after the server has accepted the bind.
                        app.setStr(R.string.key_user_email, email);
                        //跳轉回去
                        Intent i = new Intent();
                        i.setAction("close bind email");
                        // Delivered to every receiver registered for this action, both here and in
                        // step one.
                        sendBroadcast(i);
                        break;
                }
            }
        };

        registerReceiver(receiver,filter);//接收反馈
    }

    private void bindEmail(){
        // Compared after trimming, so "abc " and "abc" count as equal. This check runs before
        // field validation, so two empty fields pass it and are left to validateInput.
        if (!et_password.getText().toString().trim().equals(et_reinput.getText().toString().trim())) {
            app.Tip(R.string.tip_two_passwords_are_not_same);
            return;
        }

        // The && chain short-circuits: validation stops at the first field that fails, and later
        // fields are not checked.
        if(  overlay_manager.validateInput("et_verifycode",et_verifycode) &&
                overlay_manager.validateInput("et_password", et_password) &&
                overlay_manager.validateInput("et_reinput", et_reinput) ) {
            JSONObject json = new JSONObject();
            try {
                json.put("email", email);
                json.put("verify_code", et_verifycode.getText().toString().trim());
                // The trimmed password is sent, so any leading or trailing spaces the user typed
                // are dropped.
                json.put("password", et_password.getText().toString().trim());
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "post";
                params.url = "user/bind/email";
                params.data = json;
                params.request_code = REQUEST_BIND;
                // No loading overlay is shown for this request.
                WebUtils.getInstance(this).sendRequest(params, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean rlt = false;
        switch (v.getId()) {
            case R.id.et_reinput:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    rlt = true;
                    bindEmail();
                }
                break;
        }

        // True only for the done action on et_reinput, which tells the framework the event was
        // consumed.
        return rlt;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch(v.getId()){
            case R.id.btn_ok:
                bindEmail();
                break;
        }
    }

    @Override
    public boolean requsetOnSuccess(Call call, String response, String api, int request_code) throws IOException {
        boolean rlt = false;

        // Any reply that passes the base empty-data check posts REQUEST_BIND and returns true.
        // Other request codes return true without posting anything.
        if(super.requestOnSuccessForEmptyData(call, response, api, request_code)){
            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;
            switch (request_code){
                case REQUEST_BIND:
                    msg.what = request_code;
                    msg.sendToTarget();
                    break;
            }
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
