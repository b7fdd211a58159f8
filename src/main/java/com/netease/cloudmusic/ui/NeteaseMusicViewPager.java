package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager whose swiping can be turned off, that leaves alone the drags starting on views that
 * scroll sideways themselves (banners, horizontal lists), and whose pages can be kept from
 * scrolling sideways so that every horizontal drag turns the page.
 */
public class NeteaseMusicViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private boolean innerScrollable = true;
    private final List<View> ignoreScrollViews = new ArrayList<>();
    private final Rect rect = new Rect();

    public NeteaseMusicViewPager(Context context) {
        super(context);
    }

    public NeteaseMusicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void addIgnoreScrollView(View view) {
        ignoreScrollViews.add(view);
    }

    public void disableInnerScrollable() {
        innerScrollable = false;
    }

    private boolean startsOnIgnoredView(MotionEvent ev) {
        for (View view : ignoreScrollViews) {
            if (view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled || startsOnIgnoredView(ev)) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // a pointer index lost between two events of a multi-touch gesture
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return innerScrollable && super.canScroll(v, checkV, dx, x, y);
    }
}
