/*
 * Registers a user by mobile number and SMS verification code, then opens the home screen. Tapping
 * the code link validates the number, starts a 60-second countdown shown in that link and posts a
 * code request. The register button, or Done on the code field, posts the number and code.
 * Responses arrive in requsetOnSuccess, which saves the profile and forwards a Message to the
 * handler created in onCreateView. The countdown's timer thread posts to the same handler, so view
 * updates run on that handler's thread, and is_waiting_for_code keeps to one countdown at a time.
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
import com.pelredor.neo.ActivityLoginEmail;
import com.pelredor.neo.Utils.AccountManager;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterViaMobileFragment extends BaseFragment implements TextView.OnEditorActionListener {

    private AutoCompleteTextView actv_mobile_number;
    private EditText et_validate;
    private TextView tv_validate_code;
    /**
     * Set when a countdown starts and cleared on validation failure or TIME_OUT; while it is set,
     * taps on the code link are ignored.
     */
    private boolean is_waiting_for_code;

    /**
     * Message.what values for the countdown; they differ from the request codes below because both
     * kinds go to the one handler.
     */
    public static final int TIME_OUT = 200;
    public static final int UPDATE_TIMER = 201;


    /**
     * REQUEST_GET_CODE only tags the code request; requsetOnSuccess posts no message for it.
     */
    public static final int REQUEST_GET_CODE = 100;
    public static final int REQUEST_REGISTER = 101;

    public static RegisterViaMobileFragment newInstance() {
        return new RegisterViaMobileFragment();
    }

    public RegisterViaMobileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_via_sms, container, false);
        overlay_message = new OverlayMessage(getActivity(), this);
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/fragment_sign_in_via_mobile.json");

        // The handler uses app, which is assigned a few lines below; that works because its
        // messages are dispatched only after this method returns on the same thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleWebMessage(msg);
                super.handleMessage(msg);

                int type = msg.arg1;

                switch (msg.what) {
                    case UPDATE_TIMER:
                        if (tv_validate_code != null) {
                            // For UPDATE_TIMER, arg1 holds the seconds left, so a value of 60
                            // shows "60s".
                            tv_validate_code.setText(msg.arg1 + "s");
                        }
                        break;
                    case TIME_OUT:
                        // TIME_OUT clears the flag so the link accepts taps again and restores its
                        // label.
                        is_waiting_for_code = false;
                        if (tv_validate_code != null) {
                            tv_validate_code.setText(R.string.get_validate_code);
                        }
                        break;
                    case REQUEST_REGISTER:
                        // The flag is set before the home screen starts and this activity
                        // finishes.
                        app.setBool(R.string.key_registered_newbie, true);
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().finish();
                        break;
                    default:
                        break;
                }
            }
        };


        app = (App) getContext().getApplicationContext();

        TextView logo = (TextView) view.findViewById(R.id.logo);
        logo.setTypeface(app.getTypeface());
        logo.setText(R.string.icon_logo);

        actv_mobile_number = (AutoCompleteTextView) view.findViewById(R.id.actv_mobile_number);
        et_validate = (EditText) view.findViewById(R.id.et_validate);

        tv_validate_code = (TextView) view.findViewById(R.id.tv_validate_code);
        tv_validate_code.setOnClickListener(this);
        et_validate.setOnEditorActionListener(this);
        view.findViewById(R.id.btn_sign_in).setOnClickListener(this);
        view.findViewById(R.id.tv_hv_account).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The button with this id submits the registration on this screen.
            case R.id.btn_sign_in:
                requestLogin();
                break;
            case R.id.tv_hv_account:
                startActivity(new Intent(getActivity(), ActivityLoginEmail.class));
                getActivity().finish();
                break;
            case R.id.tv_validate_code:
                // A tap while a countdown is running does nothing.
                if (!is_waiting_for_code) {
                    is_waiting_for_code = true;
                    // The flag is set first and cleared if the number fails validation, so no
                    // timer or request starts for a bad number.
                    if (!overlay_manager.validateInput("actv_mobile_number", actv_mobile_number)) {
                        is_waiting_for_code = false;
                        return;
                    }
                    // Counts down 60 seconds before another code may be requested
                    final Timer timer = new Timer(false);
                    TimerTask timer_task = new TimerTask() {
                        // With a first run at 0 ms and a 1000 ms period, the runs at 0 to 59 s
                        // post 60 down to 1 as UPDATE_TIMER, and the run at 60 s posts TIME_OUT.
                        // Only the timer thread touches count.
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
                                // Stops this task and ends the non-daemon Timer thread.
                                cancel();
                                timer.cancel();
                            }
                        }
                    };


                    // The countdown starts before the request is built and runs its full 60
                    // seconds whatever the request's result.
                    timer.schedule(timer_task, 0, 1000);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("mobile_number", actv_mobile_number.getText().toString().trim());
                        json.put("verify_type", 2);
                        WebUtils.Request_params params = new WebUtils.Request_params();
                        params.api = "rapi";
                        params.method = "post";
                        params.url = "sms/verify_code";
                        params.request_code = REQUEST_GET_CODE;
                        params.data = json;
                        WebUtils.getInstance(getActivity()).sendRequest(params, this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void requestLogin() {
        // The code is checked before the number, and the first failure stops validation, so
        // nothing is sent unless both pass.
        if (overlay_manager.validateInput("et_validate", et_validate) && overlay_manager.validateInput("actv_mobile_number", actv_mobile_number)) {
            JSONObject json = new JSONObject();
            try {
                json.put("mobile_number", actv_mobile_number.getText().toString().trim());
                json.put("verify_code", et_validate.getText().toString().trim());
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "post";
                params.url = "user/register/via_sms";
                params.request_code = REQUEST_REGISTER;
                params.data = json;
                WebUtils.getInstance(getActivity()).sendRequest(params, this);
                // The starting overlay is keyed by the same request code as the request.
                overlay_manager.showStartingMessage(params.request_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        // Returns true whatever BaseFragment answers.
        super.requestOnError(call, e);
        return true;
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        // Only REQUEST_REGISTER posts a message. The body is parsed as the user object itself and
        // the profile saved, then the code goes in both what and arg1. A JSONException posts
        // nothing, so the screen stays in place.
        if (super.requsetOnSuccess(call, result, api, request_code)) {
            Message msg = handler.obtainMessage();

            switch (request_code) {
                case REQUEST_REGISTER:
                    try {
                        JSONObject json = new JSONObject(result);
                        Users.UserBean user = Users.json2beanForSignIn(json);
                        AccountManager.setUserProfile(user, app);
                        msg.arg1 = request_code;
                        msg.what = request_code;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;

            }

            return true;
        } else return false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Done on the code field submits and consumes the action; any other action or field
        // returns false, so default editor handling continues.
        switch (textView.getId()) {
            case R.id.et_validate:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requestLogin();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
