/*
 * Toolbar whose title scrolls as a marquee when it is too long. Until it succeeds once, each
 * setTitle reaches the base Toolbar's private title TextView by reflection and makes it
 * single-line marquee, then sets the title and selects the view, because a TextView marquee only
 * runs while selected.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.cloudmusic.utils.ReflectUtils;

public class NeteaseMusicToolbar extends Toolbar {
    private boolean titleMarqueeEnabled = false;
    private TextView titleView;
    public NeteaseMusicToolbar(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTitle(CharSequence title) {
        // If the title view does not exist yet, enableMarquee returns false and the next setTitle
        // tries again.
        if (!titleMarqueeEnabled) {
            titleMarqueeEnabled = enableMarquee();
        }
        super.setTitle(title);
        refreshTitleSelected();
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    private boolean enableMarquee() {
        boolean success = true;
        try {
            titleView = (TextView) ReflectUtils.getField(Toolbar.class, this, "mTitleTextView");
            if (titleView == null) {
                return false;
            }
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setSingleLine();
            // -1 repeats the marquee forever.
            titleView.setMarqueeRepeatLimit(-1);
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }
    public void refreshTitleSelected() {
        if (titleView != null) {
            titleView.setSelected(true);
        }
    }
}
