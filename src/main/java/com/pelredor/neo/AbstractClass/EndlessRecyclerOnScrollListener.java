package com.pelredor.neo.AbstractClass;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once when the last row of the list comes into view. It asks again only after
 * the number of items has changed (a page arrived, or the list was cleared for a refresh), so a
 * request in flight is never doubled; a page that brings nothing ends paging until the list
 * changes. Works with reversed layouts too, since it compares adapter positions.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager linear_layout_manager;
    /** Item count when onLoadMore was last called; -1 before the first call. */
    private int requested_at_count = -1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linear_layout_manager) {
        this.linear_layout_manager = linear_layout_manager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int total = linear_layout_manager.getItemCount();
        // An empty list is loaded by its screen's first request, not from here.
        if (total == 0) {
            requested_at_count = -1;
            return;
        }
        int last_visible = linear_layout_manager.findLastVisibleItemPosition();
        if (last_visible == RecyclerView.NO_POSITION) {
            return;
        }
        if (last_visible >= total - 1 && total != requested_at_count) {
            requested_at_count = total;
            onLoadMore();
        }
    }

    /**
     * Called on the main thread when the end of the list is reached.
     */
    public abstract void onLoadMore();
}
