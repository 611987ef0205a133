package com.pelredor.neo.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll offset to one listener on every scroll change,
 * so a screen can show or hide its "up to top" button.
 */
public class MScrollView extends ScrollView {

    private OnScrollListener on_scroll_listener;

    public MScrollView(Context context) {
        super(context);
    }

    public MScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnScrollListener {
        /**
         * @param scrollY the new vertical scroll offset in pixels, 0 at the top
         */
        void onScroll(int scrollY);
    }

    public void setOnScrollListener(OnScrollListener on_scroll_listener) {
        this.on_scroll_listener = on_scroll_listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (on_scroll_listener != null) {
            on_scroll_listener.onScroll(t);
        }
    }
}
