package com.veldaria.vint.listeners;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list nears its end, or its top when reversed (older rows load above).
 * onLoadMore returns whether a load was started; no further call is made until the list grows.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private boolean reversed;

    public InfiniteScrollListener() {
        this(false);
    }

    public InfiniteScrollListener(boolean reversed) {
        this.reversed = reversed;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrunk list was cleared for a reload, so paging starts over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        boolean nearEdge = reversed ? firstVisibleItem <= visibleThreshold
                : firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount;
        if (!loading && nearEdge) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
