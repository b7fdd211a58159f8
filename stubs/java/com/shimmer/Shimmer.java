package com.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/** Stand-in for the shimmer library's animator: sweeps a ShimmerTextView's reflection band across it, again and again. */
public class Shimmer {
    private long duration = 1000;
    private ValueAnimator animator;

    public Shimmer setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void start(final ShimmerTextView view) {
        cancel();
        // A view not yet laid out has width 0 here, so the sweep runs over 2 pixels; the library
        // instead waits for layout before it starts.
        final float width = Math.max(1, view.getWidth());
        animator = ValueAnimator.ofFloat(0, width * 2);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setGradientX((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setShimmering(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setShimmering(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setShimmering(false);
            }
        });
        animator.start();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public void cancel() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
