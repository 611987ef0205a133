/*
 * Slides the child with id up_layer left by 300 dp, using a Scroller, to show a panel on the
 * right, and slides it back to 0 to hide it. switchMenu is the only trigger and toggles the state.
 * computeScroll applies each animation step after invalidate.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.pelredor.neo.R;

/**
 * 右侧滑动菜单布局
 */
public class SlidingLayoutRight extends RelativeLayout {
	private VelocityTracker mvelocityTracker; // 手指滑动速率追踪器
	private Scroller mscroller; // 滑动处理器
	private int mHandlerWidth; // 露白区域宽度
	private static final int ANIMATION_DURATION_TIME = 300;

	private boolean isRightSliding; // 侧滑菜单是否处于右滑状态
	private boolean isMenuOn; // 侧滑菜单是否开启

	private float mVelocityValue; // 手指滑动速率值

	public SlidingLayoutRight(Context context, AttributeSet attrs) {
		super(context, attrs);
		mscroller = new Scroller(context); // 初始化滚动
		mHandlerWidth = (int) TypedValue.applyDimension( //
				TypedValue.COMPLEX_UNIT_DIP, //
				300, //
				getResources().getDisplayMetrics());
	}
	
	public boolean getMenuStatus(){
		return isMenuOn;
	}


	public void switchMenu() {
		View menuView = this.findViewById(R.id.up_layer);
		int scrollX = menuView.getScrollX();
		if (isMenuOn) { // 如果菜单开启
			mscroller.startScroll(scrollX, 0, -(scrollX), 0, ANIMATION_DURATION_TIME);
			invalidate();
		} else {
			// A positive scroll moves the content left by mHandlerWidth.
			mscroller.startScroll(0, 0, mHandlerWidth, 0, ANIMATION_DURATION_TIME);
			invalidate();
		}
		// The condition is the constant true, so this always toggles isMenuOn.
		isMenuOn = true ? !isMenuOn : true;
	}

	@Override
	public void computeScroll() { // 重写computeScroll()方法(继承自父类)方法
		super.computeScroll();
		View menuView = this.findViewById(R.id.up_layer);

		if (mscroller.computeScrollOffset()) {
			menuView.scrollTo(mscroller.getCurrX(), mscroller.getCurrY());
		}
	}

}
