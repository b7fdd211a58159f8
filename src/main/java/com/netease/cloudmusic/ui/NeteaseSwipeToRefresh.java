/*
 * Pull-to-refresh layout colored from the current theme that can also start a refresh from code.
 * It keeps its own copy of the refresh listener, so triggerRefresh can scroll the attached
 * PagerListView to the top, show the spinner and call the listener, which setRefreshing alone does
 * not do. Theme colors are applied in the constructor and again each time the theme listener
 * fires; that listener is registered only while the view is attached.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

public class NeteaseSwipeToRefresh extends SwipeRefreshLayout implements ThemeChangeListener {
    private PagerListView listView;
    private OnRefreshListener refreshListener;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ThemeUtils.addThemeListener(getContext(), this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ThemeUtils.removeThemeListener(getContext(), this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public PagerListView getListView() {
        return listView;
    }

    public void setListView(PagerListView listView) {
        this.listView = listView;
    }

    public NeteaseSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCurrentTheme();
    }

    public void triggerRefresh() {
        // A call while a refresh is already running is ignored, so the listener is not called
        // twice for one refresh.
        if (!isRefreshing()) {
            if (listView != null) {
                listView.scrollToTop();
            }
            setRefreshing(true);
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    public void startRefreshing() {
        triggerRefresh();
    }

    public void stopRefreshing() {
        stopRefresh();
    }

    public void stopRefresh() {
        setRefreshing(false);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        this.refreshListener = listener;
    }

    @Override
    public void applyCurrentTheme() {
        ThemeResourceManager themeManager = NeteaseMusicApplication.getInstance().getThemeManager();
        setColorSchemeColors(themeManager.getThemeColor());
        // The spinner uses the theme color. Its circle background is nightY7 in night mode and a
        // nearly opaque white otherwise.
        if (themeManager.isNightMode()) {
            setProgressBackgroundColorSchemeColor(themeManager.getColor(R.color.nightY7));
        } else {
            setProgressBackgroundColorSchemeColor(0xF2FFFFFF);
        }
    }

}
