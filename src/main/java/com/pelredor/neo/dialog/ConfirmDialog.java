/*
 * Shows a yes/no prompt with one string resource, placed at the top of the window at 80% of the
 * screen width. Callers supply the OK handler and can also supply a cancel handler; without one,
 * the cancel button just cancels the dialog. Neither button dismisses the dialog unless the
 * supplied listener does so. The update methods reach the buttons only after onCreate has inflated
 * the layout.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.Constant;

@SuppressWarnings("unused")
public class ConfirmDialog extends Dialog {

	@SuppressWarnings("unused")
	private static final String TAG = "ConfirmDialog";
	/**
	 * Attached as is to the OK button, so it receives the clicked view rather than the dialog.
	 */
	private View.OnClickListener	listener;
	private View.OnClickListener	cancellistener;
	private int				strId;

	public ConfirmDialog(Context context, int strId, View.OnClickListener listener) {
		super(context, R.style.Dialog);
		this.strId = strId;
		this.listener = listener;
	}
	
	public ConfirmDialog( Context context, int strId, View.OnClickListener listener, View.OnClickListener cancellistener) {
		super(context, R.style.Dialog);
		this.strId = strId;
		this.listener = listener;
		this.cancellistener = cancellistener;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		Log.v( TAG, "confirm dialog oncreate");

		// The width is 80% of the stored screen width, so 1080 px gives 864. The height follows
		// the content.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( (int) (Constant.SCREEN_WIDTH * .8f), ViewGroup.LayoutParams.WRAP_CONTENT);

		View view = LayoutInflater.from(getContext()).inflate( R.layout.dialog_confirm, null);
		this.setContentView(view, lp);

		TextView tv = (TextView) findViewById(R.id.info);
		if ( null != tv ) {
			tv.setText(strId);
		}
		
		if ( null != this.cancellistener ) {
			findViewById(R.id.btn_cancel).setOnClickListener(this.cancellistener);
		} else {
			findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog.this.cancel();				
				}
			});
		}
		
		findViewById(R.id.btn_ok).setOnClickListener(this.listener);

		// Taps outside are ignored, so only the buttons or the back key close the dialog.
		setCanceledOnTouchOutside(false);

		this.getWindow().setGravity(Gravity.TOP);

		super.onCreate(savedInstanceState);
	}
	
	public void updateOkListener( View.OnClickListener listener ) {
		findViewById(R.id.btn_ok).setOnClickListener(listener);
	}
	
	public void updateCancelListener( View.OnClickListener listener ) {
		findViewById(R.id.btn_cancel).setOnClickListener(listener);
	}
	
}
