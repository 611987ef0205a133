/*
 * Dialog for changing the password, with fields for the old password, the new one and a repeat. OK
 * checks, in order, that the old password passes Str.validatePw, that both new fields match, and
 * that the new password passes validatePw; the first failure shows a toast. On success it sends
 * the caller's Handler a message with arg1 OK and a Bundle holding "old" and "new", then clears
 * the fields and dismisses. Cancel and back also clear the fields.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;

public class ChangePWDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener {
	TextView tv_old;
	TextView tv_new;
	TextView tv_new_again;
	Handler handler;
	Context ctx;
	/**
	 * arg1 value of the success message.
	 */
	public static final int OK = 1001;
	public static final int CANCEL = 1002;

	public ChangePWDialog(Context context, Handler handler) {

		super(context, R.style.Dialog);
		this.handler = handler;
		ctx = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_change_pw);
		Window window = getWindow();
		window.setGravity(Gravity.TOP);
		setView();
	}

	private void setView() {
		tv_old = (TextView) findViewById(R.id.tv_origin);
		tv_new = (TextView) findViewById(R.id.tv_new1);
		tv_new_again = (TextView) findViewById(R.id.tv_new2);
		// Tags start false. onFocusChange uses them to skip the first focus change of each
		// new-password field and to check the format on later changes.
		tv_new.setTag(false);
		tv_new_again.setTag(false);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	private void clearAll() {
		tv_old.setText("");
		tv_new.setText("");
		tv_new_again.setText("");
	}

	/**
	 * Returns whether the text passes Str.validatePw. On failure it sets an inline error with the
	 * error icon drawn at 26×26.
	 */
	private boolean checkPw(TextView tv) {
		boolean z = false;
		String input = tv.getText().toString();
		Drawable d = ctx.getResources().getDrawable(R.drawable.icon_error);
		d.setBounds(0, 0, 26, 26);

		if (Str.validatePw(input))
			z = true;
		else
			tv.setError(ctx.getString(R.string.feedback_wrong_pw_format), d);

		return z;
	}

	@Override
	public void onClick(View v) {
		Message m = null;
		switch (v.getId()) {
		case R.id.btn_ok:
			if (validateInput()) {
				m = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("old", tv_old.getText().toString());
				b.putString("new", tv_new.getText().toString());
				m.arg1 = OK;
				m.setData(b);
				handler.sendMessage(m);
				clearAll();
				dismiss();
			}
			break;
		case R.id.btn_cancel:
			clearAll();
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the first failing check is reported. For example, two mismatched new passwords report
	 * the mismatch even if both also have a bad format.
	 */
	private boolean validateInput() {
		boolean z = false;
		String str_ori = tv_old.getText().toString();
		String str_new = tv_new.getText().toString();
		String str_new_again = tv_new_again.getText().toString();
		if (!Str.validatePw(str_ori)) {
			Utils.getInstance().makeToast(R.string.feedback_ori_pass_invalid);
		}
		else if (!str_new.equals(str_new_again))
			Utils.getInstance().makeToast(R.string.feedback_mismatch_pw);
		else if (!Str.validatePw(str_new))
			Utils.getInstance().makeToast(R.string.feedback_wrong_pw_format);
		else
			z = true;
		return z;
	}

	public void onBackPressed() {
		super.onBackPressed();
		clearAll();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.tv_new1:
			if (((Boolean) v.getTag()) == true)
				checkPw(tv_new);
			else 
				v.setTag(true);
			break;
		case R.id.tv_new2:
			if (((Boolean) v.getTag()) == true)
				checkPw(tv_new_again);
			else 
				v.setTag(true);
			break;
		}
	}
}
