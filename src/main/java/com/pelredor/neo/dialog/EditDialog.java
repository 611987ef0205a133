/*
 * Prompts for a line or block of text and reports it to a Handler rather than a listener. Each
 * constructor fills a different set of fields. Only the six-argument one sets password mode, and
 * only the nine-argument one sets the title, intro, prefilled text and OK label. Fields left unset
 * stay 0, null or false, and onCreate skips the matching step. Pressing OK posts a message whose
 * what and arg1 are both the caller's code, with the trimmed text under "cont". The dialog stays
 * open after OK, while cancel just cancels it.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.Constant;

@SuppressWarnings("unused")
public class EditDialog extends Dialog {

	private int		strId;
	private Handler	handler;
	/**
	 * Message code chosen by the caller and copied into both what and arg1 of the OK message.
	 */
	private int		OK;
	
	private String cont;
	
	private int titleId, introId, okBtnId;
	private Context ctx;
	
	private int	inputType;
	private boolean isPw = false;

	public EditDialog( Context context, int strId, int inputType, Handler handler, int OK, boolean isPw) {
		super(context, R.style.Dialog);
		this.strId = strId;
		this.handler = handler;
		this.OK = OK;
		this.ctx = context;
		this.isPw = isPw;
		this.inputType = inputType;
	}
	
	public EditDialog( Context context, int strId, int titleId, int introId, int inputType, Handler handler, int OK, String cont, int okBtnId) {
		super(context, R.style.Dialog);
		this.strId = strId;
		this.handler = handler;
		this.OK = OK;
		this.titleId = titleId;
		this.introId = introId;
		this.cont = cont;
		this.okBtnId = okBtnId;
		this.inputType = inputType;
		this.ctx = context;
	}

	public EditDialog( Context context, int strId, int inputType, Handler handler, int OK) {
		super(context, R.style.Dialog);
		this.inputType = inputType;
		this.strId = strId;
		this.handler = handler;
		this.OK = OK;
		this.ctx = context;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {

		// this width will affect the width of TextView inside dialog
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( (int) (Constant.SCREEN_WIDTH * .8f), ViewGroup.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(getContext()).inflate( R.layout.dialog_edit, null);
		this.setContentView(view, lp);

		final EditText tv = (EditText) findViewById(R.id.inputTxt);
		// An inputType of 0 keeps the layout's own input type.
		if ( null != tv && 0 != inputType ) {
			tv.setInputType(inputType);
		}
		// Password mode replaces any input type set just above.
		if ( isPw ) {
			tv.setInputType(InputType.TYPE_CLASS_TEXT 
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		if ( null != tv ) {
			tv.setHint(strId);
			// When text is prefilled, the field switches to multi-line editing, capped at 100
			// characters by the filter.
			if ( null != cont ) {
				InputFilter[] filters = new InputFilter[1];
				filters[0] = new InputFilter.LengthFilter(100);
				tv.setFilters(filters);
				tv.setSingleLine(false);
				tv.setText(cont);
			}
		}

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		if ( 0 != okBtnId ) {
			btnOk.setText(ctx.getString(okBtnId));
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message m = new Message();
				m.what = EditDialog.this.OK;
				m.arg1 = EditDialog.this.OK;
				// The EditText itself travels in obj, so the receiver can read or change the field
				// directly.
				m.obj = tv;
				Bundle b = new Bundle();
				// Leading and trailing whitespace is removed, so an input of "  abc " arrives as
				// "abc".
				b.putString("cont", tv.getText().toString().trim());
				m.setData(b);
				handler.sendMessage(m);				
			}
		});

		if ( this.titleId != 0 ) {
			TextView tv_title = (TextView) findViewById(R.id.tv_title);
			tv_title.setText(ctx.getString(titleId));
			tv_title.setVisibility(View.VISIBLE);
		}
		
		if ( this.introId != 0 ) {
			TextView tv_intro = (TextView) findViewById(R.id.tv_intro);
			tv_intro.setText(ctx.getString(introId));
			tv_intro.setVisibility(View.VISIBLE);
		}
		
		setCanceledOnTouchOutside(false);

		this.getWindow().setGravity(Gravity.TOP);
		super.onCreate(savedInstanceState);
	}

}
