/*
 * Shows an ImageView rotated by a stored angle around its center; setRotate saves the angle and
 * posts a redraw so it can be called from any thread.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	private float angle;

	public float getRotate() {
		return angle;
	}

	public void setRotate(float angle) {
		this.angle = angle;
		this.post(new Runnable() {
			@Override
			public void run() {
				postInvalidate();
			}
		});
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("View", getWidth() / 2 + "," + getHeight() / 2);
		canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}
}
