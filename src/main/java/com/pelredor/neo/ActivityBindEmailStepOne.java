/*
 * Collects an email address to bind to an account that was reached through a third-party sign-in,
 * and asks the server to send a verification code to it. A tap on the next button or the
 * keyboard's done action runs requestVerifyCode, which validates the field and posts the email
 * together with the stored third-party name and id. The network callback requsetOnSuccess turns
 * the reply into a Message for handler, which either shows an already-bound tip or opens step two
 * with the same normalized email. A receiver for the "close bind email" action stays registered
 * from onCreate until onDestroy, so the broadcast that step two sends after binding also reaches
 * this screen.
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

/**
 * 第一步：绑定邮箱
 */

public class ActivityBindEmailStepOne extends BaseActivity implements TextView.OnEditorActionListener {
    public static final String KEY_BIND_TYPE_THIRD_PARTY = "third_party";
    /**
     * Serves both as the request code handed to WebUtils and as msg.what in handler, so the
     * success path routes on one value.
     */
    public static final int REQUEST_VERIFY_CODE = 672;
    /**
     * Used only as msg.what for the already-bound reply; it must stay distinct from
     * REQUEST_VERIFY_CODE, or handler could not tell the two cases apart.
     */
    public static final int ERROR_EMAIL_HAS_BEEN_BINDED = 233;
    private AutoCompleteTextView actv_email;
    private String bind_type;//有可能是第三方登录之后跳转过来的
    private CloseActivityReceiver receiver = new CloseActivityReceiver(this);//用来结束开始的邮件绑定流程
    /**
     * The action string must match the one step two broadcasts exactly, or this screen never
     * receives the signal that binding finished.
     */
    private IntentFilter filter = new IntentFilter("close bind email");
    private AutoCompleteTextViewListener actv_listener = new AutoCompleteTextViewListener();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email_step_one);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bind_type = getIntent().getStringExtra("bind_type");

        overlay_message = new OverlayMessage(this, this);
        overlay_manager = new OverlayManager(findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/activity_bind_email_step_one.json");
        actv_email = (AutoCompleteTextView) findViewById(R.id.actv_email);
        actv_email.setTag("actv_email");
        actv_email.setOnEditorActionListener(this);
        actv_listener.addAutoCompleteListener(this, actv_email, R.id.actv_email, R.string.key_auto_complete_sign_in_emails);

        findViewById(R.id.btn_next).setOnClickListener(this);


        // Created in onCreate without a Looper argument, so it binds to the main thread's looper
        // and the tip and screen change run on the UI thread. handleWebMessage runs first for
        // every message, before the per-code switch.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleWebMessage(msg);
                switch (msg.what) {
                    case ERROR_EMAIL_HAS_BEEN_BINDED:
                        app.Tip(R.string.tip_have_bind_email_before);
                        // The spinner shown in requestVerifyCode is taken down here, so the user
                        // can edit the address and try again.
                        overlay_manager.hideLoading();
                        break;
                    case REQUEST_VERIFY_CODE:
                        jumpToStepTwo();
                        break;
                }
            }
        };

        registerReceiver(receiver, filter);//接收反馈
    }

    private void jumpToStepTwo() {
        // The current text is validated again when the reply arrives; if it now fails, no screen
        // opens.
        if (overlay_manager.validateInput("actv_email", actv_email)) {
            Intent i = new Intent(this, ActivityBindEmailStepTwo.class);
            i.putExtra("email", actv_email.getText().toString().toLowerCase().trim());
            startActivity(i);
        }
    }

    private void requestVerifyCode() {
        if (overlay_manager.validateInput("actv_email", actv_email)) {
            JSONObject json = new JSONObject();
            try {
                json.put("email", actv_email.getText().toString().trim().toLowerCase());
                // The third-party name and id are read from app storage and sent as they are,
                // alongside the email.
                json.put("third_party", app.getStr(R.string.key_third_party));
                json.put("third_party_id", app.getStr(R.string.key_third_party_id));
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "post";
                params.url = "user/bind/email/via_third_party";
                params.data = json;
                params.request_code = REQUEST_VERIFY_CODE;
                WebUtils.getInstance(this).sendRequest(params, this);
                // The loading overlay is keyed by the same request code. A JSONException skips
                // both the send and the overlay.
                overlay_manager.showLoading(REQUEST_VERIFY_CODE);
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
        // Home finishes the screen but still falls through to the base implementation, whose
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.actv_email:
                // Only the done action on the email field sends the request and consumes the
                // event. Any other action returns false, so default handling proceeds.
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
        // Every click that reaches this listener requests a code; btn_next is the only view
        // registered here.
        requestVerifyCode();
    }

    @Override
    public boolean requsetOnSuccess(Call call, String response, String api, int request_code) throws IOException {
        boolean rlt = false;

        // The base empty-data check decides whether the reply counts as success. When it rejects
        // the reply, nothing is posted and false is returned.
        if (requestOnSuccessForEmptyData(call, response, api, request_code)) {
            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;
            // An exact match on this marker string means the email is already bound. It posts the
            // error message and leaves rlt false, so the jump to step two never happens.
            if (response.equals("KEY_EMAIL_HAS_BINDED_BEFORE")) {
                msg.what = ERROR_EMAIL_HAS_BEEN_BINDED;
                msg.sendToTarget();
            } else {
                switch (request_code) {
                    case REQUEST_VERIFY_CODE:
                        msg.what = request_code;
                        handler.sendMessage(msg);
                        break;
                }
                // True for any other reply, even one whose request code matches no case and
                // therefore posts nothing.
                rlt = true;
            }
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
