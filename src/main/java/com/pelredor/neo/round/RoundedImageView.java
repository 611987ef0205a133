package com.pelredor.neo.round;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A volley NetworkImageView (setImageUrl with an ImageLoader, default and error images) whose
 * picture can be cut to an oval (setOval) and framed by a border of the given width in pixels and
 * colour.
 */
public class RoundedImageView extends NetworkImageView {
	private final RoundedShape shape = new RoundedShape(false);

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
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
