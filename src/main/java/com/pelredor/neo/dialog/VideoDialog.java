/*
 * Hosts a custom view, handed over together with a WebChromeClient callback, as the dialog's
 * content. It tells the web side when that view goes away. dismiss() fires the callback at most
 * once and drops the view reference.
 */
package com.pelredor.neo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;

import com.pelredor.neo.R;

public class VideoDialog extends Dialog {

	private View v;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private Activity act;

	public VideoDialog(Context context, View v, WebChromeClient.CustomViewCallback callback) {
		super(context, R.style.Dialog);
		this.v = v;
		mCustomViewCallback = callback;
		setCanceledOnTouchOutside(false);
		act = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (null != v) {
			v.setVisibility(View.VISIBLE);
			setContentView(v);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// dismiss() runs first so the callback fires; the default back handling may dismiss again,
		// but by then the callback is already null.
		dismiss();
		super.onBackPressed();
	}

	@Override
	public void dismiss() {
		if (null != mCustomViewCallback) {
			mCustomViewCallback.onCustomViewHidden();
			mCustomViewCallback = null;
		}
		v = null;
		super.dismiss();
	}

}
