/*
 * Draws a filled bar one page's share of the view's width wide, placed at the bound pager's
 * current page plus its scroll offset. Binding makes this view the pager's page change listener,
 * and each callback updates currentPage and positionOffset, redraws, then passes the call on to
 * the listener from setOnPageChangeListener. A page selection moves the bar only while the pager
 * is idle, because during a scroll onPageScrolled already moves it.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar under the tabs of a ViewPager: its width is one page's share of the view, and it follows
 * the pager as it scrolls. It takes the pager's page change listener for itself and hands every
 * call on to the listener set with setOnPageChangeListener.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {
	private static final int COLOR = 0xFF45AFA5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float positionOffset;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	public UnderlinePageIndicator(Context context) {
		super(context);
		paint.setColor(COLOR);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(COLOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null)
			return;
		int count = viewPager.getAdapter().getCount();
		if (count == 0)
			return;
		// The adapter can shrink below the page shown: jump to the last page instead, whose
		// invalidate brings another draw; for example count 3 and currentPage 4 go to page 2.
		if (currentPage >= count) {
			setCurrentItem(count - 1);
			return;
		}
		int left = getPaddingLeft();
		// With 300 px of width and no padding, 3 pages give a pageWidth of 100; page 1 at offset
		// 0.5 puts barLeft at 150.
		float pageWidth = (getWidth() - left - getPaddingRight()) / (float) count;
		float barLeft = left + pageWidth * (currentPage + positionOffset);
		canvas.drawRect(barLeft, getPaddingTop(), barLeft + pageWidth, getHeight() - getPaddingBottom(), paint);
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (viewPager == view)
			return;
		// The old pager stops calling this view before the new one is checked and bound.
		if (viewPager != null)
			viewPager.setOnPageChangeListener(null);
		if (view.getAdapter() == null)
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		positionOffset = 0;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null)
			throw new IllegalStateException("ViewPager has not been bound.");
		viewPager.setCurrentItem(item);
		currentPage = item;
		positionOffset = 0;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		this.positionOffset = positionOffset;
		invalidate();
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// While dragging or settling, onPageScrolled owns currentPage and positionOffset.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			positionOffset = 0;
			invalidate();
		}
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// onPageSelected reads this state.
		scrollState = state;
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
