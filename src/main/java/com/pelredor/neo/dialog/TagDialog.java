/*
 * Shows a tag with two action buttons in a styled dialog and reports the user's choice to the
 * caller's Handler as empty messages. Any button click or back press sends 1000, and a button
 * click follows it with 1001 or 1002.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.R;

// tag menu
public class TagDialog extends Dialog implements View.OnClickListener {
	Context ctx;
	Handler handler;
	String tag;
	/**
	 * String resources for the two buttons, applied in setView in this order.
	 */
	int[] textId = { R.string.btn_nextlevel, R.string.btn_requestmatch };

	public TagDialog(Context context, Handler h, String tg) {
		super(context, R.style.Dialog3);
		ctx = context;
		handler = h;
		tag = tg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_tag_menu);
		setView();
	}

	private void setView() {
		TextView tv_tag = (TextView) findViewById(R.id.tag);
		tv_tag.setText(tag);
		TextView btn1 = (TextView) findViewById(R.id.btn_nextlevel);
		TextView btn2 = (TextView) findViewById(R.id.btn_match);
		btn1.setText(textId[0]);
		btn2.setText(textId[1]);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
	}

	public void onClick(View v) {
		// 1000 is sent before the button's own message, so the handler receives them in that
		// order; the dialog does not dismiss itself here.
		handler.sendEmptyMessage(1000);
		switch (v.getId()) {
		case R.id.btn_nextlevel:
			handler.sendEmptyMessage(1001);
			break;
		case R.id.btn_match:
			handler.sendEmptyMessage(1002);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		handler.sendEmptyMessage(1000);
	}
}
