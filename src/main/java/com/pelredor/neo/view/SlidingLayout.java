/*
 * Opens and closes a side panel by scrolling the child with id preface horizontally, driven by a
 * Scroller. A touch fling sets the direction. On lift, the panel opens by scrolling to −246 dp,
 * which shifts the content right, or closes by scrolling back to 0. switchMenu toggles the same
 * states from code. Each invalidate leads to computeScroll, which moves the child one step at a
 * time until the Scroller finishes.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.pelredor.neo.R;
import com.pelredor.neo.Utils.MLog;

/**
 * 带有手势回缩的滑动布局
 */
public class SlidingLayout extends RelativeLayout {
	private VelocityTracker mvelocityTracker; // 手指滑动速率追踪器
	private Scroller mscroller; // 滑动处理器
	private int mHandlerWidth; // 露白区域宽度
	private static final int ANIMATION_DURATION_TIME = 300;

	private boolean isLeftSliding; // 侧滑菜单是否处于左滑状态
	private boolean isMenuOn; // 侧滑菜单是否开启

	private float mVelocityValue; // 手指滑动速率值

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mscroller = new Scroller(context); // 初始化滚动

		mHandlerWidth = (int) TypedValue.applyDimension( //
				TypedValue.COMPLEX_UNIT_DIP, //
				246, //
				getResources().getDisplayMetrics());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float positionx = event.getX();
		switch (event.getAction()) { // 分析手势事件
		case MotionEvent.ACTION_DOWN:
			// The tracker is created on the first touch and reused afterwards; move events depend
			// on it existing.
			if (mvelocityTracker == null)
				mvelocityTracker = VelocityTracker.obtain();
			else
				mvelocityTracker.clear();
			break;
		case MotionEvent.ACTION_MOVE:
			mvelocityTracker.addMovement(event);
			// Units of 1000 give velocity in pixels per second.
			mvelocityTracker.computeCurrentVelocity(1000); // px/秒为单位
			float rawX = mvelocityTracker.getXVelocity();
			mVelocityValue = Math.abs(rawX);
			MLog.i("pelredor", "rawX=" + rawX);
			// Only flings faster than 600 px/s change the direction; slower moves leave the
			// direction from the last fast move and return false.
			if (mVelocityValue > 600)
				isLeftSliding = (rawX < 0) ? true : false; // 如果手指滑动速度大于某值,判定左右滑动方向
			else
				return false;
			break;
		case MotionEvent.ACTION_UP:
			View menuView = this.findViewById(R.id.preface);
			int scrollX = menuView.getScrollX();
			MLog.e("pelredor", "scrollX=" + scrollX + " isLeftSliding=" + isLeftSliding + " isMenuOn=" + isMenuOn);
			if (isMenuOn) { // 如果菜单开启
				if (isLeftSliding) {
					// Scrolls by −scrollX so the panel ends at 0 from wherever it is.
					mscroller.startScroll(scrollX, 0, -(scrollX), 0, ANIMATION_DURATION_TIME);
					invalidate();
					isMenuOn = !isMenuOn;
				}
			} else {
				if (!isLeftSliding) { // 如果侧滑菜单未开启
					// Opens from 0 to −mHandlerWidth, which is 492 px at density 2.
					mscroller.startScroll(0, 0, -mHandlerWidth, 0, ANIMATION_DURATION_TIME);
					invalidate();
					isMenuOn = !isMenuOn;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}


	/**
	 * Switches between the open and closed positions every time, whatever the direction of the
	 * last fling.
	 */
	public void switchMenu() {
		View menuView = this.findViewById(R.id.preface);
		int scrollX = menuView.getScrollX();
		if (isMenuOn) {
			mscroller.startScroll(scrollX, 0, -(scrollX), 0, ANIMATION_DURATION_TIME);
			invalidate();
		} else {
			mscroller.startScroll(0, 0, -mHandlerWidth, 0, ANIMATION_DURATION_TIME);
			invalidate();
		}
		isMenuOn = !isMenuOn;
	}

	@Override
	public void computeScroll() { // 重写computeScroll()方法(继承自父类)方法
		super.computeScroll();
		View menuView = this.findViewById(R.id.preface);

		// computeScrollOffset returns true while the animation runs, and each frame scrolls the
		// child to the current interpolated x.
		if (mscroller.computeScrollOffset()) {
			menuView.scrollTo(mscroller.getCurrX(), mscroller.getCurrY());
		}
	}

}
