/*
 * Signs the user in with a mobile number and an SMS code. Tapping the code label checks the
 * number, starts a 60-step countdown on a background Timer and posts a verify_code request.
 * Tapping sign-in, or pressing Done in the code field, checks both fields and posts a session
 * request. Timer ticks, timeouts and a successful login all reach the UI through one Handler,
 * which shows the seconds left, restores the label, or stores the profile and opens the home
 * screen. onCreateView must run before any click, since it builds the handler, the overlays and
 * the views.
 */
package com.pelredor.neo.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.App;
import com.pelredor.neo.HomeActivity;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Models.Users;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.RegisterActivity;
import com.pelredor.neo.Utils.AccountManager;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On this fragment, user can continue using this app by signing in with
 * mobile number.
 */
public class SignInViaMobileFragment extends BaseFragment
        implements TextView.OnEditorActionListener {

    /**
     * Request codes passed to WebUtils and handed back to requsetOnSuccess to tell the two server
     * calls apart; REQUEST_LOGIN_IN is also used as a Handler what value.
     */
    public static final int REQUEST_GET_CODE = 100;
    public static final int REQUEST_LOGIN_IN = 101;

    /**
     * Handler message kinds posted by the countdown task; their values differ from the request
     * codes, so one switch can serve both.
     */
    public static final int TIME_OUT = 200;
    public static final int UPDATE_TIMER = 201;

    /**
     * Set when a countdown starts and cleared only by TIME_OUT or by a failed number check, so
     * repeated taps during the countdown start no extra timers or requests.
     */
    private boolean is_waiting_for_code;

    private AutoCompleteTextView actv_mobile_number;
    private EditText et_validate;
    private TextView tv_validate_code;


    public static SignInViaMobileFragment newInstance() {
        return new SignInViaMobileFragment();
    }

    public SignInViaMobileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_sign_in_via_mobile,
                container, false);

        // The overlay objects are built first so that validateInput and showStartingMessage in the
        // click paths have their rules loaded from the JSON config.
        overlay_message = new OverlayMessage(getActivity(), this);
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/fragment_sign_in_via_mobile.json");

        // Created on the main thread, so messages sent from the Timer thread are handled where
        // views may be updated.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // handleWebMessage sees every message first; the switch below acts only on this
                // fragment's three codes.
                handleWebMessage(msg);
                super.handleMessage(msg);
                int arg1 = msg.arg1;

                switch (msg.what) {

                    // update countdown
                    case UPDATE_TIMER:
                        // arg1 holds the seconds left, so the first tick shows "60s" and the last
                        // shows "1s".
                        if (tv_validate_code != null) tv_validate_code.setText(msg.arg1 + "s");
                        break;

                    // time's out
                    case TIME_OUT:
                        is_waiting_for_code = false;
                        if (tv_validate_code != null)
                            tv_validate_code.setText(R.string.get_validate_code);
                        break;

                    // login
                    case REQUEST_LOGIN_IN:
                        // The flag is stored before leaving, and the activity is finished so Back
                        // does not return to the sign-in screen.
                        app.setBool(R.string.key_registered_newbie, true);
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().finish();
                        break;
                }
            }
        }; // end of handler

        // app is assigned before any message can arrive, and the handler reads it only on a
        // successful login.
        app = (App)getContext().getApplicationContext();
        TextView logo = (TextView)view.findViewById(R.id.logo);
        logo.setTypeface(app.getTypeface());
        logo.setText(R.string.icon_logo);

        // init views
        actv_mobile_number = (AutoCompleteTextView)view.findViewById(R.id.actv_mobile_number);
        et_validate = (EditText)view.findViewById(R.id.et_validate);
        tv_validate_code = (TextView)view.findViewById(R.id.tv_validate_code);

        // listeners
        tv_validate_code.setOnClickListener(this);
        et_validate.setOnEditorActionListener(this);
        view.findViewById(R.id.btn_sign_in).setOnClickListener(this);
        view.findViewById(R.id.tv_hv_no_account).setOnClickListener(this);

        return view;

    } // end of fun onCreateView

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {

            case R.id.tv_hv_no_account:
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                getActivity().finish();
                break;

            case R.id.btn_sign_in:
                requestLogin();
                break;

            case R.id.tv_validate_code:

                // The guard is set before validation and reset if the number fails, so the user
                // can tap again after correcting it.
                if (is_waiting_for_code) break;
                is_waiting_for_code = true;

                if (!overlay_manager.validateInput("actv_mobile_number", actv_mobile_number)) {
                    is_waiting_for_code = false;
                    break;
                }

                // on count down
                final Timer timer = new Timer(false);
                TimerTask timer_task = new TimerTask() {
                    // Runs from 60 down to 1, sending one UPDATE_TIMER per second. On the 61st
                    // run, about 60 s after the tap because the first run is immediate, it sends
                    // TIME_OUT and cancels the timer.
                    int count = 60;

                    @Override
                    public void run() {
                        if (count > 0) {
                            Message msg = handler.obtainMessage();
                            msg.what = UPDATE_TIMER;
                            msg.arg1 = count;
                            handler.sendMessage(msg);
                            count--;
                        } else if (count == 0) {
                            handler.sendEmptyMessage(TIME_OUT);
                            timer.cancel();
                        }
                    }
                };
                // No initial delay, then a 1000 ms period.
                timer.schedule(timer_task, 0, 1000);

                // request code
                JSONObject json = new JSONObject();
                try {
                    json.put("mobile_number", actv_mobile_number.getText().toString().trim());
                    // The countdown is already running when this request is sent, so it continues
                    // even if the request fails.
                    json.put("verify_type", 3);

                    WebUtils.Request_params params = new WebUtils.Request_params();
                    params.api = "rapi";
                    params.method = "post";
                    params.url = "sms/verify_code";
                    params.request_code = REQUEST_GET_CODE;
                    params.data = json;
                    // The fragment is the callback, and a REQUEST_GET_CODE result needs no further
                    // handling in requsetOnSuccess.
                    WebUtils.getInstance(getActivity()).sendRequest(params, this);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }

    } // end of fun onClick

    private void requestLogin() {

        // validate input
        if (    overlay_manager.validateInput("et_validate", et_validate)
                && overlay_manager.validateInput("actv_mobile_number", actv_mobile_number)) {

            // login
            JSONObject json = new JSONObject();
            try {
                json.put("mobile_number", actv_mobile_number.getText().toString().trim());
                json.put("verify_code", et_validate.getText().toString().trim());

                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "post";
                params.url = "user/session/via_sms";
                params.request_code = REQUEST_LOGIN_IN;
                params.data = json;
                // The reply comes back to requsetOnSuccess tagged with REQUEST_LOGIN_IN.
                WebUtils.getInstance(getActivity()).sendRequest(params, this);

                // Shows the overlay message tied to this request code while the login call is
                // pending.
                overlay_manager.showStartingMessage(params.request_code);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } // end of validate input if

    } // end of fun requestLogin

    /**
     * Web request is failed.
     * @param call call of this request
     * @param e The exception thrown from OkHttp
     * @return true, if the error is handled completely
     * */
    @Override
    public boolean requestOnError(Call call, IOException e) {
        // Returns true after the base handling, telling the caller the error needs nothing more.
        super.requestOnError(call, e);
        return true;
    }

    /**
     * Web request is executed successfully.
     * @param call call of this request
     * @param result string data from server
     * @param api api the request was sent to
     * @param request_code used to figure out what kind of request is this
     * @throws IOException
     * @return false, if the base class did not accept the result
     * */
    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {

        // Only results the base class accepts go on to be parsed here.
        if (!super.requsetOnSuccess(call, result, api, request_code)) return false;

        // The message is obtained for every result, but it is sent only on the login path.
        Message msg = handler.obtainMessage();
        switch (request_code) {

            case REQUEST_LOGIN_IN:
                try {
                    JSONObject json = new JSONObject(result);
                    // The profile is read from the response's "user_info" object and stored. A
                    // missing key or malformed JSON is caught, and then no navigation message is
                    // sent.
                    Users.UserBean user = Users.json2beanForSignIn(json.getJSONObject("user_info"));
                    AccountManager.setUserProfile(user, app);
                    // what is set to REQUEST_LOGIN_IN so that the Handler's switch opens the home
                    // screen on the thread that owns the views.
                    msg.arg1 = request_code;
                    msg.what = request_code;
                    handler.sendMessage(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case REQUEST_GET_CODE:
                break;
        }

        return true;
    } // end of fun requsetOnSuccess

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        // Only the Done action from the code field starts a login; every other case returns false
        // so default editor handling goes on.
        if (     textView.getId() == R.id.et_validate
                && actionId == EditorInfo.IME_ACTION_DONE) {

            requestLogin();
            return true;

        } else return false;
    } // end of fun onEditorAction
}
