package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives being detached before its receiver was registered (seen when it
 * sits in a recycled list header).
 */
public class NeteaseMusicViewFlipper extends ViewFlipper {

    public NeteaseMusicViewFlipper(Context context) {
        super(context);
    }

    public NeteaseMusicViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }
}
