/*
 * Builds a decelerating animation that resizes a view by rewriting its layout-params height on
 * each frame and requesting a new layout.
 */
package com.netease.cloudmusic.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class HeightAnimations extends AnimationUtils {

    public static HeightAnimation createHeightAnimation(View mView, int duration, int targetHeight) {
        return new HeightAnimation(mView, duration, targetHeight);
    }

    public static class HeightAnimation extends Animation {
        private int targetHeight;
        private View view;
        private int startHeight = 0;

        public HeightAnimation(View v, int duration, int targetHeight) {
            setDuration(duration);
            view = v;
            this.targetHeight = targetHeight;
            // This is read only once, at construction, so the layout params must already hold a
            // pixel height by then.
            startHeight = v.getLayoutParams().height;
            setInterpolator(new DecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // This is a linear blend from the start height to the target: start 100, target 40 and
            // time 0.5 give 100 - 30 = 70.
            int newHeight = startHeight - (int) ((startHeight - targetHeight) * interpolatedTime);
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }
    }

}
