/*
 * Plays a short oscillating animation on the image, either a vertical hop or a sway. It replaces
 * any animation still running and is cancelled when the view leaves the window.
 */
package com.netease.cloudmusic.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;

/**
 * The little figure beside the share button that cheers the user on: style 0 hops, style 1 sways,
 * for the given time.
 */
public class ShareExciteView extends ImageView {
    private ObjectAnimator animator;

    public ShareExciteView(Context context) {
        super(context);
    }

    public ShareExciteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startExciteAnimation(int style, int duration) {
        // Cancelling first keeps two animators from driving the view at once.
        if (animator != null) {
            animator.cancel();
        }
        float size = getResources().getDisplayMetrics().density;
        // One cycle per 400ms, at least one; for example, 1000ms gives 2 and 300ms gives 1.
        int cycles = Math.max(1, duration / 400);
        if (style == 0) {
            animator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -6 * size));
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(ROTATION, 0, 12));
        }
        // CycleInterpolator yields a sine of the fraction, so the value swings both ways around 0
        // (6dp up and down, or ±12 degrees) and ends at 0 after whole cycles.
        animator.setInterpolator(new CycleInterpolator(cycles));
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }
}
