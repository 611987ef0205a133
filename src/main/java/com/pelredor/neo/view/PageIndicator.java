/*
 * Contract for a page indicator bound to a ViewPager: it receives page changes itself, can forward
 * them to another listener and can be told to redraw when the data changes.
 */
package com.pelredor.neo.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();

}
