/*
 * Extends ViewPager so horizontal swipes go either to the pager or to the zoomable image it shows.
 * A helper records where the first finger went down and reports how far it has moved on later move
 * and up events. Both touch handlers combine that offset with the current image's pagerCanScroll,
 * onLeftSide and onRightSide state to decide whether to pass the event to ViewPager or swallow it.
 * mCurrentView must be assigned before any touch arrives, since both handlers read it.
 */
package com.pelredor.neo.gallery;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

	public TouchImageView mCurrentView;
	/**
	 * Position of the first pointer at the last ACTION_DOWN; move and up offsets are measured from
	 * it, not from the previous move.
	 */
	PointF last;

	public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public GalleryViewPager(Context context) {
		super(context);
	}
	
	/**
	 * Returns null for down and any other action, so callers can tell a fresh gesture from a drag.
	 * Example: a down at x=300 and a move to x=240 give difference[0] = -60, a leftward swipe.
	 */
	private float[] handleMotionEvent(MotionEvent event) {
		float[] difference = null;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				last = new PointF(event.getX(0), event.getY(0));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				PointF current = new PointF(event.getX(0), event.getY(0));
				difference = new float[2];
				difference[0] = current.x - last.x;
				difference[1] = current.y - last.y;
			default:
				break;
		}
		return difference;
	}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
    		super.onTouchEvent(event);
    	}
    	boolean b = false;
    	
		float[] difference = handleMotionEvent(event);

		if (mCurrentView.pagerCanScroll()) {
			b = super.onTouchEvent(event);
		} else if (difference != null && mCurrentView.onRightSide && difference[0] < 0) {
			b = super.onTouchEvent(event);
		} else if (difference != null && mCurrentView.onLeftSide && difference[0] > 0) {
			b = super.onTouchEvent(event);
		} else if (difference == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			b = super.onTouchEvent(event);
		} else {
			b = false;
		}

		return b;
    }
    
 // The pager only takes the gesture when the current image can't scroll
 // itself or is already at the edge in the swipe direction.

 @Override
 public boolean onInterceptTouchEvent(MotionEvent event) {
	boolean b = false;
	try {
		
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
    		super.onInterceptTouchEvent(event);
    	}
		float[] difference = handleMotionEvent(event);

		if (mCurrentView.pagerCanScroll()) {
			b = super.onInterceptTouchEvent(event);
		} else if (difference != null && mCurrentView.onRightSide && difference[0] < 0) {
			b = super.onInterceptTouchEvent(event);
		} else if (difference != null && mCurrentView.onLeftSide && difference[0] > 0) {
			b = super.onInterceptTouchEvent(event);
		} else if (difference == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			b = super.onInterceptTouchEvent(event);
		} else {
			b = false;
		}
	} catch (IllegalArgumentException ex) {
		ex.printStackTrace();
	}

    return b;
}
}
