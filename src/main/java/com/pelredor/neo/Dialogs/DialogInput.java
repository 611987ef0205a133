/*
 * Shows a full-width dialog at the bottom of the screen that takes one line of text and sends it
 * as a web request whose shape depends on the type read from the fragment arguments: an email
 * verification-code request, forwarding a dblog with tags, or editing a forwarded dblog's tags.
 * onAttach fills the type and display texts before onCreateDialog builds the views. The OK button
 * calls sendRequest, which validates the input and posts JSON through WebUtils with a request
 * code. On success, requsetOnSuccess turns that code into a Message for the handler made in
 * onCreateDialog. The handler shows a success message, clears the input, dismisses the dialog and
 * reports to the OnInputComplete listener.
 */
package com.pelredor.neo.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.Models.Dbg;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onEditorAction is implemented, but it returns false, so editor actions get no handling of their
 * own here.
 */
public class DialogInput extends BaseWebDialogFragment implements TextView.OnEditorActionListener {

    /**
     * Request codes go to WebUtils as request_code, come back in requsetOnSuccess, and are reused
     * as Message.what values in the handler.
     */
    public static final int REQUEST_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL     = 100;
    public static final int REQUEST_FORWARD_DBLOG                                    = 101;
    public static final int REQUEST_EDIT_DBLOG                                       = 102;

    /**
     * Type values come from the "type" argument and select the request built in sendRequest. They
     * are also the type passed to OnInputComplete. With no "type" argument the field stays 0,
     * which is the email-code type.
     */
    public static final int TYPE_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL        = 0;
    public static final int TYPE_FORWARD_DBLOG                                       = 1;
    public static final int TYPE_EDIT_FORWARDED_DBLOG                                = 2;

    private int                       type;
    private String                    others;
    private DialogElements            dialog_elements;
    private EditText                  et_input;
    private CheckBox                  cb;
    private TextView                  tv_description;
    /**
     * Needed by the forward and edit types. When rebuilt from saved state it holds only the id,
     * the tags and the have_content flag.
     */
    private Dbg.DblogBean      dblog_bean;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null, false);
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        Window dialog_window = dialog.getWindow();
        WindowManager.LayoutParams window_manager_params = dialog_window.getAttributes();
        // Anchors the window to the bottom edge and stretches it to the full screen width.
        window_manager_params.gravity = Gravity.BOTTOM;
        window_manager_params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog_window.setAttributes(window_manager_params);

        TextView tv_title = (TextView) root.findViewById(R.id.tv_title);
        // With no title argument, the title keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(dialog_elements.title)) {
            tv_title.setText(dialog_elements.title);
        }

        tv_description = (TextView) root.findViewById(R.id.tv_description);
        if (!TextUtils.isEmpty(dialog_elements.description)) {
            tv_description.setVisibility(View.VISIBLE);
            // Only the email-code type reacts to this click, in onDescriptionClick; for other
            // types the description is just text.
            tv_description.setOnClickListener(this);
            tv_description.setText(dialog_elements.description);
        } else {
            tv_description.setVisibility(View.GONE);
        }

        et_input = (EditText) root.findViewById(R.id.et_input);
        // This tag is the same key that sendRequest passes to validateInput with this field.
        et_input.setTag("et_input");
        if (!TextUtils.isEmpty(dialog_elements.hint_text)) {
            et_input.setHint(dialog_elements.hint_text);
        } else {
            // An empty hint clears any hint the layout may define, so a missing argument shows no
            // hint at all.
            et_input.setHint("");
        }

        cb = (CheckBox) root.findViewById(R.id.cb);
        if (!TextUtils.isEmpty(dialog_elements.checkbox_message)) {
            cb.setVisibility(View.VISIBLE);
            cb.setText(dialog_elements.checkbox_message);
        } else {
            cb.setVisibility(View.GONE);
        }


        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // A Handler built without a Looper binds to the thread running onCreateDialog, the main
        // thread. So web callbacks reach the views through messages posted here.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Every message goes to handleWebMessage first, including what == 2 from a
                // non-numeric forward result; only the three request codes are handled below.
                handleWebMessage(msg);

                switch (msg.what) {

                    case REQUEST_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL:
                        overlay_manager.showSuccessMessage(msg.arg1);
                        // The text is read before it is cleared, so the listener receives the
                        // trimmed email that was sent.
                        String input = et_input.getText().toString().trim();
                        et_input.setText("");
                        dismissAllowingStateLoss();
                        if (onOnInputComplete != null) {
                            onOnInputComplete.onInputComplete(TYPE_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL,
                                    input);
                        }
                        break;
                    case REQUEST_FORWARD_DBLOG:
                        overlay_manager.showSuccessMessage(msg.arg1);
                        et_input.setText("");
                        cb.setChecked(false);
                        dismissAllowingStateLoss();
                        if (onOnInputComplete != null) {
                            // arg2 holds the numeric id that requsetOnSuccess parsed from the
                            // forward response body.
                            onOnInputComplete.onInputComplete(DialogInput.TYPE_FORWARD_DBLOG, "" + msg.arg2);
                        }
                        break;
                    case REQUEST_EDIT_DBLOG:
                        overlay_manager.showSuccessMessage(msg.arg1);
                        et_input.setText("");
                        dismissAllowingStateLoss();
                        if (onOnInputComplete != null) {
                            // The edit response body is not parsed, so the listener gets the id of
                            // the dblog that was edited.
                            onOnInputComplete.onInputComplete(DialogInput.TYPE_EDIT_FORWARDED_DBLOG, "" + dblog_bean._id);
                        }
                        break;
                }
            }
        };

        overlay_message = new OverlayMessage(getActivity(), this);
        overlay_manager = new OverlayManager(overlay_message, getActivity());

        // Restores the dblog only when setDblogBean was not called on this instance, such as after
        // recreation. It reads the same three keys that onSaveInstanceState writes.
        if (dblog_bean == null && savedInstanceState != null && savedInstanceState.containsKey("dblog_id")) {
            dblog_bean = new Dbg.DblogBean();
            dblog_bean._id = savedInstanceState.getInt("dblog_id");
            dblog_bean.tags = StringTools.string2list(savedInstanceState.getString("dblog_tags"));
            dblog_bean.have_content = savedInstanceState.getBoolean("dblog_have_content");
        }

        // type was set in onAttach, which runs before onCreateDialog, so the right preset and info
        // model are chosen here.
        switch (type) {
            case TYPE_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL:
                overlay_message.createInfoModel(
                        "config_messages/dialog_get_verify_code_via_email.json");
                break;
            case TYPE_FORWARD_DBLOG:
                // For the forward and edit types, setDblogBean must be called before the dialog is
                // shown; a dialog made again after a turn takes the dblog back from its saved state.
                et_input.setText(StringTools.list2string(dblog_bean.tags));
                // The info model is loaded from a JSON asset path that is specific to each type.
                overlay_message.createInfoModel(
                        "config_messages/dialog_forward_dblog.json");
                break;
            case TYPE_EDIT_FORWARDED_DBLOG:
                et_input.setText(StringTools.list2string(dblog_bean.tags));
                overlay_message.createInfoModel(
                        "config_messages/dialog_edit_forwarded_dblog.json");
                break;
        }
        return dialog;
    }

    /**
     * The listener is optional: each call site checks it for null before use.
     */
    private OnInputComplete onOnInputComplete;

    public void setOnInputComplete(OnInputComplete o) {
        onOnInputComplete = o;
    }

    public void setDblogBean(Dbg.DblogBean bean) {
        dblog_bean = bean;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no dblog (the email-code type), nothing is saved, and the restore in onCreateDialog
        // is skipped.
        if (dblog_bean != null) {
            outState.putInt("dblog_id", dblog_bean._id);
            // Tags are flattened with list2string and rebuilt with string2list when the dialog is
            // made again.
            outState.putString("dblog_tags", StringTools.list2string(dblog_bean.tags));
            outState.putBoolean("dblog_have_content", dblog_bean.have_content);
        }
    }

    private void sendRequest() {
        // If validation fails, no request is sent and no starting message is shown.
        if (overlay_manager.validateInput("et_input", et_input)) {
            JSONObject json = null;
            try {
                json = new JSONObject();
                WebUtils.Request_params request_params = new WebUtils.Request_params();
                request_params.api = "rapi";

                switch (type) {
                    case TYPE_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL:
                        json.put("verify_type", 0);
                        json.put("email", et_input.getText().toString().trim());
                        request_params.method = "post";
                        request_params.url = "email/verify_code";
                        request_params.request_code = REQUEST_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL;
                        break;
                    case TYPE_FORWARD_DBLOG:
                        json.put("have_content", dblog_bean.have_content);
                        // full-width commas are accepted as tag separators too
                        String [] tags_str = et_input.getText().toString().replaceAll("，", ",").split(",");
                        JSONArray json_arr = new JSONArray();
                        for (String t : tags_str) {
                            json_arr.put(t);
                        }
                        json.put("tags", json_arr);
                        json.put("create_via", 200);
                        // "hidden" is added only when the box is ticked; otherwise the key is left
                        // out of the body.
                        if (cb.isChecked()) {
                            json.put("hidden", true);
                        }
                        request_params.url = "forwards/dblogs/" + dblog_bean._id;
                        request_params.method = "post";
                        request_params.request_code = REQUEST_FORWARD_DBLOG;
                        break;
                    case TYPE_EDIT_FORWARDED_DBLOG:
                        // Reuses the variables declared in the forward case, which share this
                        // switch's scope, and splits the tags the same way.
                        tags_str = et_input.getText().toString().replaceAll("，", ",").split(",");
                        json_arr = new JSONArray();
                        for (String t : tags_str) {
                            json_arr.put(t);
                        }
                        json.put("tags", json_arr);
                        request_params.method = "put";
                        request_params.url = "dblogs/" + dblog_bean._id;
                        request_params.request_code = REQUEST_EDIT_DBLOG;
                        break;
                }
                request_params.data = json;
                WebUtils.getInstance(getActivity()).sendRequest(request_params, this);
                // The starting message is shown after the request is handed to WebUtils and is
                // keyed by the same request code.
                overlay_manager.showStartingMessage(request_params.request_code);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    public interface OnInputComplete {
        void onInputComplete(int type, String value);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.btn_ok:
                sendRequest();
                break;

            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.tv_description:
                onDescriptionClick();

        }
    }

    /**
     * Only the email-code type acts here. It hands the current trimmed text to the listener and
     * dismisses, without sending any request.
     */
    private void onDescriptionClick() {
        switch (type) {
            case TYPE_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL:
                if (onOnInputComplete != null) {
                    onOnInputComplete.onInputComplete(TYPE_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL,
                                et_input.getText().toString().trim());
                }
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Holds the display texts from the arguments. A null or empty field hides the view
     * (description, checkbox) or leaves the layout default (title).
     */
    public static final class DialogElements {
        public String title;
        public String description;
        public String checkbox_message;
        public String hint_text;
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreateDialog, so dialog_elements is never null there. Fields missing from
        // the arguments stay null.
        super.onAttach(context);

        dialog_elements = new DialogElements();
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("title")) {
                dialog_elements.title = b.getString("title");
            }
            if (b.containsKey("description")) {
                dialog_elements.description = b.getString("description");
            }
            if (b.containsKey("checkbox_message")) {
                dialog_elements.checkbox_message = b.getString("checkbox_message");
            }
            if (b.containsKey("hint_text")) {
                dialog_elements.hint_text = b.getString("hint_text");
            }
            if (b.containsKey("type")) {
                type = b.getInt("type");
            }
            if (b.containsKey("others")) {
                others = b.getString("others");
            }
        }
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        super.requestOnError(call, e);
        // After the base handling, every error is reported as handled by returning true.
        return true;
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        super.requsetOnSuccess(call, result, api, request_code);

        // The message is taken from the handler's pool before the switch; for request codes not
        // listed below it is never sent.
        Message msg = handler.obtainMessage();
        switch (request_code) {

            case REQUEST_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL:
                msg.what = REQUEST_GUEST_GET_CODE_FOR_CHANGE_PASSWORD_VIA_EMAIL;
                msg.arg1 = request_code;
                handler.sendMessage(msg);
                return true;

            case REQUEST_FORWARD_DBLOG:
                msg.what = REQUEST_FORWARD_DBLOG;
                msg.arg1 = request_code;
                // The forward response must be digits only, e.g. "4521" gives arg2 = 4521. Any
                // other body sends an empty message with what 2, which only handleWebMessage sees.
                if (result.matches("^\\d+$")) {
                    msg.arg2 = Integer.parseInt(result);
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(2);
                }

                break;

            case REQUEST_EDIT_DBLOG:
                msg.what = REQUEST_EDIT_DBLOG;
                msg.arg1 = request_code;
                // sendToTarget posts to the handler that supplied the message, the same as
                // handler.sendMessage.
                msg.sendToTarget();
                break;
        }
        // Only the email-code case returns true; the forward and edit cases fall through to false
        // after posting their message.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
