package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Subclasses report when the user starts, stops and is dragging the thumb.
 */
public abstract class ProgressSeekBar extends SeekBar {
    public ProgressSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void onTrackingStart();

    public abstract void onTrackingStop();

    public abstract boolean isTracking();
}
