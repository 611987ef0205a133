/*
 * Signs a user in with email and password and, on success, records the email for autocomplete and
 * opens the home screen. Emails saved by earlier sign-ins fill the email field's dropdown. The
 * sign-in button, or Done on the password field, sends the credentials. requsetOnSuccess reads the
 * user_info object from the response, saves the profile and posts to the handler made in
 * onCreateView, which switches screens. A forgot-password link opens a DialogInput whose
 * completion starts ResetItemsActivity, and the register link opens RegisterActivity and finishes
 * this one.
 */
package com.pelredor.neo.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.App;
import com.pelredor.neo.Dialogs.DialogInput;
import com.pelredor.neo.HomeActivity;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Models.Users;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.RegisterActivity;
import com.pelredor.neo.ResetItemsActivity;
import com.pelredor.neo.Utils.AccountManager;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInViaEmailFragment extends BaseFragment implements TextView.OnEditorActionListener, DialogInput.OnInputComplete, View.OnFocusChangeListener {

    private EditText et_password;

    public static final int REQUEST_LOGIN = 100;

    private AutoCompleteTextView actv_email;
    /**
     * Kept from onCreateView so the dialog can be shown later with the same manager.
     */
    private FragmentManager fm;
    /**
     * Created on first use and reused for later taps.
     */
    private DialogInput dialog_input;


    public static SignInViaEmailFragment newInstance() {
        return new SignInViaEmailFragment();
    }

    public SignInViaEmailFragment() {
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

        fm = getFragmentManager();

        View view = inflater.inflate(R.layout.fragment_sign_in_via_email, container, false);
        overlay_message = new OverlayMessage(getActivity(), this);
        overlay_manager = new OverlayManager(view.findViewById(R.id.overlay_root), overlay_message);
        overlay_message.createInfoModel("config_messages/fragment_sign_in_via_email.json");

        app = (App) getContext().getApplicationContext();

        TextView logo = (TextView) view.findViewById(R.id.logo);
        logo.setTypeface(app.getTypeface());
        logo.setText(R.string.icon_logo);

        actv_email = (AutoCompleteTextView) view.findViewById(R.id.actv_email);
        actv_email.setTag("actv_email");
        // The email field also gets an editor listener, but onEditorAction acts only on the
        // password field, so Done on email falls through to default handling.
        actv_email.setOnEditorActionListener(this);

        // Offer previously used e-mails as completions
        ArrayList<String> history_emails = app.getStrArr(R.string.key_auto_complete_sign_in_emails);
        // With no saved list the field gets no adapter and shows no suggestions; otherwise the
        // list is copied into an array in stored order for the adapter.
        if (history_emails != null) {
            String[] h_emails = new String[history_emails.size()];
            int email_count = 0;
            for (String email : history_emails) {
                h_emails[email_count] = email;
                email_count++;
            }
            ArrayAdapter<String> email_adapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_dropdown_item_1line, h_emails);
            actv_email.setAdapter(email_adapter);
        }


        et_password = (EditText) view.findViewById(R.id.et_password);
        et_password.setTag("et_password");
        et_password.setOnEditorActionListener(this);

        view.findViewById(R.id.tv_forget).setOnClickListener(this);
        view.findViewById(R.id.sign_in_button).setOnClickListener(this);
        view.findViewById(R.id.tv_hv_no_account).setOnClickListener(this);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Processing stops when handleWebMessage returns false; otherwise REQUEST_LOGIN
                // leads to the home screen and every other code is ignored.
                if (!handleWebMessage(msg)) return;

                switch (msg.what) {
                    case REQUEST_LOGIN:
                        // The flag and the suggestion list are saved before finish, because this
                        // fragment goes away with its activity.
                        app.setBool(R.string.key_registered_newbie, true);
                        updateAutoEmails();
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().finish();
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

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.sign_in_button:
                requestSignIn();
                break;
            case R.id.tv_hv_no_account:
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                getActivity().finish();
                break;
            case R.id.tv_forget:
                sendEmailToResetPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Each call replaces the dialog's arguments with type 0 and the title, hint and description
     * strings. The result comes back through onInputComplete because this fragment is set as the
     * dialog's listener.
     */
    private void sendEmailToResetPassword() {
        if (dialog_input == null) dialog_input = new DialogInput();

        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        bundle.putString("title", getString(R.string.dialog_title_get_verify_code_via_email));
        bundle.putString("hint", getString(R.string.dialog_hint_fill_in_email));
        bundle.putString("description", getString(R.string.dialog_message_have_verfiy_code_already));
        dialog_input.setArguments(bundle);
        dialog_input.setOnInputComplete(this);
        dialog_input.show(fm, DialogInput.class.getName());

    }

    private void requestSignIn() {
        // Email is checked, then password; the first failure stops validation, and no request is
        // sent.
        if (overlay_manager.validateInput("actv_email", actv_email) && overlay_manager.validateInput("et_password", et_password)) {
            JSONObject json = new JSONObject();
            try {
                // The email is lowercased, matching the form kept by updateAutoEmails.
                json.put("email", actv_email.getText().toString().trim().toLowerCase());
                json.put("password", et_password.getText().toString().trim());
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "post";
                params.url = "user/session/via_email";
                params.request_code = REQUEST_LOGIN;
                params.data = json;
                WebUtils.getInstance(getActivity()).sendRequest(params, this);
                overlay_manager.showStartingMessage(params.request_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        // Only when BaseFragment accepts the response. A login body must hold a non-null user_info
        // object; only then is the profile saved and REQUEST_LOGIN posted. A missing or null
        // user_info and a parse failure both post what 6 instead, with arg1 still the request
        // code, so the handler skips the login path.
        if (super.requsetOnSuccess(call, result, api, request_code)) {
            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;
            switch (request_code) {
                case REQUEST_LOGIN:
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("user_info") && !json.isNull("user_info")) {
                            Users.UserBean user = Users.json2beanForSignIn(json.getJSONObject("user_info"));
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
                default:
                    break;
            }

            return true;
        } else return false;
    }


    @Override
    public boolean requestOnError(Call call, IOException e) {
        super.requestOnError(call, e);
        // Returns true whatever BaseFragment answers.
        return true;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (textView.getId()) {
            case R.id.et_password:
                // Done on the password field submits and consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requestSignIn();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onInputComplete(int type, String text) {
        Intent intent = new Intent(getActivity(), ResetItemsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.reset_password));
        bundle.putString("hint_upper", getString(R.string.prompt_validate_code));
        bundle.putString("hint_middle", getString(R.string.prompt_password));
        bundle.putString("hint_lower", getString(R.string.prompt_email));
        bundle.putInt("type", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Runs on both gaining and losing focus, since hasFocus is not checked; the dropdown opens
        // only when the field holds non-blank text.
        if (view.getId() == R.id.actv_email) {
            if (actv_email.getText().toString().trim().length() > 0)
                actv_email.showDropDown();
        }
    }
}
