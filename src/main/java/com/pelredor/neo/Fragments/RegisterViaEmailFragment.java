/*
 * Lets a new user register with an email address, password and nickname, then opens the home
 * screen once the server accepts it. Field input passes through OverlayManager validation into
 * WebUtils requests tagged with one of the REQUEST_ codes. Responses return through
 * requsetOnSuccess, which turns them into Messages for the handler built in onCreateView, and that
 * handler does the screen work. Leaving the email or nickname field triggers a server uniqueness
 * check; a negative answer shows a duplicate message. onCreateView must run before any click,
 * focus or response callback, because it creates the overlay objects, the app reference and the
 * handler those callbacks use.
 */
package com.pelredor.neo.Fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterViaEmailFragment extends BaseFragment implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

    /**
     * Request codes travel in the WebUtils params and come back in requsetOnSuccess, where they
     * are reused as Message.what values, so the three must stay distinct within this fragment.
     */
    public static final int REQUEST_REGISTER = 100;
    public static final int REQUEST_VALIDATE_EMAIL = 101;
    public static final int REQUEST_VALIDATE_NICK_NAME = 102;


    private EditText et_nick_name;
    private EditText et_email;
    private EditText et_password;
    /**
     * True while the fragment is not visible to the user; set by setUserVisibleHint and read by
     * onFocusChange to skip uniqueness checks for a screen the user cannot see.
     */
    private boolean hidden;

    public RegisterViaEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The register button submits the form; the have-account link opens email sign-in and
        // finishes the current activity, so Back does not return here.
        switch (view.getId()) {
            case R.id.register_button:
                sendRequest();
                break;
            case R.id.tv_hv_account:
                startActivity(new Intent(getActivity(), ActivityLoginEmail.class));
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_register_via_email, container, false);
        // The overlay objects are made per view, and the info model is loaded here before any
        // request can be sent, since validation and the loading and duplicate messages go through
        // them.
        overlay_message = new OverlayMessage(getActivity(), this);
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/fragment_register_via_email.json");

        app = (App) getContext().getApplicationContext();

        TextView logo = (TextView) view.findViewById(R.id.logo);
        logo.setTypeface(app.getTypeface());
        logo.setText(R.string.icon_logo);

        et_email = (EditText) view.findViewById(R.id.et_email);
        // Each tag equals the key later passed to validateInput for that field.
        et_email.setTag("et_email");
        et_password = (EditText) view.findViewById(R.id.et_password);
        et_password.setTag("et_password");
        et_nick_name = (EditText) view.findViewById(R.id.et_nick_name);
        et_nick_name.setTag("et_nick_name");
        // Only the nickname field, the last in the form, submits on the keyboard's Done action;
        // only email and nickname get focus listeners because only they have server uniqueness
        // checks.
        et_nick_name.setOnEditorActionListener(this);

        view.findViewById(R.id.tv_hv_account).setOnClickListener(this);
        view.findViewById(R.id.register_button).setOnClickListener(this);
        et_email.setOnFocusChangeListener(this);
        et_nick_name.setOnFocusChangeListener(this);


        // Built with the no-argument constructor, so it binds to the looper of the thread running
        // onCreateView; response callbacks post Messages here instead of touching views
        // themselves.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // handleWebMessage runs for every message and its return value is ignored, so the
                // switch below always runs as well.
                handleWebMessage(msg);

                switch (msg.what) {
                    case REQUEST_REGISTER:
                        // The suggestion list is saved before the home screen starts, because
                        // finish ends this screen right after.
                        updateAutoEmails();
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().finish();
                        break;
                    case REQUEST_VALIDATE_EMAIL:
                    case REQUEST_VALIDATE_NICK_NAME:
                        // The Message.what value, 101 or 102, tells showDuplicateMessage which
                        // field is already taken.
                        overlay_manager.showDuplicateMessage(msg.what);
                        break;
                    default:
                        break;

                }
            }
        };

        return view;
    }

    private void updateAutoEmails() {
        String email = app.getStr(R.string.key_user_email).trim().toLowerCase();
        ArrayList<String> auto_emails = app.getStrArr(R.string.key_auto_complete_sign_in_emails);
        if (auto_emails != null) {
            if (auto_emails.contains(email)) return;
        } else {
            auto_emails = new ArrayList<>();
        }
        auto_emails.add(email);
        app.setStrArr(R.string.key_auto_complete_sign_in_emails, auto_emails);
    }

    private void sendRequest() {

        // The && chain checks email, then password, then nickname and stops at the first failure,
        // so a request is sent only when all three pass.
        if (overlay_manager.validateInput("et_email", et_email) && overlay_manager.validateInput("et_password", et_password)
                && overlay_manager.validateInput("et_nick_name", et_nick_name)) {

            try {
                JSONObject json = new JSONObject();
                // The email is lowercased like the value kept by updateAutoEmails; password and
                // nickname are only trimmed.
                json.put("email", et_email.getText().toString().trim().toLowerCase());
                json.put("password", et_password.getText().toString().trim());
                json.put("nick_name", et_nick_name.getText().toString().trim());
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "post";
                params.url = "user/register/via_email";
                params.request_code = REQUEST_REGISTER;
                params.data = json;
                WebUtils.getInstance(getActivity()).sendRequest(params, this);
                // The loading overlay is shown after the request is handed to WebUtils and is
                // keyed by the same request code.
                overlay_manager.showLoading(params.request_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        hidden = !isVisibleToUser;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        return super.requestOnError(call, e);
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        // Work happens only when BaseFragment accepts the response; otherwise false is returned
        // and no message is posted. arg1 carries the request code on every message sent from here.
        if (super.requsetOnSuccess(call, result, api, request_code)) {
            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;

            switch (request_code) {
                case REQUEST_REGISTER:
                    try {
                        // The register body is parsed as the user object itself, and the profile
                        // is saved before the handler is told. A parse failure posts nothing, so
                        // the screen stays as it is.
                        JSONObject json = new JSONObject(result);
                        Users.UserBean user = Users.json2beanForSignIn(json);
                        AccountManager.setUserProfile(user, app);
                        msg.what = request_code;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_VALIDATE_EMAIL:
                    // Only the exact body "false" means the value is taken; any other body posts
                    // nothing.
                    if (result.equals("false")) {
                        msg.what = REQUEST_VALIDATE_EMAIL;
                        msg.sendToTarget();
                    }
                    break;
                case REQUEST_VALIDATE_NICK_NAME:
                    if (result.equals("false")) {
                        msg.what = REQUEST_VALIDATE_NICK_NAME;
                        msg.sendToTarget();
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
        switch (textView.getId()) {
            case R.id.et_nick_name:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendRequest();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Acts only when a field loses focus while the fragment is visible; a field that fails
        // local validation is not checked on the server.
        if (hasFocus || hidden) return;
        switch (view.getId()) {
            case R.id.et_email:
                if (overlay_manager.validateInput("et_email", et_email)) {
                    WebUtils.Request_params params = new WebUtils.Request_params();
                    params.api = "rapi";
                    params.method = "get";
                    // The value is URL encoded before it is added to the query string.
                    params.url = "user/unique/check/email?v=" + Uri.encode(et_email.getText().toString().trim());
                    params.request_code = REQUEST_VALIDATE_EMAIL;
                    WebUtils.getInstance(getActivity()).sendRequest(params, this);
                }
                break;
            case R.id.et_nick_name:
                if (overlay_manager.validateInput("et_nick_name", et_nick_name)) {
                    WebUtils.Request_params params = new WebUtils.Request_params();
                    params.api = "rapi";
                    params.method = "get";
                    // Same pattern as the email check, with the trimmed nickname URL-encoded into
                    // the v parameter.
                    params.url = "user/unique/check/nick_name?v=" + Uri.encode(et_nick_name.getText().toString().trim());
                    params.request_code = REQUEST_VALIDATE_NICK_NAME;
                    WebUtils.getInstance(getActivity()).sendRequest(params, this);
                }
                break;
            default:
                break;
        }
    }
}
