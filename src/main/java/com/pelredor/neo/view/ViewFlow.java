package com.pelredor.neo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal pager of adapter views, one screen per adapter position. Only the current screen
 * and the SIDE_BUFFER screens on each side of it are built (TabDiscoveryAdapter fills its three
 * pages from one reply, so all must stand from the first); a view that leaves that window is kept
 * by its view type and handed back to the adapter as convertView, so an adapter whose every
 * position has its own type gets the same view back each time. A swipe sets isFlipMode and moves
 * to the next screen; owners that move it themselves clear isFlipMode and call snapToScreen. A tap
 * that no child takes is an item click on the current screen.
 */
public class ViewFlow extends AdapterView<Adapter> {
	private static final int SNAP_VELOCITY = 1000;
	private static final int INVALID_SCREEN = -1;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int SIDE_BUFFER = 2;

	public interface ViewSwitchListener {
		/**
		 * Called once a new screen has settled.
		 */
		void onSwitched(View view, int position);
	}

	/** True while the screen is being changed by the user's swipe, false after owners clear it. */
	public boolean isFlipMode;

	private Adapter mAdapter;
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reloadViews();
		}

		@Override
		public void onInvalidated() {
			reloadViews();
		}
	};
	private final SparseArray<View> mLoadedViews = new SparseArray<View>();
	private final SparseArray<ArrayList<View>> mRecycledViews = new SparseArray<ArrayList<View>>();
	private int mCurrentScreen;
	private int mNextScreen = INVALID_SCREEN;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;
	private ViewSwitchListener mViewSwitchListener;
	private FlowIndicator mIndicator;

	public ViewFlow(Context context) {
		super(context);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnViewSwitchListener(ViewSwitchListener l) {
		mViewSwitchListener = l;
	}

	/**
	 * Joins an indicator, which then hears every switch and scroll of this flow.
	 */
	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		mIndicator.setViewFlow(this);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * Shows the adapter's views starting at initialPosition, without animation.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		recycleAll();
		mRecycledViews.clear();
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataSetObserver);
		mCurrentScreen = 0;
		if (mAdapter != null && mAdapter.getCount() > 0)
			setSelection(initialPosition);
	}

	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return mLoadedViews.get(mCurrentScreen);
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentScreen;
	}

	/**
	 * Jumps to a screen without animation.
	 */
	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		mNextScreen = INVALID_SCREEN;
		mCurrentScreen = clamp(position);
		fillWindow();
		scrollTo(mCurrentScreen * getWidth(), 0);
		notifySwitched();
	}

	/**
	 * Scrolls to a screen; the switch listener hears of it once it has settled there, if it is
	 * another screen than the current one.
	 */
	public void snapToScreen(int whichScreen) {
		if (getCount() == 0)
			return;
		whichScreen = clamp(whichScreen);
		int width = getWidth();
		if (width == 0) {
			// Not laid out yet: there is nothing to animate.
			settleOn(whichScreen);
			return;
		}
		mNextScreen = whichScreen;
		fillWindowAround(whichScreen);
		int delta = whichScreen * width - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
		invalidate();
	}

	private void snapToDestination() {
		int width = getWidth();
		snapToScreen(width == 0 ? mCurrentScreen : (getScrollX() + width / 2) / width);
	}

	private int clamp(int position) {
		int count = getCount();
		if (position >= count)
			position = count - 1;
		return position < 0 ? 0 : position;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			int next = mNextScreen;
			mNextScreen = INVALID_SCREEN;
			settleOn(next);
		}
	}

	/** Makes screen the current one; the switch listener and indicator hear of it if it changed. */
	private void settleOn(int screen) {
		int previous = mCurrentScreen;
		mCurrentScreen = screen;
		fillWindow();
		if (previous != screen)
			notifySwitched();
	}

	private void notifySwitched() {
		View view = mLoadedViews.get(mCurrentScreen);
		if (mViewSwitchListener != null)
			mViewSwitchListener.onSwitched(view, mCurrentScreen);
		if (mIndicator != null)
			mIndicator.onSwitched(view, mCurrentScreen);
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null)
			mIndicator.onScrolled(h, v, oldh, oldv);
	}

	// ---- the window of built views ----

	private void fillWindow() {
		fillWindowAround(mCurrentScreen);
	}

	/**
	 * Keeps the views of center - SIDE_BUFFER .. center + SIDE_BUFFER and recycles the others.
	 */
	private void fillWindowAround(int center) {
		int count = getCount();
		for (int i = mLoadedViews.size() - 1; i >= 0; i--) {
			int position = mLoadedViews.keyAt(i);
			if (position < center - SIDE_BUFFER || position > center + SIDE_BUFFER || position >= count)
				recycle(position);
		}
		for (int position = Math.max(0, center - SIDE_BUFFER); position <= Math.min(count - 1, center + SIDE_BUFFER); position++) {
			if (mLoadedViews.get(position) == null)
				load(position);
		}
		requestLayout();
		invalidate();
	}

	private void load(int position) {
		int type = mAdapter.getItemViewType(position);
		View convertView = null;
		ArrayList<View> scrap = mRecycledViews.get(type);
		if (scrap != null && !scrap.isEmpty())
			convertView = scrap.remove(scrap.size() - 1);
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		addViewInLayout(child, -1, lp, true);
		mLoadedViews.put(position, child);
	}

	private void recycle(int position) {
		View child = mLoadedViews.get(position);
		mLoadedViews.remove(position);
		if (child == null)
			return;
		removeViewInLayout(child);
		int type = position < getCount() ? mAdapter.getItemViewType(position) : ITEM_VIEW_TYPE_IGNORE;
		if (type == ITEM_VIEW_TYPE_IGNORE)
			return;
		ArrayList<View> scrap = mRecycledViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mRecycledViews.put(type, scrap);
		}
		scrap.add(child);
	}

	private void recycleAll() {
		for (int i = mLoadedViews.size() - 1; i >= 0; i--)
			recycle(mLoadedViews.keyAt(i));
	}

	private void reloadViews() {
		recycleAll();
		if (getCount() == 0) {
			mCurrentScreen = 0;
			requestLayout();
			return;
		}
		mCurrentScreen = clamp(mCurrentScreen);
		fillWindow();
	}

	// ---- measure and layout ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = heightMode == MeasureSpec.EXACTLY
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, heightMode);
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(tallest, height) : tallest;
			// Every screen gets the flow's final height.
			int exact = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++)
				getChildAt(i).measure(childWidthSpec, exact);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < mLoadedViews.size(); i++) {
			int position = mLoadedViews.keyAt(i);
			View child = mLoadedViews.valueAt(i);
			child.layout(position * width, 0, position * width + width, height);
		}
		if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST && mNextScreen == INVALID_SCREEN)
			scrollTo(mCurrentScreen * width, 0);
	}

	// ---- touch ----

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getCount() == 0)
			return false;
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST)
				checkStartScroll(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			releaseVelocity();
			break;
		}
		return mTouchState == TOUCH_STATE_SCROLLING;
	}

	private void checkStartScroll(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mLastMotionX);
		float dy = Math.abs(ev.getY() - mLastMotionY);
		if (dx > mTouchSlop && dx > dy) {
			mTouchState = TOUCH_STATE_SCROLLING;
			mLastMotionX = ev.getX();
			isFlipMode = true;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getCount() == 0)
			return false;
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch that stops a running snap takes the screen over where it is.
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
				mNextScreen = INVALID_SCREEN;
				mTouchState = TOUCH_STATE_SCROLLING;
			} else {
				mTouchState = TOUCH_STATE_REST;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST)
				checkStartScroll(ev);
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				float x = ev.getX();
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int max = (getCount() - 1) * getWidth();
				int target = Math.max(0, Math.min(max, getScrollX() + deltaX));
				scrollTo(target, 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				float velocityX = mVelocityTracker.getXVelocity();
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0)
					snapToScreen(mCurrentScreen - 1);
				else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getCount() - 1)
					snapToScreen(mCurrentScreen + 1);
				else
					snapToDestination();
			} else {
				View current = getSelectedView();
				if (current != null)
					performItemClick(current, mCurrentScreen, mAdapter.getItemId(mCurrentScreen));
				if (getScrollX() != mCurrentScreen * getWidth())
					snapToDestination();
			}
			mTouchState = TOUCH_STATE_REST;
			releaseVelocity();
			return true;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			mTouchState = TOUCH_STATE_REST;
			releaseVelocity();
			return true;
		}
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
	}

	private void releaseVelocity() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
