/*
 * A drawer with one handle child and one content child that slide together along one axis, driven
 * by the single int position, the handle's leading edge. setPosition clamps position between the
 * open and closed ends, and placeChildren lays the handle there with the content just before or
 * after it. Drags move position directly through onInterceptTouchEvent and onTouchEvent. Releases,
 * taps and the animate* methods go through animateTo, whose ValueAnimator steps position and then
 * calls settle, which sets expanded and calls a listener only when the state really changes.
 */
package com.pelredor.neo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.pelredor.neo.R;

/**
 * A sliding drawer that opens in any of four directions. Its two children are named by the layout
 * with android:handle and android:content; app:direction is the way the content moves when it
 * opens (rightToLeft: it comes in from the right edge, the handle riding on its left side). The
 * handle can be dragged or tapped; owners open and close it with the animate* methods. Touches
 * outside the handle and content pass through unless the drawer is clickable.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
	private static final int DIRECTION_TOP_TO_BOTTOM = 0;
	private static final int DIRECTION_BOTTOM_TO_TOP = 1;
	private static final int DIRECTION_LEFT_TO_RIGHT = 2;
	private static final int DIRECTION_RIGHT_TO_LEFT = 3;
	/**
	 * Pixels per second, the unit of computeCurrentVelocity(1000); a faster release flings toward
	 * its own direction, a slower one goes to the nearer end.
	 */
	private static final int FLING_VELOCITY = 600;
	/**
	 * Milliseconds for a full run; shorter runs get a share, so half the way takes 200 ms.
	 */
	private static final int MAX_ANIMATION_DURATION = 400;

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private final int handleId;
	private final int contentId;
	private final int direction;
	/**
	 * Decides whether heights and Y or widths and X are used everywhere below.
	 */
	private final boolean vertical;
	private View handle;
	private View content;
	private boolean expanded;
	/** Where the handle's leading edge is along the drawer's axis. */
	private int position;
	/**
	 * Set while a gesture began on the handle; then onTouchEvent drives the drag and onLayout
	 * leaves position alone.
	 */
	private boolean tracking;
	private boolean moved;
	/**
	 * The finger's axis coordinate at the down; a drag sets position to downPosition plus the
	 * finger's travel from here.
	 */
	private float downCoord;
	private int downPosition;
	private int touchSlop;
	private VelocityTracker velocityTracker;
	private ValueAnimator animator;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.handle, android.R.attr.content });
		// Indexes 0 and 1 follow the order of the array above; a missing attribute gives 0, which
		// leaves that child null.
		handleId = a.getResourceId(0, 0);
		contentId = a.getResourceId(1, 0);
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, DIRECTION_BOTTOM_TO_TOP);
		a.recycle();
		vertical = direction == DIRECTION_TOP_TO_BOTTOM || direction == DIRECTION_BOTTOM_TO_TOP;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the ids are resolved here rather than in the
		// constructor.
		if (handleId != 0)
			handle = findViewById(handleId);
		if (contentId != 0)
			content = findViewById(contentId);
		if (handle != null) {
			// Drags past the slop are taken by onInterceptTouchEvent, so this click fires only for
			// taps.
			handle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					animateToggle();
				}
			});
		}
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		openListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		closeListener = listener;
	}

	public boolean isOpened() {
		return expanded;
	}

	/** Closes at once, without animation. */
	public void close() {
		// Stopping first keeps a running animator from moving the drawer back on its next update.
		stopAnimation();
		setPosition(closedPosition());
		settle(false);
	}

	public void animateOpen() {
		animateTo(true);
	}

	public void animateClose() {
		animateTo(false);
	}

	public void animateToggle() {
		animateTo(!expanded);
	}

	// ---- geometry ----

	private int axisLength() {
		return vertical ? getHeight() : getWidth();
	}

	private int handleSize() {
		// A GONE handle counts as size 0, so the content spans the whole axis.
		if (handle == null || handle.getVisibility() == GONE)
			return 0;
		return vertical ? handle.getMeasuredHeight() : handle.getMeasuredWidth();
	}

	/** The content rides after the handle when it comes in from the bottom or the right. */
	private boolean contentAfterHandle() {
		return direction == DIRECTION_BOTTOM_TO_TOP || direction == DIRECTION_RIGHT_TO_LEFT;
	}

	/**
	 * Example for bottomToTop, height 800 and handle 50: open is 0 and closed is 750; for
	 * topToBottom the two are swapped.
	 */
	private int openPosition() {
		return contentAfterHandle() ? 0 : axisLength() - handleSize();
	}

	private int closedPosition() {
		return contentAfterHandle() ? axisLength() - handleSize() : 0;
	}

	private void setPosition(int newPosition) {
		int open = openPosition();
		int closed = closedPosition();
		// Open lies below or above closed depending on the direction, so the clamp uses min and
		// max.
		int low = Math.min(open, closed);
		int high = Math.max(open, closed);
		position = Math.max(low, Math.min(high, newPosition));
		placeChildren();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (handle != null) {
			measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		}
		int hs = handleSize();
		if (content != null) {
			// Content gets exactly what the handle leaves on the axis: width 600 with a 40 wide
			// handle gives 560.
			int cw = vertical ? width : Math.max(0, width - hs);
			int ch = vertical ? Math.max(0, height - hs) : height;
			content.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout passes during a drag or animation must not snap position back to a resting end.
		if (!tracking && (animator == null || !animator.isRunning()))
			position = expanded ? openPosition() : closedPosition();
		placeChildren();
	}

	private void placeChildren() {
		int width = getWidth();
		int height = getHeight();
		int hs = handleSize();
		if (handle != null && handle.getVisibility() != GONE) {
			int hw = handle.getMeasuredWidth();
			int hh = handle.getMeasuredHeight();
			if (vertical) {
				int left = (width - hw) / 2;
				handle.layout(left, position, left + hw, position + hh);
			} else {
				int top = (height - hh) / 2;
				handle.layout(position, top, position + hw, top + hh);
			}
		}
		if (content != null) {
			int cw = content.getMeasuredWidth();
			int ch = content.getMeasuredHeight();
			if (vertical) {
				// Content after the handle starts at its far edge; otherwise it ends at its
				// leading edge. At closed 750 with handle 50 the content begins at 800, out of
				// sight.
				int top = contentAfterHandle() ? position + hs : position - ch;
				content.layout(0, top, cw, top + ch);
			} else {
				int left = contentAfterHandle() ? position + hs : position - cw;
				content.layout(left, 0, left + cw, ch);
			}
		}
	}

	// ---- animation ----

	private void animateTo(final boolean open) {
		stopAnimation();
		int target = open ? openPosition() : closedPosition();
		// With no size there is nothing to animate.
		if (axisLength() == 0) {
			// Not laid out yet: take the end state at once.
			settle(open);
			requestLayout();
			return;
		}
		int distance = Math.abs(target - position);
		// At least 1 so a handle filling the axis cannot divide by zero; distance 300 of 750 gives
		// 400*300/750 = 160 ms.
		int full = Math.max(1, Math.abs(openPosition() - closedPosition()));
		animator = ValueAnimator.ofInt(position, target);
		animator.setDuration(Math.max(1, MAX_ANIMATION_DURATION * distance / full));
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPosition((Integer) animation.getAnimatedValue());
			}
		});
		// cancel also calls onAnimationEnd, so without this flag a stopped run would still settle
		// on its old target.
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled)
					settle(open);
			}
		});
		animator.start();
	}

	private void stopAnimation() {
		if (animator != null && animator.isRunning())
			animator.cancel();
	}

	/** Takes the open or closed state, telling the listener when the state changes. */
	private void settle(boolean open) {
		// Taken before expanded is overwritten, so repeated settles on the same state stay silent.
		boolean changed = expanded != open;
		expanded = open;
		// Unsized, position is left for onLayout to take from expanded.
		if (axisLength() > 0)
			setPosition(open ? openPosition() : closedPosition());
		if (!changed)
			return;
		if (open && openListener != null)
			openListener.onDrawerOpened();
		else if (!open && closeListener != null)
			closeListener.onDrawerClosed();
	}

	// ---- dragging the handle ----

	private boolean isOnHandle(MotionEvent ev) {
		if (handle == null || handle.getVisibility() == GONE)
			return false;
		// Event coordinates are relative to this view, the same space as the handle's layout
		// bounds.
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		return x >= handle.getLeft() && x < handle.getRight() && y >= handle.getTop()
				&& y < handle.getBottom();
	}

	private float axisCoord(MotionEvent ev) {
		return vertical ? ev.getY() : ev.getX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts clean; only a down on the handle arms tracking.
			tracking = false;
			moved = false;
			if (isOnHandle(ev)) {
				downCoord = axisCoord(ev);
				downPosition = position;
				tracking = true;
				// Grabbing the handle mid-animation stops it, so the finger owns position.
				stopAnimation();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				velocityTracker.addMovement(ev);
				if (Math.abs(axisCoord(ev) - downCoord) > touchSlop) {
					moved = true;
					// Returning true takes the rest of the gesture from the handle, dropping its
					// click, and sends it to onTouchEvent.
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A tap on the handle goes on to its click listener.
			tracking = false;
			recycleVelocity();
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches off the handle get the default handling, which consumes them only when the
		// drawer is clickable.
		if (!tracking)
			return super.onTouchEvent(ev);
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// moved may already be set by onInterceptTouchEvent; otherwise the slop check happens
			// here.
			if (!moved && Math.abs(axisCoord(ev) - downCoord) > touchSlop)
				moved = true;
			if (moved)
				setPosition(downPosition + (int) (axisCoord(ev) - downCoord));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			if (!moved) {
				// A release that never passed the slop acts as a tap.
				animateToggle();
			} else {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
				// Positive velocity runs toward larger coordinates; the open side is the smaller
				// one when the content rides after the handle.
				float towardOpen = contentAfterHandle() ? -velocity : velocity;
				boolean open;
				// Example: bottomToTop and velocity -900 gives towardOpen 900, so the drawer
				// opens.
				if (Math.abs(velocity) > FLING_VELOCITY) {
					open = towardOpen > 0;
				} else {
					// Example: position 300 with open 0 and closed 750 lies nearer open, so it
					// opens.
					open = Math.abs(position - openPosition()) < Math.abs(position - closedPosition());
				}
				animateTo(open);
			}
			recycleVelocity();
			break;
		}
		return true;
	}

	private void recycleVelocity() {
		// Null after recycling, so a second call from the ending gesture does nothing.
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
