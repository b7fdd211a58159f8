/*
 * Animates three overlapping sine waves inside a circle, on a transparent surface drawn above the
 * window. A Timer started when the surface is created advances each wave's phase every 50 ms on
 * its own thread and redraws the whole frame. The wave height comes from amplitude, which
 * WaveAnimation moves on the UI thread toward a target set by setCurrentHeight, then eases back to
 * the resting value of 10. Both threads read and write phases and amplitude.
 */
package com.netease.cloudmusic.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.Timer;
import java.util.TimerTask;

public class WaveView extends SurfaceView {

    /**
     * Index i selects the same wave in phases, phaseSpeeds, frequencies and paints: 0 is the outer
     * wave, 1 the middle and 2 the inner.
     */
    double[] phases = { Math.PI/2, 0, Math.PI };
    private double[] phaseSpeeds = { -1.3, -1, -1.7 };
    private double[] frequencies = { .05, .09, .05 };
    private Timer animationTimer;
    private Paint outerPaint, middlePaint, innerPaint;
    private Paint[] paints;

    private SurfaceHolder surfaceHolder;
    private float density;

    private WaveAnimation waveAnimation = new WaveAnimation(300);
    /**
     * amplitude is the current wave height, and targetHeight is the value WaveAnimation moves it
     * toward; both use the same units as the result of heightToAmplitude.
     */
    private int amplitude = 10;
    private int targetHeight = 10;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= 11) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        int c = NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(0.5f, BlurMaskFilter.Blur.INNER);
        CornerPathEffect cornerPathEffect=new CornerPathEffect(10);
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setStyle(Paint.Style.STROKE);
        // The outer and inner lines reuse the theme color at 40% and 20% of its alpha, so an alpha
        // of 255 gives 102 and 51; the middle line is at full strength.
        outerPaint.setColor(Color.argb((int) (Color.alpha(c) * 0.4), Color.red(c), Color.green(c), Color.blue(c)));
        outerPaint.setStrokeWidth(NeteaseMusicUtils.dpToPx(2.0f));
        outerPaint.setStrokeCap(Paint.Cap.ROUND);
        outerPaint.setStrokeJoin(Paint.Join.ROUND);
        outerPaint.setAntiAlias(true);
        outerPaint.setPathEffect(cornerPathEffect);
        outerPaint.setMaskFilter(blurMaskFilter);
        outerPaint.setDither(true);
        outerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        middlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        middlePaint.setStyle(Paint.Style.STROKE);
        middlePaint.setColor(c);
        middlePaint.setStrokeWidth(NeteaseMusicUtils.dpToPx(2.0f));
        middlePaint.setStrokeCap(Paint.Cap.ROUND);
        middlePaint.setStrokeJoin(Paint.Join.ROUND);
        middlePaint.setAntiAlias(true);
        middlePaint.setPathEffect(cornerPathEffect);
        middlePaint.setMaskFilter(blurMaskFilter);
        middlePaint.setDither(true);
        middlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setColor(Color.argb((int) (Color.alpha(c) * 0.2), Color.red(c), Color.green(c), Color.blue(c)));
        innerPaint.setStrokeWidth(NeteaseMusicUtils.dpToPx(2.0f));
        innerPaint.setStrokeCap(Paint.Cap.ROUND);
        innerPaint.setStrokeJoin(Paint.Join.ROUND);
        innerPaint.setAntiAlias(true);
        innerPaint.setPathEffect(cornerPathEffect);
        innerPaint.setMaskFilter(blurMaskFilter);
        innerPaint.setDither(true);
        innerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paints = new Paint[] { outerPaint, middlePaint, innerPaint };

        // The surface sits above the window and is translucent, so cleared pixels show what lies
        // underneath.
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width,
                                       int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The timer is cancelled and forgotten so that the next surfaceCreated can start a
                // fresh one.
                if (animationTimer != null) {
                    animationTimer.cancel();
                }
                animationTimer = null;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (animationTimer == null) {
                    animationTimer = new Timer();
                    animationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            for (int i = 0; i < phases.length; i++) {
                                // Each 50 ms tick moves a phase by half its speed, for example
                                // -0.5 rad for the middle wave; a phase that ever reaches the
                                // integer range bound is reset to 0.
                                phases[i] += phaseSpeeds[i] / 2;
                                if (phases[i] >= Integer.MAX_VALUE) {
                                    phases[i] = 0;
                                } else if (phases[i] <= Integer.MIN_VALUE) {
                                    phases[i] = 0;
                                }
                            }
                            try {
                                // Drawing happens on the timer thread; an IllegalArgumentException
                                // from it is logged, and the next tick tries again.
                                drawWaves();
                            }  catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                            }
                        }

                    }, 100, 50);
                }

            }
        });
        this.density = getResources().getDisplayMetrics().density;
    }

    public void flatten() {
        amplitude = 0;
        // This recaptures the animation's start and step without starting it; drawWaves still
        // draws each wave at no less than 10.
        waveAnimation.captureState();
    }

    private float waveY(float x, double density, int amplitude, double phase) {
        // The density argument here receives the per-line frequency from drawWaves, not the screen
        // density.
        return (float) (amplitude * Math.sin(x * density + phase));
    }

    private int heightToAmplitude(int height) {
        // The height is clamped to 10000 and scaled to a whole percentage, then the result is the
        // square root of that percentage times 100: 2500 gives 25 and then 50, and anything from
        // 10000 up gives 100.
        int k = height;
        if (k > 10000) {
            k = 10000;
        }
        k = ((int) (k * 1.0 / 10000 * 100));
        int amplitude = (int) Math.sqrt(k * 100);
        return amplitude;
    }

    public class WaveAnimation extends Animation {
        /**
         * running is true while frames are still in progress, which tells restartAnimation to
         * cancel the current run first.
         */
        boolean running = false;
        int startValue;
        int delta;

        public WaveAnimation(int duration) {
            setDuration(duration);
            captureState();
        }

        public void captureState() {
            running = false;
            // delta is a magnitude; applyTransformation picks the direction by comparing
            // targetHeight with amplitude.
            delta = Math.abs(targetHeight - amplitude);
            startValue = amplitude;
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime < 1.f) {
                running = true;
                if (targetHeight < amplitude) {
                    // Each frame takes a linear step from the captured start: start 10, delta 40
                    // and time 0.5 give 30.
                    amplitude = (int) (startValue - delta * interpolatedTime);
                } else {
                    amplitude = (int) (startValue + delta * interpolatedTime);
                }
            } else {
                running = false;
                // If the run finishes above the resting value of 10, the animation restarts toward
                // 10, so a raised wave falls back on its own; otherwise amplitude is pinned to 10.
                if (amplitude > 10) {
                    targetHeight = 10;
                    restartAnimation();
                } else {
                    amplitude = 10;
                }
            }
        }
    }

    private void restartAnimation() {
        // A run in progress is cleared and reset, so the new run starts from the current
        // amplitude.
        if (waveAnimation.running) {
            clearAnimation();
            waveAnimation.reset();
        }
        waveAnimation.captureState();
        startAnimation(waveAnimation);
    }

    public void setCurrentHeight(int currentHeight) {
        // Heights of 0 or less are ignored.
        if (currentHeight > 0) {
            targetHeight = heightToAmplitude(currentHeight);
            restartAnimation();
        }
    }

    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        clearAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    private void drawWaves() {
        Canvas canvas = surfaceHolder.lockCanvas();
        // lockCanvas returns null when the surface isn't ready, and that tick is then skipped.
        if (canvas == null) {
            return;
        }
        // The surface keeps the last frame, so it is cleared to transparent before drawing.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.clipRect(0, 0, getWidth(), getHeight());

        // The waves are clipped to a circle of half the width around the center; the same Path
        // object is then reset and reused for each wave line.
        Path clipPath = new Path();
        clipPath.addCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, Path.Direction.CCW);
        canvas.clipPath(clipPath);
        // Draw three lines

        for (int i = 0; i < phases.length; i++) {
            // Each line's height has a floor of 10 and is then scaled, so an amplitude of 50 gives
            // 37, 15 and 37 for the three lines.
            int thisAmplitude = amplitude < 10 ? 10 : amplitude;
            if (i == 0) {
                thisAmplitude = 75 * thisAmplitude / 100;
            } else if (i == 1) {
                thisAmplitude = thisAmplitude * 30 / 100;
            } else if (i == 2) {
                thisAmplitude = 75 * thisAmplitude / 100;
            }
            // The per-pixel frequency is divided by density while the wave height is multiplied by
            // it, so 0.05 at density 3 gives 0.025.
            double frequencyShare = frequencies[i] * 1.5 / density;

            clipPath.reset();
            Float lastX = null;
            Float lastY = null;
            // The line is sampled every 0.5 px: the first sample starts the path, and later
            // samples extend it.
            for (float x = 0; x < getWidth(); x += 0.5f) {
                float waveY = waveY(x, frequencyShare, thisAmplitude, phases[i]);
                float Y = (int) (getHeight() / 2 - waveY * density);
                if (lastX != null && lastY != null) {
                    clipPath.lineTo(x, Y);
                } else {
                    clipPath.moveTo(x, Y);
                }
                lastX = x;
                lastY = Y;
            }
            canvas.drawPath(clipPath, paints[i]);
        }
        try {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }  catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
