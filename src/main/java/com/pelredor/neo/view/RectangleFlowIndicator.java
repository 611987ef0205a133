/*
 * Builds a tab bar of text labels with a white underline that slides to the selected tab. setView
 * splits the screen width evenly among the labels, positions each one by left margin, and adds the
 * underline and a thinner base line. It also sets the bar's own height, so the view must already
 * have layout params. Page switches reach setIndicAni through onSwitched, which animates the
 * underline. onAnimationEnd then moves the underline's margin to its final spot.
 * setOnItemClickListener must come before setView, because the listener is attached while the
 * labels are built.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.Constant;

public class RectangleFlowIndicator extends FrameLayout implements Animation.AnimationListener, FlowIndicator {
	private static final String TAG = "RectangleFlowIndicator";

	private String[] menus; // 导航汉字集合
	private TextView[] menuBtns;
	/**
	 * Static, so all instances share the width of the most recently built bar.
	 */
	private static int itemWidth; // 导航条目的宽度
	private int previousMenu;
	private int currentMenu = 0;

	private TranslateAnimation transAni;
	private static final int LINE_THICKNESS = 6; // 横线的粗细
	private static final int ITEM_PADDING_TOP = 6;
	private static final int ITEM_PADDING_BOTTOM = 4;

	private int lineTop;
	private View indicator; // 选大的框
	private OnClickListener mListener; // 导航条目监听器
	private int mHeight;

	public RectangleFlowIndicator(Context context, String[] menus) {
		super(context);

	}

	public RectangleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setView(String[] menus, int currentMenu) {
		this.menus = menus;
		this.currentMenu = currentMenu;
		// With no labels the method returns before building anything, and menuBtns keeps its
		// earlier value.
		if (menus.length == 0)
			return;
		menuBtns = new TextView[menus.length];
		// For example, a 1080 px screen with 4 labels gives a width of 270 per item.
		itemWidth = (int) (Constant.SCREEN_WIDTH / menus.length);
		setMenuBtns();
	}

	private void setMenuBtns() {
		for (int i = 0, len = menus.length; i < len; i++) {
			// ---------------------------------------------------------
			menuBtns[i] = new TextView(getContext());
			menuBtns[i].setTextColor(getContext().getResources().getColor(R.color.white));
			menuBtns[i].setTextSize(12);
			menuBtns[i].setText(menus[i]);
			menuBtns[i].setTag(i);
			Paint paint = menuBtns[i].getPaint();
			int strWidth = (int) Math.ceil(paint.measureText(menus[i]));
			// The left padding centers the text; with an item width of 270 and text 70 px wide,
			// the padding is 100.
			menuBtns[i].setPadding((itemWidth - strWidth) / 2, ITEM_PADDING_TOP, 0, ITEM_PADDING_BOTTOM);
			menuBtns[i].setOnClickListener(mListener);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.leftMargin = itemWidth * i;
			lp.topMargin = ITEM_PADDING_TOP;
			menuBtns[i].setLayoutParams(lp);
			addView(menuBtns[i]);
		}

		indicator = new View(getContext());
		LayoutParams lpIndicator = new LayoutParams(itemWidth, LINE_THICKNESS, Gravity.LEFT | Gravity.TOP);
		// get height of menuBtns[0];
		menuBtns[0].measure(0, 0);
		lineTop = menuBtns[0].getMeasuredHeight() + ITEM_PADDING_TOP + ITEM_PADDING_BOTTOM;
		lpIndicator.setMargins(currentMenu * itemWidth, lineTop, 0, 3);
		indicator.setLayoutParams(lpIndicator);
		indicator.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		addView(indicator);

		// 整体布局下面的横线
		int lineThickness = LINE_THICKNESS / 3;
		View bottomLine = new View(getContext());
		LayoutParams lb = new LayoutParams(LayoutParams.FILL_PARENT, lineThickness, Gravity.LEFT | Gravity.TOP);
		// The base line is 2 px thick and sits below the underline's top.
		lb.setMargins(0, lineTop - lineThickness + ITEM_PADDING_TOP, 0, 0);
		bottomLine.setLayoutParams(lb);
		bottomLine.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		addView(bottomLine);

		// 整体高度的测定====开始====
		ViewGroup.LayoutParams mLp = getLayoutParams();
		mHeight = menuBtns[0].getMeasuredHeight() + ITEM_PADDING_TOP + ITEM_PADDING_BOTTOM + LINE_THICKNESS;
		mLp.height = mHeight;
		setLayoutParams(mLp);
		// 整体高度的测定====结束====
		// ---------------------------------------------------------

	}

	public void setIndicAni(int newPos) {
		if (currentMenu == newPos)
			return;
		previousMenu = currentMenu;
		currentMenu = newPos;
		// TranslateAnimation的四个属性分别为
		// float fromXDelta 动画开始的点离当前View X坐标上的差值
		// float toXDelta 动画结束的点离当前View X坐标上的差值
		// float fromYDelta 动画开始的点离当前View Y坐标上的差值
		// float toYDelta 动画结束的点离当前View Y坐标上的差值

		transAni = new TranslateAnimation(0, (currentMenu - previousMenu) * itemWidth, 0, 0);
		transAni.setDuration(500);
		transAni.setRepeatCount(0);
		indicator.startAnimation(transAni);
		transAni.setAnimationListener(this);
	}

	public void setOnItemClickListener(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The animation only moved the drawing, so it is cleared and the margin is set to the new
		// tab, keeping the underline in place without a double offset.
		super.onAnimationEnd();
		indicator.clearAnimation();
		LayoutParams lpIndicator = new LayoutParams(itemWidth, LINE_THICKNESS, Gravity.LEFT | Gravity.TOP);
		lpIndicator.setMargins(currentMenu * itemWidth, lineTop, 0, 3);
		indicator.setLayoutParams(lpIndicator);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
	}

	@Override
	public void onSwitched(View view, int position) {
		setIndicAni(position);
	}

	@Override
	public void setViewFlow(ViewFlow view) {

	}
}
