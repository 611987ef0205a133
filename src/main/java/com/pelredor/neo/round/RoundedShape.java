package com.pelredor.neo.round;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * The drawing that RoundImageView and RoundedImageView share: the view draws its picture as a
 * plain ImageView would into the canvas from begin, and finish draws that through an oval (or the
 * whole rectangle) onto the real canvas, framed by the border.
 */
final class RoundedShape {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private Bitmap buffer;
	private Canvas bufferCanvas;
	boolean isOval;
	private int borderWidth;

	RoundedShape(boolean isOval) {
		this.isOval = isOval;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.BLACK);
	}

	void setBorderWidth(int width) {
		borderWidth = Math.max(0, width);
		borderPaint.setStrokeWidth(borderWidth);
	}

	void setBorderColor(int color) {
		borderPaint.setColor(color);
	}

	/** A cleared canvas of the view's size for the picture. */
	Canvas begin(int width, int height) {
		if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
			buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
			paint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		buffer.eraseColor(Color.TRANSPARENT);
		return bufferCanvas;
	}

	/** Draws the picture (if begin was called for it) and the border onto canvas. */
	void finish(Canvas canvas, int width, int height, boolean withPicture) {
		float inset = borderWidth / 2f;
		if (isOval) {
			float size = Math.min(width, height);
			float left = (width - size) / 2f;
			float top = (height - size) / 2f;
			rect.set(left + inset, top + inset, left + size - inset, top + size - inset);
		} else {
			rect.set(inset, inset, width - inset, height - inset);
		}
		if (withPicture && buffer != null) {
			if (isOval)
				canvas.drawOval(rect, paint);
			else
				canvas.drawRect(rect, paint);
		}
		if (borderWidth > 0 && Color.alpha(borderPaint.getColor()) != 0) {
			if (isOval)
				canvas.drawOval(rect, borderPaint);
			else
				canvas.drawRect(rect, borderPaint);
		}
	}
}
