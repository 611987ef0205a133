/*
 * Top-aligned dialog whose content is supplied by setView from a layout id. The content is sized
 * to DIALOG_SCALE of Constant.SCREEN_WIDTH with wrapped height, and touching outside cancels the
 * dialog.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.Constant;

public class CommonDialog extends Dialog {

	public CommonDialog(Context context) {

		super(context, R.style.Dialog);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setGravity(Gravity.TOP);
	}

	public void setView(int layoutId) {
		setCanceledOnTouchOutside(true);
		// For example, a SCREEN_WIDTH of 720 gives 576. If SCREEN_WIDTH is still 0, the width is
		// 0.
		int width = (int) (Constant.SCREEN_WIDTH * Constant.DIALOG_SCALE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The layout is inflated without a parent, so the layout params passed to setContentView
		// set its size.
		View view = LayoutInflater.from(getContext()).inflate(layoutId, null);
		setContentView(view, lp);
	}
}
