package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelredor.neo.R;
import com.pelredor.neo.utils.IconDrawable;

/**
 * Non-cancelable spinner dialog with a rotating icon.
 */
public class LoadingDialog extends Dialog {

	private ImageView tv;

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.d_loading);
		tv = (ImageView) findViewById(R.id.loading);
		tv.setImageDrawable(new IconDrawable(getContext(), R.string.icon_loading, 24, 0xff7dc9b2));
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		// Keeps the icon at its last rotation if the animation ends.
		anim.setFillAfter(true);
		tv.startAnimation(anim);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		// Stops the rotation when the dialog is no longer visible.
		tv.clearAnimation();
		super.onStop();
	}

}
