package com.pelredor.neo.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's whole window content and lets the user drag it off to the right from the
 * left edge of the screen: let go past a third of the width (or flung to the right) it slides out
 * and the activity finishes, otherwise it slides back. While it moves, the activity under it shows
 * through behind a fading scrim.
 */
public class SwipeBackLayout extends FrameLayout {
	private static final float FINISH_THRESHOLD = 0.3f;
	private static final int SCRIM_ALPHA = 0x99;
	private static final int MIN_FLING_DP = 400;

	private Activity activity;
	private View contentView;
	private final ViewDragHelper dragHelper;
	private boolean enable = true;
	private int contentLeft;
	private float scrollPercent;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, new DragCallback());
		dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
		dragHelper.setMinVelocity(MIN_FLING_DP * getResources().getDisplayMetrics().density);
	}

	/** Turns the edge swipe on or off. */
	public void setEnableGesture(boolean enable) {
		this.enable = enable;
	}

	/** Slides the content out to the right; the activity finishes when it is gone. */
	public void scrollToFinishActivity() {
		if (contentView == null || getWidth() == 0) {
			if (activity != null)
				activity.finish();
			return;
		}
		dragHelper.smoothSlideViewTo(contentView, getWidth(), 0);
		invalidate();
	}

	/** Moves the activity's window content into this layout, which takes its place. */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		// The window itself is transparent: the content carries the theme's background.
		if (background != 0)
			decorChild.setBackgroundResource(background);
		decor.removeView(decorChild);
		addView(decorChild);
		contentView = decorChild;
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enable || contentView == null)
			return false;
		try {
			return dragHelper.shouldInterceptTouchEvent(ev);
		} catch (ArrayIndexOutOfBoundsException e) {
			// A pointer index from a multi-touch gesture that the helper lost track of.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enable || contentView == null)
			return false;
		dragHelper.processTouchEvent(event);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A layout pass keeps the content where the drag has put it.
		if (contentView != null && contentLeft != 0)
			contentView.offsetLeftAndRight(contentLeft - contentView.getLeft());
	}

	@Override
	public void computeScroll() {
		if (dragHelper.continueSettling(true))
			ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == contentView && contentLeft > 0) {
			int alpha = (int) (SCRIM_ALPHA * (1 - scrollPercent));
			canvas.save();
			canvas.clipRect(0, 0, child.getLeft(), getHeight());
			canvas.drawColor(alpha << 24);
			canvas.restore();
		}
		return result;
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return enable && child == contentView
					&& dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			// The activity below can only show through a translucent window.
			SwipeBackActivityHelper.convertActivityToTranslucent(activity);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return 1;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return Math.max(0, Math.min(left, getWidth()));
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			return child.getTop();
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			contentLeft = left;
			scrollPercent = getWidth() == 0 ? 0 : Math.abs((float) left / getWidth());
			invalidate();
			if (scrollPercent >= 1 && activity != null && !activity.isFinishing()) {
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			boolean out = xvel > 0 || (xvel == 0 && scrollPercent > FINISH_THRESHOLD);
			dragHelper.settleCapturedViewAt(out ? getWidth() : 0, 0);
			invalidate();
		}
	}
}
