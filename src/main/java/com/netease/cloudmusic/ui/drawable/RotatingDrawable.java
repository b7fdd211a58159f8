/*
 * Draws a faint full ring and a bright 60-degree arc whose angle an endless animator moves from 0
 * to 360 every 1.5s at constant speed. Each step stores the angle and redraws. start and stop
 * drive the animator, and alpha and colour filter go to both paints.
 */
package com.netease.cloudmusic.ui.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A ring with a bright arc that goes round while started (the sport FM's waiting mark).
 */
public class RotatingDrawable extends Drawable implements Animatable {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private float angle;

    public RotatingDrawable() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0x33FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFFFFFFFF);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        animator.setDuration(1500);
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
        // The stroke scales with the width, with a minimum of 2px; for example, 90px wide gives 3.
        float stroke = Math.max(2, getBounds().width() / 30f);
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        oval.set(getBounds());
        // Insetting by the stroke width keeps the stroke inside the bounds.
        oval.inset(stroke, stroke);
        canvas.drawOval(oval, ringPaint);
        // Canvas angles start at 3 o'clock, so subtracting 90 puts angle 0 at 12 o'clock.
        canvas.drawArc(oval, angle - 90, 60, false, arcPaint);
    }

    @Override
    public void start() {
        // The isStarted check keeps repeated start calls from restarting the spin.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // Cancelling leaves the arc at its last angle rather than resetting it.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        arcPaint.setAlpha(alpha);
        // The ring takes a fifth of the given alpha, so it stays fainter than the arc; 255 gives
        // 51, which matches the alpha of its starting colour.
        ringPaint.setAlpha(alpha / 5);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
        ringPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
