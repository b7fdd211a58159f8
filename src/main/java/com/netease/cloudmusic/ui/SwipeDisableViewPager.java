package com.netease.cloudmusic.ui;

public class SwipeDisableViewPager extends android.support.v4.view.ViewPager {
    public SwipeDisableViewPager(android.content.Context context) {
        super(context);
    }

    public SwipeDisableViewPager(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
