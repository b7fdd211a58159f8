/*
 * Keeps one header view that is not a child of the list but is measured, laid out and drawn by the
 * list itself on top of its rows. After each layout and each scroll, configureHeaderView asks the
 * adapter (unwrapped from the list's header wrapper) for the state of the first visible row. It
 * then places the header at the top, lifts it as the next section's row pushes up, or hides it.
 * dispatchDraw paints the header last so it covers the rows.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * A paged list that keeps the current section's title pinned at its top. The adapter binds the
 * title for the first visible row and says whether it shows (1), is pushed up by the next
 * section's first row (2) or is hidden (0).
 */
public class PinnedHeaderListView<T> extends PagerListView<T> {

    /**
     * Each default forwards to the other, so an adapter overrides one of the two methods.
     */
    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        /** Binds header for the row at position and returns its state; adapters name it either way. */
        default int getPinnedHeaderState(View header, int position) {
            return configurePinnedHeader(header, position);
        }

        default int configurePinnedHeader(View header, int position) {
            return getPinnedHeaderState(header, position);
        }
    }

    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            setFadingEdgeLength(0);
        } else {
            // Clearing the view also stops dispatchDraw from drawing it.
            headerVisible = false;
        }
        requestLayout();
    }

    private PinnedHeaderAdapter pinnedAdapter() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter in a HeaderViewListAdapter when header or footer views are
        // added, so the wrapped adapter is the one that may pin headers.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is not a child, so it is measured here with the list's own specs.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            // Sets the header's state after every layout, so it is right before the first scroll.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        configureHeaderView(firstVisibleItem);
    }

    void configureHeaderView(int position) {
        PinnedHeaderAdapter adapter = pinnedAdapter();
        if (headerView == null || adapter == null) {
            return;
        }
        // Adapter positions exclude the list's header rows, so this can be negative while those
        // rows are at the top.
        int row = position - getHeaderViewsCount();
        int state = adapter.getPinnedHeaderState(headerView, row);
        if (state == PinnedHeaderAdapter.PINNED_HEADER_GONE) {
            headerVisible = false;
            return;
        }
        int y = 0;
        if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP) {
            View first = getChildAt(0);
            // When pushed up and the first row's bottom is above the header's bottom, the header
            // moves up by the difference. Example: a header 40 px high and a first row ending at
            // 25 give y = -15; a row ending at 40 or more leaves it at 0.
            if (first != null && first.getBottom() < headerHeight) {
                y = first.getBottom() - headerHeight;
            }
        }
        // Lays the header out again only when its position changed.
        if (headerView.getTop() != y) {
            headerView.layout(0, y, headerWidth, headerHeight + y);
        }
        headerVisible = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows so it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
