package com.pelredor.neo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its OnKeyStatusListener when the soft keyboard shows or hides, read
 * off its own height: in a window that resizes for the keyboard, the layout shrinks when the
 * keyboard comes up and grows back when it goes. Its first size is reported as
 * KEYBOARD_STATE_INIT.
 */
public class KeyRelativeLayout extends RelativeLayout {
	/** Height changes smaller than this are not taken for the keyboard. */
	private static final int MIN_KEYBOARD_DP = 100;
	private OnKeyStatusListener listener;

	public KeyRelativeLayout(Context context) {
		super(context);
	}

	public KeyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyStatusListener(OnKeyStatusListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener == null)
			return;
		if (oldh == 0) {
			listener.OnKeyStatus(OnKeyStatusListener.KEYBOARD_STATE_INIT);
			return;
		}
		// A change of width is a turn of the screen, not the keyboard.
		if (w != oldw)
			return;
		int min = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_KEYBOARD_DP,
				getResources().getDisplayMetrics());
		if (oldh - h > min)
			listener.OnKeyStatus(OnKeyStatusListener.KEYBOARD_STATE_SHOW);
		else if (h - oldh > min)
			listener.OnKeyStatus(OnKeyStatusListener.KEYBOARD_STATE_HIDE);
	}
}
