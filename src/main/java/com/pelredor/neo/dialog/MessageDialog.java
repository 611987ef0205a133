/*
 * Displays an informational string at the top of the screen and closes when the user taps outside
 * it. An optional detail button opens a conversation. The text can be changed before or after
 * showing, and both changeMsg methods store strId so onCreate renders the latest one. When the
 * button was enabled with a tid, tapping it dismisses the dialog and starts ConversationActivity
 * with that tid under "tid".
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.dataobj.Constant;

@SuppressWarnings("unused")
public class MessageDialog extends Dialog implements android.view.View.OnClickListener {

	int strId;
	Context context;
	/**
	 * Set only when changeMsg enables the detail button; without it, the button just dismisses the
	 * dialog.
	 */
	String tid;
	
	public MessageDialog(Context context, int strId) {
		super(context, R.style.Dialog);
		this.strId = strId;
		this.context = context;
	}
	
	public void changeMsg(int strId) {
		this.strId = strId;
		TextView tv = (TextView) findViewById(R.id.info);
		
		if ( null != tv ) {
			tv.setText(strId);
		}
	}
	
	/**
	 * Before the dialog is shown it has no views yet, so only the text id and tid are kept.
	 */
	public void changeMsg(int strId, float size, int gravity, boolean hasBtn, String tid) {
		this.strId = strId;
		TextView tv = (TextView) findViewById(R.id.info);
				
		if ( null != tv ) {
			tv.setTextSize(size);
			tv.setGravity(gravity);
			tv.setText(strId);
		}
		
		if (hasBtn) {
			this.tid = tid;
			TextView btn = (TextView)findViewById(R.id.btnDetail);
			if (btn != null) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(this);
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setCanceledOnTouchOutside(true);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) (Constant.SCREEN_WIDTH * .8f), ViewGroup.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_message, null);
		this.setContentView(view, lp);
		// Only the text is reapplied here. Size, gravity and the button from the five-argument
		// changeMsg take effect only if it ran after the views existed.
		changeMsg(strId);
		this.getWindow().setGravity(Gravity.TOP);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnDetail:
			dismiss();
			if (null != tid) {
				Intent intent = new Intent(context, ConversationActivity.class);
				Bundle b = new Bundle();
				b.putString("tid", tid);
				intent.putExtras(b);
				context.startActivity(intent);
			}
			break;
	
		}
	}
}
