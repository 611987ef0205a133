package com.pelredor.neo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pelredor.neo.Views.MScrollView;

/**
 * A ScrollView that reports its vertical scroll position to an OnScrollListener each time it
 * scrolls: the MScrollView kept under this name, which the tag-now layouts and screens use.
 */
public class MyScrollView extends MScrollView {

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
