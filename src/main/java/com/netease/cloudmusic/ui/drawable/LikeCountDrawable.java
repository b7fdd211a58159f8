/*
 * Wraps a bitmap drawable and draws it scaled about its centre by a factor that an animator drives
 * from 1.4 back to 1 when start() is called. Each animator step stores the factor and redraws.
 * Intrinsic size, alpha and colour filter all come from or go to the wrapped image.
 */
package com.netease.cloudmusic.ui.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.OvershootInterpolator;

/**
 * The thumb icon beside a like count. start() makes it swell and settle back, for a new like.
 */
public class LikeCountDrawable extends Drawable implements Animatable {
    private final BitmapDrawable image;
    private final ValueAnimator animator = ValueAnimator.ofFloat(1.4f, 1f);
    /**
     * 1 when idle, so the icon draws at its normal size until start().
     */
    private float scale = 1f;

    public LikeCountDrawable(BitmapDrawable image) {
        this.image = image;
        animator.setDuration(300);
        // OvershootInterpolator carries the fraction past 1 before settling, so the scale dips
        // briefly below 1 and then ends at 1.
        animator.setInterpolator(new OvershootInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds are copied to the image on every draw, so any change to this drawable's
        // bounds reaches it.
        image.setBounds(getBounds());
        canvas.save();
        canvas.scale(scale, scale, getBounds().exactCenterX(), getBounds().exactCenterY());
        image.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return image.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return image.getIntrinsicHeight();
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
        // Cancelling leaves the last animated scale in place, so it is reset to 1 and redrawn.
        scale = 1f;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        image.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        image.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
