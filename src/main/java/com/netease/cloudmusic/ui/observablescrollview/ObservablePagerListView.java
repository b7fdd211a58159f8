package com.netease.cloudmusic.ui.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.netease.cloudmusic.ui.PagerListView;

/**
 * A paged list that reports its scroll offset in pixels: the heights of the rows above the first
 * visible one (as last seen) plus how far that row is scrolled out.
 */
public class ObservablePagerListView<T> extends PagerListView<T> {
    private final SparseIntArray childHeights = new SparseIntArray();
    private ObservableScrollCallbacks callbacks;
    private int scrollY;
    private int prevScrollY;
    private int gestureStartY;
    private boolean firstScroll = true;

    public ObservablePagerListView(Context context) {
        super(context);
    }

    public ObservablePagerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public int getCurrentScrollY() {
        return scrollY;
    }

    /**
     * Adds both footers, the empty toast and then the loading footer, so the toast can be bound
     * right after.
     */
    public void initFooter() {
        addEmptyToast();
        addLoadingFooter();
    }

    /** The empty toast starts hidden until a load comes back empty. */
    public void initEmptyToast() {
        resetEmptyToast();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (getChildCount() == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            childHeights.put(firstVisibleItem + i, getChildAt(i).getHeight());
        }
        int above = 0;
        for (int i = 0; i < firstVisibleItem; i++) {
            above += childHeights.get(i, getChildAt(0).getHeight());
        }
        View first = getChildAt(0);
        scrollY = above - first.getTop() + getPaddingTop();
        if (callbacks != null && (scrollY != prevScrollY || firstScroll)) {
            callbacks.onScrollChanged(scrollY, true, firstScroll);
            firstScroll = false;
        }
        prevScrollY = scrollY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gestureStartY = scrollY;
        } else if (callbacks != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            callbacks.onScrollStateChanged(scrollY > gestureStartY ? ScrollStateListener.UP
                    : scrollY < gestureStartY ? ScrollStateListener.DOWN : ScrollStateListener.STOP);
        }
        return super.onTouchEvent(ev);
    }
}
