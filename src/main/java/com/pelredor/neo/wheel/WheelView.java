package com.pelredor.neo.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.pelredor.neo.wheel.adapters.AbstractWheelTextAdapter;

/**
 * A vertical wheel of items: visibleItems rows are shown, the middle one being the current item.
 * It is turned by dragging and flinging and always comes to rest with an item in the middle; a
 * cyclic wheel runs on from its last item to its first. The items are the adapter's views, drawn
 * in rows of the height of the first one.
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;
	private static final int SNAP_DURATION = 200;
	private static final int LINE_COLOR = 0xFF45AFA5;

	private AbstractWheelTextAdapter viewAdapter;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private int currentItem;
	private boolean isCyclic;
	/** How far the rows are shifted down from where the current item sits in the middle. */
	private int scrollingOffset;
	private int itemHeight;
	/**
	 * The item views last drawn, by item index: drawn again as they are (an adapter's items do not
	 * change), and handed back to the adapter to be refilled when the wheel is measured.
	 */
	private SparseArray<View> itemViews = new SparseArray<View>();
	/** Empty between draws; onDraw fills it and swaps it with itemViews. */
	private SparseArray<View> drawnViews = new SparseArray<View>();

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float lastY;
	private float downY;
	private boolean dragging;
	private int lastScrollerY;

	private final Paint linePaint = new Paint();
	private final Paint shadePaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemViews.clear();
		itemHeight = 0;
		currentItem = itemsCount() == 0 ? 0 : Math.min(currentItem, itemsCount() - 1);
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Makes index the current item at once; out of range, a cyclic wheel wraps it round. */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0)
			return;
		if (index < 0 || index >= count) {
			if (!isCyclic)
				return;
			index = ((index % count) + count) % count;
		}
		scroller.forceFinished(true);
		scrollingOffset = 0;
		currentItem = index;
		invalidate();
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	// ---- measure and draw ----

	private int getItemHeight() {
		if (itemHeight > 0)
			return itemHeight;
		if (itemsCount() > 0) {
			View first = viewAdapter.getItem(0, null, null);
			if (first != null) {
				first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemHeight = first.getMeasuredHeight();
			}
		}
		if (itemHeight <= 0)
			itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					DEFAULT_ITEM_HEIGHT_DP, getResources().getDisplayMetrics());
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widest = 0;
		for (int i = 0; i < itemsCount(); i++) {
			View item = viewAdapter.getItem(i, itemViews.get(i), null);
			if (item == null)
				continue;
			itemViews.put(i, item);
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			widest = Math.max(widest, item.getMeasuredWidth());
		}
		int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rows fade toward the top and bottom edges.
		shadePaint.setShader(new LinearGradient(0, 0, 0, h,
				new int[] { 0xEEFFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0xEEFFFFFF },
				new float[] { 0f, 0.35f, 0.65f, 1f }, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = itemsCount();
		if (count == 0)
			return;
		int rowHeight = getItemHeight();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int centerTop = (getHeight() - rowHeight) / 2;
		int half = visibleItems / 2 + 1;
		SparseArray<View> drawn = drawnViews;
		for (int k = -half; k <= half; k++) {
			int index = currentItem + k;
			if (isCyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			View item = drawn.get(index);
			if (item == null) {
				item = itemViews.get(index);
				if (item == null) {
					item = viewAdapter.getItem(index, null, null);
					if (item == null)
						continue;
				}
				drawn.put(index, item);
			}
			if (item.isLayoutRequested() || item.getMeasuredWidth() != width
					|| item.getMeasuredHeight() != rowHeight || item.getWidth() != width
					|| item.getHeight() != rowHeight) {
				item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
				item.layout(0, 0, width, rowHeight);
			}
			canvas.save();
			canvas.translate(getPaddingLeft(), centerTop + k * rowHeight + scrollingOffset);
			item.draw(canvas);
			canvas.restore();
		}
		drawnViews = itemViews;
		itemViews = drawn;
		drawnViews.clear();
		canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + rowHeight, getWidth(), centerTop + rowHeight, linePaint);
	}

	// ---- turning ----

	/** Moves the rows by dy pixels, changing the current item each time a row passes the middle. */
	private void turnBy(int dy) {
		int count = itemsCount();
		if (count == 0)
			return;
		int rowHeight = getItemHeight();
		scrollingOffset += dy;
		int steps = scrollingOffset / rowHeight;
		int next = currentItem - steps;
		if (isCyclic) {
			next = ((next % count) + count) % count;
		} else if (next < 0) {
			steps = currentItem;
			next = 0;
		} else if (next >= count) {
			steps = currentItem - count + 1;
			next = count - 1;
		}
		scrollingOffset -= steps * rowHeight;
		currentItem = next;
		if (!isCyclic) {
			// The first and last items go no further than half a row past the middle.
			int limit = rowHeight / 2;
			if (currentItem == 0 && scrollingOffset > limit)
				scrollingOffset = limit;
			if (currentItem == count - 1 && scrollingOffset < -limit)
				scrollingOffset = -limit;
		}
		invalidate();
	}

	/** Brings the nearest item to the middle. */
	private void justify() {
		int rowHeight = getItemHeight();
		int offset = scrollingOffset;
		int count = itemsCount();
		int target = 0;
		if (offset > rowHeight / 2 && (isCyclic || currentItem > 0))
			target = rowHeight;
		else if (offset < -rowHeight / 2 && (isCyclic || currentItem < count - 1))
			target = -rowHeight;
		int delta = target - offset;
		if (delta == 0)
			return;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, delta, SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			turnBy(y - lastScrollerY);
			lastScrollerY = y;
			if (scroller.isFinished())
				justify();
			else
				postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = downY = event.getY();
			dragging = false;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop)
				dragging = true;
			if (dragging) {
				int dy = (int) (event.getY() - lastY);
				turnBy(dy);
				lastY += dy;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (!dragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
				// A tap on a row above or below the middle turns that row to the middle.
				int rows = (int) Math.floor((event.getY() - (getHeight() - getItemHeight()) / 2f)
						/ getItemHeight());
				if (rows != 0) {
					lastScrollerY = 0;
					scroller.startScroll(0, 0, 0, -rows * getItemHeight() - scrollingOffset, SNAP_DURATION);
					invalidate();
					return true;
				}
			}
			if (Math.abs(velocity) > minFlingVelocity) {
				lastScrollerY = 0;
				scroller.fling(0, 0, 0, (int) velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
			} else {
				justify();
			}
			return true;
		}
		return true;
	}
}
