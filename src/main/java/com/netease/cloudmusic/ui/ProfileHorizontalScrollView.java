/*
 * Forwards each scroll change to a single optional listener, passing only the new horizontal
 * position in pixels.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its listener each new scroll position.
 */
public class ProfileHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrolledListener {
        void onScrolled(int scrollX);
    }

    private OnScrolledListener listener;

    public ProfileHorizontalScrollView(Context context) {
        super(context);
    }

    public ProfileHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrolledListener(OnScrolledListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reported after the base class has handled the change; the vertical values are not passed
        // on.
        if (listener != null) {
            listener.onScrolled(l);
        }
    }
}
