package com.pelredor.neo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelredor.neo.R;

/**
 * A ListView whose rows swipe sideways to reveal actions. A row that takes part holds two layers:
 * a back view (id swipelist_backview) with the actions and, over it, a front view (id
 * swipelist_frontview) that slides away. Swiped far enough (or flung), a row stays open with
 * offsetLeft of its front still showing (none when opened to the right); a tap on the front of a
 * closed row goes to the listener's onClickFrontView, a tap on an open row closes it
 * (onClickBackView when the tap was on its back). The back view is hidden while its row is
 * closed, so that its actions cannot be hit through the front. Rows without a front view are
 * plain rows.
 */
public class SwipeListView extends ListView {
	/** From onChangeSwipeMode: keep the list's own mode for that row. */
	public static final int SWIPE_MODE_DEFAULT = -1;
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;
	/** The one action offered: the front slides away and the back stays revealed. */
	public static final int SWIPE_ACTION_REVEAL = 0;
	public static final int SWIPE_ACTION_NONE = 3;

	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private long animationTime;
	private int offsetLeft;
	private SwipeListViewListener swipeListViewListener;
	/** Adapter position -> -1 open to the left, 1 open to the right; closed rows are absent. */
	private final SparseIntArray opened = new SparseIntArray();

	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private int downPosition = INVALID_POSITION;
	private View downRow;
	private View downFront;
	private float downX;
	private float downY;
	private float baseTranslation;
	private int rowMode;
	private boolean swiping;
	private boolean animating;

	private ListAdapter observedAdapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			listChanged();
		}

		@Override
		public void onInvalidated() {
			listChanged();
		}
	};

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
		animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		swipeListViewListener = listener;
	}

	/** One of the SWIPE_MODE_ values. */
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/** SWIPE_ACTION_REVEAL lets rows open to the left; any other value keeps them from it. */
	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	/** Milliseconds that a row takes to slide open or shut. */
	public void setAnimationTime(int animationTime) {
		this.animationTime = animationTime > 0 ? animationTime : 0;
	}

	/** How much of the front view stays in sight when a row is open to the left, in pixels. */
	public void setOffsetLeft(int offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	/** Closes every open row. */
	public void closeOpenedItems() {
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		for (int i = opened.size() - 1; i >= 0; i--) {
			int position = opened.keyAt(i);
			boolean wasRight = opened.valueAt(i) > 0;
			opened.removeAt(i);
			View row = getChildAt(position - first);
			View front = row == null ? null : row.findViewById(R.id.swipelist_frontview);
			if (front != null)
				slide(row, front, position, 0, wasRight);
			else if (swipeListViewListener != null)
				swipeListViewListener.onClosed(position, wasRight);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null)
			observedAdapter.unregisterDataSetObserver(observer);
		observedAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		opened.clear();
		super.setAdapter(adapter);
	}

	private void listChanged() {
		opened.clear();
		if (swipeListViewListener != null)
			swipeListViewListener.onListChanged();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		placeFronts();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		placeFronts();
	}

	private void placeFronts() {
		// Rows are reused for other positions: put each front where its position's state says.
		if (swiping || animating)
			return;
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = row.findViewById(R.id.swipelist_frontview);
			if (front == null)
				continue;
			int direction = opened.get(first + i, 0);
			front.setTranslationX(direction < 0 ? leftOpenX(front) : direction > 0 ? rightOpenX(front) : 0);
			setBackVisible(row, direction != 0);
		}
	}

	private void setBackVisible(View row, boolean visible) {
		View back = row.findViewById(R.id.swipelist_backview);
		if (back != null)
			back.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private float leftOpenX(View front) {
		return Math.min(0, -(front.getWidth() - offsetLeft));
	}

	private float rightOpenX(View front) {
		return front.getWidth();
	}

	private boolean leftAllowed() {
		return (rowMode == SWIPE_MODE_BOTH || rowMode == SWIPE_MODE_LEFT)
				&& swipeActionLeft == SWIPE_ACTION_REVEAL;
	}

	private boolean rightAllowed() {
		return rowMode == SWIPE_MODE_BOTH || rowMode == SWIPE_MODE_RIGHT;
	}

	// ---- touch ----

	private void startTracking(MotionEvent ev) {
		downFront = null;
		downPosition = INVALID_POSITION;
		downX = ev.getX();
		downY = ev.getY();
		int listPosition = pointToPosition((int) downX, (int) downY);
		int position = listPosition - getHeaderViewsCount();
		if (listPosition == INVALID_POSITION || position < 0 || getAdapter() == null
				|| listPosition >= getAdapter().getCount() - getFooterViewsCount() || animating)
			return;
		View row = getChildAt(listPosition - getFirstVisiblePosition());
		View front = row == null ? null : row.findViewById(R.id.swipelist_frontview);
		if (front == null)
			return;
		rowMode = swipeMode;
		if (swipeListViewListener != null) {
			int mode = swipeListViewListener.onChangeSwipeMode(position);
			if (mode != SWIPE_MODE_DEFAULT)
				rowMode = mode;
		}
		if (rowMode == SWIPE_MODE_NONE)
			return;
		downPosition = position;
		downRow = row;
		downFront = front;
		baseTranslation = front.getTranslationX();
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		else
			velocityTracker.clear();
		velocityTracker.addMovement(ev);
	}

	/** True once a sideways move on a swipeable row has gone past the slop. */
	private boolean checkSwipeStart(MotionEvent ev) {
		if (downFront == null || swiping)
			return swiping;
		velocityTracker.addMovement(ev);
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
			// The list scrolls: no swipe in this gesture.
			downFront = null;
			return false;
		}
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy))
			return false;
		boolean toRight = dx > 0;
		// A closed row opens only in an allowed direction; an open row may always shut.
		if (baseTranslation == 0 && (toRight ? !rightAllowed() : !leftAllowed()))
			return false;
		swiping = true;
		downX = ev.getX();
		setBackVisible(downRow, true);
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		if (swipeListViewListener != null) {
			if (baseTranslation == 0)
				swipeListViewListener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, toRight);
			else
				swipeListViewListener.onStartClose(downPosition, baseTranslation > 0);
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (checkSwipeStart(ev))
				return true;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swiping) {
			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipeStart(ev))
				return true;
			return super.onTouchEvent(ev);
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			downFront.setTranslationX(clampTranslation(baseTranslation + ev.getX() - downX));
			if (swipeListViewListener != null)
				swipeListViewListener.onMove(downPosition, downFront.getTranslationX());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			float now = downFront.getTranslationX();
			float target;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
				if (velocity < 0)
					target = now > 0 ? 0 : leftOpenX(downFront);
				else
					target = now < 0 ? 0 : rightOpenX(downFront);
				target = clampTranslation(target);
			} else {
				target = nearestRest(now);
			}
			int direction = target < 0 ? -1 : target > 0 ? 1 : 0;
			boolean wasRight = baseTranslation > 0;
			if (direction == 0)
				opened.delete(downPosition);
			else
				opened.put(downPosition, direction);
			slide(downRow, downFront, downPosition, target, direction == 0 ? wasRight : direction > 0);
			downFront = null;
			break;
		}
		return true;
	}

	private float clampTranslation(float x) {
		float min = leftAllowed() || baseTranslation < 0 ? leftOpenX(downFront) : 0;
		float max = rightAllowed() || baseTranslation > 0 ? rightOpenX(downFront) : 0;
		return Math.max(min, Math.min(max, x));
	}

	private float nearestRest(float x) {
		float left = leftOpenX(downFront);
		float right = rightOpenX(downFront);
		if (x < 0)
			return x < left / 2 ? clampTranslation(left) : 0;
		if (x > 0)
			return x > right / 2 ? clampTranslation(right) : 0;
		return 0;
	}

	/** Slides a front to target and tells the listener that its row is open or closed. */
	private void slide(final View row, View front, final int position, final float target,
			final boolean right) {
		animating = true;
		front.animate().translationX(target).setDuration(animationTime).withEndAction(new Runnable() {
			@Override
			public void run() {
				animating = false;
				if (target == 0)
					setBackVisible(row, false);
				if (swipeListViewListener == null)
					return;
				if (target == 0)
					swipeListViewListener.onClosed(position, right);
				else
					swipeListViewListener.onOpened(position, right);
			}
		});
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		int adapterPosition = position - getHeaderViewsCount();
		View front = view == null ? null : view.findViewById(R.id.swipelist_frontview);
		if (front != null && swipeListViewListener != null && adapterPosition >= 0) {
			int direction = opened.get(adapterPosition, 0);
			if (direction == 0) {
				swipeListViewListener.onClickFrontView(adapterPosition);
			} else {
				float frontLeft = front.getLeft() + front.getTranslationX();
				boolean onFront = downX >= frontLeft && downX < frontLeft + front.getWidth();
				if (!onFront)
					swipeListViewListener.onClickBackView(adapterPosition);
				opened.delete(adapterPosition);
				slide(view, front, adapterPosition, 0, direction > 0);
			}
		}
		return super.performItemClick(view, position, id);
	}
}
