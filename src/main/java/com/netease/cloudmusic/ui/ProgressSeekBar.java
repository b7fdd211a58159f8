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

    // The players name these steps after the spinner they show on the thumb while loading.

    public void startLoading() {
        onTrackingStop();
    }

    public void stopLoading() {
        onTrackingStart();
    }

    public boolean isLoading() {
        return isTracking();
    }

    public void showBuffering() {
        startLoading();
    }

    public void hideBuffering() {
        stopLoading();
    }

    /** Whether the thumb shows the playing state; bars without one never do. */
    public boolean isPlaying() {
        return false;
    }
}
