package com.pelredor.neo.round;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is cut to the largest circle that fits the view (or, after
 * setOval(false), left square), with an optional border. The picture is laid out as a plain
 * ImageView would (scale type, padding), then drawn through the shape.
 */
public class RoundImageView extends ImageView {
	private final RoundedShape shape = new RoundedShape(true);

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOval(boolean oval) {
		shape.isOval = oval;
		invalidate();
	}

	/** In pixels. */
	public void setBorderWidth(int width) {
		shape.setBorderWidth(width);
		invalidate();
	}

	public void setBorderColor(int color) {
		shape.setBorderColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0)
			return;
		boolean withPicture = getDrawable() != null;
		if (withPicture)
			super.onDraw(shape.begin(width, height));
		shape.finish(canvas, width, height, withPicture);
	}
}
