/*
 * Bottom-anchored dialog where the user types a comment and posts it to the rapi service, either
 * under a dblog or under another comment, depending on which id the arguments carry. onAttach
 * reads that id. onCreateDialog builds the views, the overlay and a handler. The send button
 * validates the input, collects the @ names and posts JSON. The WebUtils callback forwards the
 * result to the handler, which shows a refusal or reports success, notifies the listener and
 * closes the dialog.
 */
package com.pelredor.neo.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于接收输入评论的Dialog
 * 请通过arguments传递被评论内容的id （dblog_id 或者 comment_id）
 *
 * 主要的回调函数不在这个里面写，在一个继承了<code>OnDialogClickListener</code>的函数中进行处理
 */
public class CommentDialog extends BaseDialogFragment implements WebUtils.RequestCallback {

    public static final String TAG = CommentDialog.class.getName();
    /**
     * Used as the request code and also as the message's what and arg1, which is how the handler
     * recognizes the reply.
     */
    public static final int REQUEST_SEND_COMMENT = 232;

    private OnDialogClickListener onDialogClickListener;    // 可以被继承的回调函数

    private static final int TYPE_COMMENT_ON_DBLOG = 0;         // 评论的是dblog
    private static final int TYPE_COMMENT_ON_COMMENT = 1;     // 评论的是回复

    public interface OnDialogClickListener{
        // 评论发送成功
        void onCommentSent();
    }


    /**
     * Both overlay objects are built in onCreateDialog, so they are null before the dialog exists.
     */
    private OverlayMessage overlay_message;     // 高级信息显示弹出层
    private OverlayManager overlay_manager;     // 弹出层显示管理器


    private EditText et_comment;


    private Handler handler;

    /**
     * dblog_id, comment_id and comment_type are filled from the arguments in onAttach.
     */
    private int dblog_id;
    private int comment_id;
    private int comment_type;
    private String target_nick_name;

    private TextWatcher textWatcher;

    /**
     * Refilled on each send and cleared when the request returns, whether it succeeds or fails.
     */
    private ArrayList<String>ats = new ArrayList<>();                   // 解析出来的被@的用户名


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_comment, null, false);

        dialog.setContentView(v);

        dialog.setCancelable(true);

        dialog.setCanceledOnTouchOutside(true);

        et_comment = (EditText) v.findViewById(R.id.et_comment);


        // The same key the send button passes to validateInput.
        et_comment.setTag("et_comment");

        // The watcher is attached only if setTextWatcher ran before the dialog was created.
        if (textWatcher != null){
            et_comment.addTextChangedListener(textWatcher);
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.BOTTOM;
        // -1 is MATCH_PARENT, so the dialog spans the full screen width.
        lp.width = -1;

        window.setAttributes(lp);

        v.findViewById(R.id.btn_comment).setOnClickListener(this);

        // 建立overlay view和message 以及manager
        overlay_message = new OverlayMessage(getActivity(), this);
        overlay_manager = new OverlayManager(v, overlay_message);
        // The overlay's message texts for this dialog come from this JSON asset.
        overlay_message.createInfoModel("config_messages/dialog_comment.json");

        // The no-argument Handler binds to the looper of the thread running onCreateDialog, so
        // request results are handled on that thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){

                    case REQUEST_SEND_COMMENT:
                        // A refused comment stays in the dialog, and the reason is shown.
                        if (WebUtils.KEY_ERROR_NOT_EXIST.equals(msg.obj)) {
                            overlay_manager.showNotExistMessage(msg.arg1);
                            break;
                        } else if (WebUtils.KEY_ERROR_NO_RIGHT.equals(msg.obj)) {
                            overlay_manager.showNoRightMessage(msg.arg1);
                            break;
                        } else if (WebUtils.KEY_ERROR_DUPLICATE.equals(msg.obj)) {
                            overlay_manager.showDuplicateMessage(msg.arg1);
                            break;
                        }

                        // Any result that is not one of the three refusals counts as success.
                        overlay_manager.showSuccessMessage(msg.arg1);

                        if (onDialogClickListener != null){
                            onDialogClickListener.onCommentSent();
                        }

                        // Dismissing while allowing state loss lets the dialog close even if the
                        // reply arrives after the activity has saved its state.
                        CommentDialog.this.dismissAllowingStateLoss();

                        break;
                }
            }
        };


        return dialog;
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    // 将内容更新到et_comment中
    public void updateContent(String s){
        et_comment.setText(s);
        et_comment.setSelection(s.length());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The arguments must not be null. Because comment_id is checked second, it wins when both
        // ids are given.
        Bundle b = getArguments();

        // With neither key, comment_type stays 0, so the comment targets a dblog with id 0.
        if (b.containsKey("dblog_id")) {
            dblog_id = b.getInt("dblog_id");
            comment_type = TYPE_COMMENT_ON_DBLOG;
        }

        if(b.containsKey("comment_id")){
            comment_id = b.getInt("comment_id");
            comment_type = TYPE_COMMENT_ON_COMMENT;
        }



    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){

            case R.id.btn_comment:

                // The request is sent only when the overlay manager accepts the input.
                boolean comment_validate = overlay_manager.validateInput("et_comment", et_comment);

                if (comment_validate){
                    sendRequest();
                }

                break;

        }
    }

    private void sendRequest() {

        JSONObject data = new JSONObject();

        try {
            String content = et_comment.getText().toString().trim();

            data.put("content", content);

            // "ats" is added to the JSON only when at least one name was found.
            ats = StringTools.extractAts(content);

            if (ats.size() > 0) {
                JSONArray arr = new JSONArray();
                for (String at: ats){
                    arr.put(at);
                }
                data.put("ats", arr);
            }

            WebUtils.Request_params params = new WebUtils.Request_params();

            params.api = "rapi";

            params.method = "post";

            // For example, a dblog_id of 15 gives "comments/dblogs/15", and a comment_id of 8
            // gives "comments/comments/8".
            params.url = comment_type == TYPE_COMMENT_ON_DBLOG? "comments/dblogs/" + dblog_id: "comments/comments/" + comment_id;

            params.request_code = REQUEST_SEND_COMMENT;

            params.data = data;

            // This dialog receives the WebUtils callbacks.
            WebUtils.getInstance(getActivity()).sendRequest(params, this);

            overlay_manager.showStartingMessage(params.request_code);

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean isValidClick() {

        return super.isValidClick();
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {

        // A message is posted for every request code, but the handler reacts only to
        // REQUEST_SEND_COMMENT. That message shows success, notifies the listener and closes the
        // dialog, unless the result is a refusal. A failure that WebUtils has told already posts
        // nothing.
        ats.clear();
        // An empty result, or one that WebUtils has already told the user about, posts no message,
        // so the dialog stays open.
        if (TextUtils.isEmpty(result) || result.equals(WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED))
            return false;

        Message msg = handler.obtainMessage();

        msg.what = request_code;
        msg.arg1 = request_code;
        msg.obj = result;

        handler.sendMessage(msg);

        // Returns true only for the comment request.
        switch (request_code) {

            case REQUEST_SEND_COMMENT:
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        // No message is posted, so the dialog stays open and the typed text is kept.
        ats.clear();
        return true;
    }


}
