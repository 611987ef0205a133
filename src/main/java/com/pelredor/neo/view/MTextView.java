package com.pelredor.neo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that carries an int mark with it: KeywordsFlow puts each keyword's flag there, and
 * the click listeners read it back through getMid.
 */
public class MTextView extends TextView {
	private int mid;

	public MTextView(Context context) {
		super(context);
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}
}
