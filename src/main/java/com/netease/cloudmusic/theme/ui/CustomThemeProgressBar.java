/*
 * Replaces the progress bar's indeterminate drawable with a spinning arc whose colour comes from
 * ThemeColorHelper at construction: the theme colour by day, a night colour at night.
 * ProgressDrawable draws a 270-degree stroked arc and turns it one full circle per second with a
 * repeating linear animator that redraws on each frame; ProgressBar starts and stops it through
 * Animatable.
 */
package com.netease.cloudmusic.theme.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * Indeterminate spinner drawn in the theme colour.
 */
public class CustomThemeProgressBar extends ProgressBar {

    public CustomThemeProgressBar(Context context) {
        this(context, null);
    }

    public CustomThemeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 24 dp converted to pixels with the context's density, e.g. 72 at density 3.
        CustomThemeProgressDrawable drawable = new CustomThemeProgressDrawable(
                (int) (24 * context.getResources().getDisplayMetrics().density));
        setIndeterminateDrawable(drawable);
    }

    /** A small (16dp) spinner in the theme colour, for buttons and list rows. */
    public static CustomThemeProgressDrawable getCustomThemeProgressBarSmallDrawable() {
        // Uses the system density, so no context is needed; at density 2 the size is 32 pixels.
        return new CustomThemeProgressDrawable((int) (16 * Resources.getSystem().getDisplayMetrics().density));
    }

    /** A turning three-quarter arc of the given size. */
    public static class ProgressDrawable extends Drawable implements Animatable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final int size;
        private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
        private float angle;

        public ProgressDrawable(int size, int color) {
            this.size = size;
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is a tenth of the size but at least 2 pixels: a size of 72 gives 7.2.
            paint.setStrokeWidth(Math.max(2, size / 10f));
            paint.setColor(color);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    angle = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
        }

        @Override
        public void draw(Canvas canvas) {
            // Insetting by half the stroke keeps the line inside the bounds, since a stroke is
            // centred on the arc's edge.
            float inset = paint.getStrokeWidth() / 2;
            arc.set(getBounds());
            arc.inset(inset, inset);
            // Starts at the animated angle and sweeps 270 degrees, leaving a quarter gap that
            // makes the turning visible.
            canvas.drawArc(arc, angle, 270, false, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void start() {
            // The guard keeps a second start from restarting the animator at 0 degrees.
            if (!animator.isStarted()) {
                animator.start();
            }
        }

        @Override
        public void stop() {
            animator.cancel();
        }

        @Override
        public boolean isRunning() {
            return animator.isRunning();
        }
    }

    public static class CustomThemeProgressDrawable extends ProgressDrawable {
        public CustomThemeProgressDrawable(int size) {
            // The colour is fixed here; showing a new theme colour needs a new drawable.
            super(size, ThemeColorHelper.isNight() ? ThemeColorHelper.theme().getNightColor(0xFF999999)
                    : ThemeColorHelper.theme().getThemeColor());
        }
    }
}
