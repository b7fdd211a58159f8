package com.netease.cloudmusic.ui;

public class NeteaseMusicViewPager extends android.support.v4.view.ViewPager {
    public NeteaseMusicViewPager(android.content.Context context) {
        super(context);
    }

    public NeteaseMusicViewPager(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
