package com.pelredor.neo.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.R;

/**
 * A yes/no question as a DialogFragment. Its texts and ids come in the arguments bundle:
 * "title" (the question), "id" (which question, for a screen that asks several; 0 if absent) and
 * "dialog_id" (0 if absent). Both ids are handed back to the listener. The dialog dismisses itself
 * on either button; back or a touch outside counts as cancel.
 */
public class ConfirmDialog extends BaseDialogFragment {

    public static final String TAG = "ConfirmDialog";

    private int id;
    private int dialog_id;
    private String title;
    private OnDialogClickListener on_dialog_click_listener;

    public interface OnDialogClickListener {
        void onConfirm(int id, int dialog_id);
        void onCancel(int id, int dialog_id);
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.on_dialog_click_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            id = b.getInt("id", 0);
            dialog_id = b.getInt("dialog_id", 0);
            title = b.getString("title");
        }

        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm, null, false);
        dialog.setContentView(root);

        TextView tv_info = (TextView) root.findViewById(R.id.info);
        tv_info.setText(title == null ? "" : title);
        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (!isValidClick()) return;
        switch (v.getId()) {
            case R.id.btn_ok:
                dismissAllowingStateLoss();
                if (on_dialog_click_listener != null) {
                    on_dialog_click_listener.onConfirm(id, dialog_id);
                }
                break;
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                if (on_dialog_click_listener != null) {
                    on_dialog_click_listener.onCancel(id, dialog_id);
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (on_dialog_click_listener != null) {
            on_dialog_click_listener.onCancel(id, dialog_id);
        }
    }
}
