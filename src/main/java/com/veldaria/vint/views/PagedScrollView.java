/*
 * Turns a horizontal scroll view into a pager whose pages are as wide as the view: a fling moves
 * one page, and releasing a drag snaps to the nearest page. Both paths go through setPage, which
 * notifies the listener and smooth-scrolls there. The current page, the page count and the page
 * width are shared between the gesture and touch handlers.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PagedScrollView extends HorizontalScrollView {

    private int currentPage = 0;
    private int totalPages = 0;
    private int pageWidth = 0;
    private GestureDetector gestureDetector;
    private PagedScrollViewListener pagedScrollViewListener;

    public interface PagedScrollViewListener {
        void didChangePage(int page, int totalPages);
    }

    public PagedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // A fling counts only with more than 20 px of horizontal travel and a speed
                    // over 300 px/s; swiping left advances, and the page is clamped to 0 through
                    // totalPages - 1, so setTotalPages must be called before paging.
                    if ((e1.getX() - e2.getX()) > 20 && Math.abs(velocityX) > 300) {
                        currentPage = currentPage < totalPages - 1 ? currentPage + 1 : totalPages - 1;
                        setPage(currentPage);
                        return true;
                    } else if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 300) {
                        currentPage = currentPage > 0 ? currentPage - 1 : 0;
                        setPage(currentPage);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = false;

                // The page width is read once from the measured width at the first touch, after
                // layout has run.
                if (pageWidth == 0) {
                    pageWidth = getMeasuredWidth();
                }

                if (gestureDetector.onTouchEvent(event)) {
                    consumed = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Snap to the nearest page when the touch ends
                    int scrollX = getScrollX();
                    // Rounds to the nearest page: with pageWidth 1000, scrollX 1400 gives 1900 /
                    // 1000 = 1, and scrollX 1600 gives 2.
                    currentPage = (scrollX + (pageWidth / 2)) / pageWidth;
                    setPage(currentPage);
                    consumed = true;
                }

                return consumed;
            }
        });
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setPagedScrollViewListener(PagedScrollViewListener pagedScrollViewListener) {
        this.pagedScrollViewListener = pagedScrollViewListener;
    }

    private void setPage(int page) {
        // The listener hears about the page before the scroll animation starts.
        if (pagedScrollViewListener != null) {
            pagedScrollViewListener.didChangePage(page, totalPages);
        }
        smoothScrollTo(pageWidth * page, 0);
    }
}
