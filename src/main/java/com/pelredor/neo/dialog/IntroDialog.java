/*
 * Shows a single image resource at full size, and tapping the image dismisses the dialog.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelredor.neo.R;

@SuppressWarnings("unused")
public class IntroDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Drawable resource shown when the dialog is created.
	 */
	private int bmid;
	private Context ctx;

	public IntroDialog(Context context, int bmid) {
		super(context, R.style.Dialog3);
		this.bmid = bmid;
		this.ctx = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_intro);
		ImageView iv = (ImageView) findViewById(R.id.intro);
		iv.setImageResource(bmid);
		iv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
	
	/**
	 * Works only after onCreate has set the layout. It swaps the shown image but leaves bmid,
	 * which onCreate uses, unchanged.
	 */
	public void changeBm(int bmid) {
		ImageView iv = (ImageView) findViewById(R.id.intro);
		iv.setImageResource(bmid);
	}

}
