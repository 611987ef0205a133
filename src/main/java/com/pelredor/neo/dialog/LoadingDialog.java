/*
 * Shows a spinner dialog: a loading icon drawn by IconDrawable, animated with the rotate
 * animation, and an optional caption under it. Touching outside does not close it. The animation
 * is started in onCreate and cleared in onStop.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.utils.IconDrawable;

public class LoadingDialog extends Dialog {

	private ImageView iv_loading;
	/** The text under the icon: a string resource id or a text, or null for none. */
	private Object info;

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
	}

	public LoadingDialog(Context context, Object info) {
		this(context);
		this.info = info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.d_loading);
		iv_loading = (ImageView) findViewById(R.id.loading);
		iv_loading.setImageDrawable(new IconDrawable(getContext(), R.string.icon_loading, 24, 0xff7dc9b2));
		// An Integer is read as a string resource id and any other object is shown through
		// toString(); with no info the layout's own text stays.
		if (info != null) {
			((TextView) findViewById(R.id.tv_info)).setText(info instanceof Integer ? getContext().getString((Integer) info) : info.toString());
		}
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		// setFillAfter keeps the animation's last frame once it ends.
		anim.setFillAfter(true);
		iv_loading.startAnimation(anim);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		iv_loading.clearAnimation();
		super.onStop();
	}

}
