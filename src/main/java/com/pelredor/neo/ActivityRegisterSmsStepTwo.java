/*
 * Runs the second step of SMS registration. A verification code has already been requested for the
 * mobile number passed in from step one, and this screen collects that code together with a nick
 * name and password, registers the account and opens the home screen. A countdown on tv_timer
 * starts in onCreate, and tapping the timer asks VerifyCodeTimeoutManager to request a new code.
 * The Register button or Done on the password field runs requestUniquenss, whose reply comes back
 * through requsetOnSuccess as a Message. The handler then calls requestRegister, and the register
 * reply is handled the same way before the handler saves local state and opens the home screen.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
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
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegisterSmsStepTwo extends BaseActivity implements
        TextView.OnEditorActionListener {

    /**
     * et_validate holds the code the user types and is validated under the tag "et_validate".
     */
    private EditText et_nick_name, et_password, et_validate;
    private TextView tv_timer;

    /**
     * Created in onCreate around tv_timer and used for both the first countdown and later code
     * requests.
     */
    private VerifyCodeTimeoutManager timeout_manager;
    /**
     * Taken from the launching intent and sent as it is, without trimming, in both the register
     * and code requests; step one trims it before passing it on.
     */
    private String mobile_number;

    // REQUEST
    public final static int REQUEST_REGISTER = 0xE9;
    /**
     * The codes are 0xE9 (233), 0x2D3 (723) and 0x34D (845), all distinct from the literal 5 the
     * handler also switches on.
     */
    public final static int REQUEST_UNIQUENESS = 0x2D3;
    /**
     * Replies to this code fall into the default branch of requsetOnSuccess, so no handler message
     * follows a new code.
     */
    public final static int REQUEST_VERIFY_CODE = 0x34D;

    private CloseActivityReceiver receiver = new CloseActivityReceiver(this);
    private IntentFilter filter = new IntentFilter(
            "close login and register");

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_sms_step_two);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mobile_number = getIntent().getStringExtra("mobile_number");

        this.overlay_message = new OverlayMessage(this, this);
        this.overlay_manager = new OverlayManager(
                findViewById(R.id.overlay_root), overlay_message);
        this.overlay_message
                .createInfoModel("config_messages/activity_register_sms_step_two.json");

        et_nick_name = (EditText) findViewById(R.id.et_nick_name);
        et_nick_name.setTag("et_nick_name");

        et_password = (EditText) findViewById(R.id.et_password);
        et_password.setTag("et_password");
        et_password.setOnEditorActionListener(this);

        et_validate = (EditText) findViewById(R.id.et_verifycode);
        et_validate.setTag("et_validate");

        tv_timer = (TextView) findViewById(R.id.tv_timer);
        tv_timer.setOnClickListener(this);
        // The countdown starts at once with 60, the same value passed to requestForCode when a
        // code is requested again from the timer.
        timeout_manager = new VerifyCodeTimeoutManager(tv_timer);
        timeout_manager.startTimework(60);

        findViewById(R.id.btn_register).setOnClickListener(this);

        // Unlike the other registration screens, this handler does not call handleWebMessage;
        // every message goes straight to the switch.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case REQUEST_UNIQUENESS:
                        requestRegister();
                        break;
                    case REQUEST_REGISTER:
                        // The newbie flag is set only here, after the profile from a successful
                        // registration has been stored.
                        app.setBool(R.string.key_registered_newbie, true);

                        // updateAutoMobile writes the stored profile number to the auto-complete
                        // list directly, and the listener below then also records the intent's
                        // mobile_number through updateHistory.
                        updateAutoMobile();

                        startActivity(new Intent(
                                ActivityRegisterSmsStepTwo.this,
                                HomeActivity.class));

                        // add mobile number to auto-complete
                        AutoCompleteTextViewListener actv_listener = new AutoCompleteTextViewListener();
                        actv_listener.addAutoCompleteListener(
                                ActivityRegisterSmsStepTwo.this, null, 0,
                                R.string.key_auto_complete_sign_in_mobile);
                        actv_listener.updateHistory(
                                ActivityRegisterSmsStepTwo.this, mobile_number);

                        Intent close_intent = new Intent();
                        close_intent
                                .setAction("close login and register");
                        sendBroadcast(close_intent);
                        break;
                    case ERROR_DUPLICATE: // nick name already taken
                        overlay_manager.showDuplicateMessage(REQUEST_UNIQUENESS);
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

    /**
     * Reads the number from app's stored key_user_mobile_number rather than from the field, and
     * the local variable shadows the field. A null list starts empty, and a number already present
     * returns without writing. For example, with the list ["1300"], the number "1300" leaves the
     * list unchanged, while "1311" saves ["1300","1311"].
     */
    private void updateAutoMobile() {
        String mobile_number = app.getStr(R.string.key_user_mobile_number)
                .trim();
        ArrayList<String> auto_mobile_numbers = app
                .getStrArr(R.string.key_auto_complete_sign_in_mobile);
        if (auto_mobile_numbers != null) {
            if (auto_mobile_numbers.contains(mobile_number)) {
                return;
            }
        } else {
            auto_mobile_numbers = new ArrayList<>();
        }
        auto_mobile_numbers.add(mobile_number);
        app.setStrArr(R.string.key_auto_complete_sign_in_mobile,
                auto_mobile_numbers);
    }

    /**
     * First check the verification code, then the password, then the nick
     * name. If everything is ok, send a request to check that the nick name
     * is unique.
     */
    private void requestUniquenss() {
        if (!overlay_manager.validateInput("et_validate", et_validate)) {
            return;
        }
        if (!overlay_manager.validateInput("et_password", et_password)) {
            return;
        }
        if (!overlay_manager.validateInput("et_nick_name", et_nick_name)) {
            return;
        }

        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        // Uses the same nick name endpoint as email registration, with the trimmed nick name
        // appended in encoded form.
        params.url = "user/unique/check/nick_name?v="
                + Uri.encode(et_nick_name.getText().toString().trim());
        params.request_code = REQUEST_UNIQUENESS;
        WebUtils.getInstance(this).sendRequest(params, this);
    }

    /**
     * Send a network request to register in server. Mobile number, nick name,
     * password, and verification code are all required.
     */
    private void requestRegister() {
        // The fields are validated again in the same order because this runs later from the
        // handler, and their current text goes into the body.
        if (!overlay_manager.validateInput("et_validate", et_validate))
            return;
        if (!overlay_manager.validateInput("et_password", et_password))
            return;
        if (!overlay_manager.validateInput("et_nick_name", et_nick_name))
            return;

        JSONObject json = new JSONObject();
        try {
            // Only the mobile number comes from the intent; the other three values are read from
            // the fields and trimmed.
            json.put("mobile_number", mobile_number);
            json.put("verify_code", et_validate.getText().toString().trim());
            json.put("nick_name", et_nick_name.getText().toString().trim());
            json.put("password", et_password.getText().toString().trim());

            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "post";
            params.url = "user/register/via_sms_password";
            params.request_code = REQUEST_REGISTER;
            params.data = json;

            WebUtils.getInstance(this).sendRequest(params, this);
            // The overlay is keyed by REQUEST_REGISTER and is shown only after the request has
            // been handed to WebUtils.
            overlay_manager.showStartingMessage(params.request_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a network request to generate a verify code to validate the validity
     * of mobile number provided
     */
    private void requestVerifyCode() {
        try {
            JSONObject json = new JSONObject();
            json.put("mobile_number", mobile_number);
            json.put("verify_type", 2);

            // requestForCode sends the request itself and returns whether it did. The loading
            // overlay appears only when it returns true.
            boolean sent = timeout_manager.requestForCode(this, this,
                    "sms/verify_code", json, REQUEST_VERIFY_CODE, 60);
            if (sent)
                overlay_manager.showLoading(REQUEST_VERIFY_CODE);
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
                        requestUniquenss();
                        break;
                }
                break;
        }
        return ret;
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api,
                                    int request_code) throws IOException {
        // When the base class rejects the reply, false is returned and no Message is posted.
        if (!super.requsetOnSuccess(call, result, api, request_code))
            return false;

        Message msg = handler.obtainMessage();
        msg.arg1 = request_code;

        switch (request_code) {
            case REQUEST_REGISTER:
                try {
                    JSONObject json = new JSONObject(result);
                    Users.UserBean user = Users.json2beanForSignIn(json);
                    AccountManager.setUserProfile(user, app);

                    // This repeats the arg1 value already set when the message was obtained.
                    msg.arg1 = request_code;
                    msg.what = request_code;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case REQUEST_UNIQUENESS:
                // Only a body of exactly the text true goes on to requestRegister; any other body
                // posts what 5.
                if (result.equals("true")) {
                    msg.what = REQUEST_UNIQUENESS;
                    msg.sendToTarget();
                } else {
                    msg.what = ERROR_DUPLICATE; // nick name already taken
                    handler.sendMessage(msg);
                }
                break;

            // Verification-code replies and any other request code end here without posting a
            // message.
            default:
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
                requestUniquenss();
                break;
            // Tapping the timer text requests a new verification code for the same mobile number.
            case R.id.tv_timer:
                requestVerifyCode();
                break;
        }
    }
}
