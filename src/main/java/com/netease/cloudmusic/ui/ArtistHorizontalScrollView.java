package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A sideways row of artists inside paged screens: while a finger is on it, the given pagers do
 * not turn their pages, so a sideways drag scrolls the row.
 */
public class ArtistHorizontalScrollView extends HorizontalScrollView {
    private NeteaseMusicViewPager[] viewPagers = new NeteaseMusicViewPager[0];

    public ArtistHorizontalScrollView(Context context) {
        super(context);
    }

    public ArtistHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pagers may be null when the screen has none. */
    public void setViewPagers(NeteaseMusicViewPager... viewPagers) {
        this.viewPagers = viewPagers != null ? viewPagers : new NeteaseMusicViewPager[0];
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            setPagingEnabled(false);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPagingEnabled(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void setPagingEnabled(boolean enabled) {
        for (NeteaseMusicViewPager pager : viewPagers) {
            if (pager != null) {
                pager.setPagingEnabled(enabled);
            }
        }
    }
}
