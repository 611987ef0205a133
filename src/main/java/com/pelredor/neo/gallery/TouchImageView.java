package com.pelredor.neo.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its picture in itself, zooms it with two fingers (up to four times)
 * and pans it with one while zoomed. GalleryViewPager reads whether the pager may take a swipe:
 * pagerCanScroll() while the picture is not zoomed, and onLeftSide / onRightSide while its left /
 * right edge is at the view's edge.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	/** The picture's left edge is at the view's left edge (it cannot be panned further right). */
	public boolean onLeftSide = true;
	/** The picture's right edge is at the view's right edge (it cannot be panned further left). */
	public boolean onRightSide = true;

	private final Matrix matrix = new Matrix();
	/** What pictureRect returns, filled anew on each call. */
	private final RectF pictureBounds = new RectF();
	/** The zoom over the fitted size, 1 when fitted. */
	private float zoom = 1f;
	private float lastX, lastY;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	/** Whether the picture is not zoomed, so that a swipe turns the page. */
	public boolean pagerCanScroll() {
		return zoom <= 1.01f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Fits the whole picture, centred, in the view. */
	private void fit() {
		// the image view's constructor may set a picture before this view's fields are made
		if (matrix == null)
			return;
		zoom = 1f;
		matrix.reset();
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((vw - d.getIntrinsicWidth() * scale) / 2f,
					(vh - d.getIntrinsicHeight() * scale) / 2f);
		}
		setImageMatrix(matrix);
		updateSides();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen goes on panning from where it is
			int up = event.getActionIndex();
			int other = up == 0 ? 1 : 0;
			lastX = event.getX(other);
			lastY = event.getY(other);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				if (zoom > 1f) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInView();
				}
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/** Moves the picture so that it covers the view where it can, and is centred where it cannot. */
	private void keepInView() {
		RectF r = pictureRect();
		if (r != null) {
			int vw = getWidth(), vh = getHeight();
			float dx = 0, dy = 0;
			if (r.width() <= vw)
				dx = (vw - r.width()) / 2f - r.left;
			else if (r.left > 0)
				dx = -r.left;
			else if (r.right < vw)
				dx = vw - r.right;
			if (r.height() <= vh)
				dy = (vh - r.height()) / 2f - r.top;
			else if (r.top > 0)
				dy = -r.top;
			else if (r.bottom < vh)
				dy = vh - r.bottom;
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
		updateSides();
	}

	private void updateSides() {
		RectF r = pictureRect();
		if (r == null) {
			onLeftSide = onRightSide = true;
		} else {
			onLeftSide = r.left >= -1f;
			onRightSide = r.right <= getWidth() + 1f;
		}
	}

	/**
	 * Where the picture is drawn in the view, null without a picture. The rect is refilled by the
	 * next call, so callers use it before calling again.
	 */
	private RectF pictureRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return null;
		RectF r = pictureBounds;
		r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		return r;
	}
}
