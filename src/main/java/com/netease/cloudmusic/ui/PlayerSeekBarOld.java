/*
 * Seek bar whose thumb doubles as a play/pause button and spins a loading bitmap after tracking
 * stops. The thumb icon comes from updateThumbIcon, driven by the playing flag and the touch
 * state. A down on the thumb shows the pressed icon, and pressRunnable switches to the drag icon
 * after 150 ms. A release before that toggles playing and notifies the listener, while a long
 * enough move becomes a normal drag handled by the superclass. onDraw rescales the progress layers
 * for the thumb width and animates the loading bitmap at a time-based rate, using delayed partial
 * invalidation.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.DeviceUtils;

public class PlayerSeekBarOld extends ProgressSeekBar {

    private Drawable thumbDrawable;

    /**
     * True from a down that lands on the thumb until an up, a cancel, or a move that turns the
     * gesture into a drag.
     */
    private boolean thumbPressed = false;

    private boolean loading = false, playing = false;

    private OnThumbClickListener thumbClickListener;

    private float downX, downY;
    private float density;

    /**
     * True while a gesture that started on the thumb is in progress; isTouching exposes it.
     */
    private boolean touching = false;

    /**
     * Set only when updateThumbIcon(null) shows the drag icon; a release while it is set does not
     * toggle the play state.
     */
    private boolean dragging = false;

    /**
     * Posted 150 ms after a thumb press: if the finger is still down by then, the press becomes a
     * drag.
     */
    private Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            updateThumbIcon(null);
        }
    };

    /**
     * Time of the previous loading frame; 0 means no frame has been drawn yet.
     */
    private long lastFrameTime = 0;

    private int loadingAngle = 0;

    private Matrix rotateMatrix = new Matrix();

    private Bitmap loadingBitmap;

    private Paint paint;

    public PlayerSeekBarOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_loading);
        density = context.getResources().getDisplayMetrics().density;
        // Starts in the paused state, so the thumb first shows the play icon.
        showPlayState();
    }

    public interface OnThumbClickListener {
        void onThumbClick(boolean playing);
    }

    public void setOnThumbClickLisener(OnThumbClickListener thumbClickListener) {
        this.thumbClickListener = thumbClickListener;
    }

    /** Playing shows the pause button on the thumb, paused the play button. */
    public void showPlaying() {
        showPauseState();
    }

    public void showPaused() {
        showPlayState();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public void showPlayState() {
        playing = false;
        updateThumbIcon(false);
    }

    public void showPauseState() {
        playing = true;
        updateThumbIcon(false);
    }

    @Override
    public void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(d);
    }

    @Override
    public void setThumb(Drawable thumb) {
        Rect bound = null;
        if (this.thumbDrawable != null) {
            bound = this.thumbDrawable.getBounds();
        }
        super.setThumb(thumb);
        this.thumbDrawable = thumb;
        if (bound != null && this.thumbDrawable != null) {
            this.thumbDrawable.setBounds(bound);
        }
        setThumbOffset(0);
    }

    /**
     * Three-state argument: null selects the drag icon and sets dragging, true the pressed play or
     * pause icon, false the normal one; the playing flag decides between play and pause.
     */
    private void updateThumbIcon(Boolean bFocused) {
        int resource = R.drawable.play_ctrl_drag_prs;

        dragging = false;
        if (!playing) {
            if (bFocused == null) {
                dragging = true;
            } else {
                if (bFocused) {
                    resource = R.drawable.play_ctrl_play_prs;
                } else {
                    resource = R.drawable.play_ctrl_play;
                }
            }
        } else {
            if (bFocused == null) {
                dragging = true;
            } else {
                if (bFocused) {
                    resource = R.drawable.play_ctrl_pause_prs;
                } else {
                    resource = R.drawable.play_ctrl_pause;
                }
            }
        }
        setThumb(getContext().getResources().getDrawable(resource));
    }

    public int getThumbWidth() {
        Drawable d = getThumb();
        // 0 when no thumb is set.
        return d != null ? d.getIntrinsicWidth() : 0;
    }

    @Override
    public Drawable getThumb() {
        if (Build.VERSION.SDK_INT >= 16) {
            return super.getThumb();
        } else {
            return thumbDrawable;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Drawable thumb = getThumb();
        if (null == thumb) {
            super.onDraw(canvas);
        } else {
            LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable();
            float secondProgress = 0;
            // Stretches the fill so it reaches under the thumb: with max 100, progress 50, thumb
            // width 40 and view width 400, the extra is 40*100/400*(1-0.5) = 5, giving (50+5)/100
            // = 0.55. At progress 0 it is 0.1 and at max it is 1.
            float primaryProgress = getMax() > 0 ? (float) (getProgress() + (thumb.getIntrinsicWidth() * 1.0 * getMax() / getWidth() * (1 - getProgress() * 1.0 / getMax()))) / getMax() : 0;
            // Pulled back by 0.015 and scaled to the 0..10000 drawable level range, so 0.55
            // becomes level 5350.
            int progresLevel = (int) ((primaryProgress > 0 ? primaryProgress - 0.015 : 0) * 10000);
            layerDrawable.findDrawableByLayerId(android.R.id.progress).setLevel(progresLevel);
            // Same scaling for the secondary layer, but without the 0.015 pull-back.
            int secondaryProgressLevel = (int) ((secondProgress = getMax() > 0 ? (float) (getSecondaryProgress() + (thumb.getIntrinsicWidth() * 1.0 * getMax() / getWidth() * (1 - getSecondaryProgress() * 1.0 / getMax()))) / getMax() : 0) * 10000);
            layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress).setLevel(secondaryProgressLevel);
            super.onDraw(canvas);
            if (loading) {
                canvas.save();
                if (lastFrameTime == 0) {
                    loadingAngle += 10;
                } else {
                    // Elapsed milliseconds divided by 5, so a 50 ms gap turns the bitmap 10
                    // degrees; the first frame adds a fixed 10.
                    loadingAngle += (System.currentTimeMillis() - lastFrameTime) / 5;
                }
                loadingAngle %= 360;
                lastFrameTime = System.currentTimeMillis();
                rotateMatrix.reset();
                rotateMatrix.postRotate(loadingAngle, loadingBitmap.getWidth() / 2, loadingBitmap.getHeight() / 2);
                canvas.translate(getThumb().getBounds().left + thumb.getIntrinsicWidth() / 2 - loadingBitmap.getWidth() / 2 - getThumbOffset(), getThumb().getBounds().top + thumb.getIntrinsicHeight() / 2 - loadingBitmap.getHeight() / 2);
                canvas.drawBitmap(loadingBitmap, rotateMatrix, paint);
                canvas.restore();
                // Redraws, 50 ms later, only the square around the thumb center that holds the
                // bitmap. The translate above also subtracts getThumbOffset, which setThumb sets
                // to 0.
                postInvalidateDelayed(50, getThumb().getBounds().left + thumb.getIntrinsicWidth() / 2 - loadingBitmap.getWidth() / 2,
                        getThumb().getBounds().top + thumb.getIntrinsicHeight() / 2 - loadingBitmap.getHeight() / 2,
                        getThumb().getBounds().left + thumb.getIntrinsicWidth() / 2 + loadingBitmap.getWidth() / 2,
                        getThumb().getBounds().top + thumb.getIntrinsicHeight() / 2 + loadingBitmap.getHeight() / 2);
            }
        }
    }

    @Override
    public void onTrackingStop() {
        Drawable thumb = getThumb();
        if (!loading) {
            loading = true;
            // Invalidates only the bitmap area centered on the thumb, which lets onDraw start the
            // spin there.
            int left = getThumb().getBounds().left + thumb.getIntrinsicWidth() / 2 - loadingBitmap.getWidth() / 2;
            int top = getThumb().getBounds().top + thumb.getIntrinsicHeight() / 2 - loadingBitmap.getHeight() / 2;
            int right = getThumb().getBounds().left + thumb.getIntrinsicWidth() / 2 + loadingBitmap.getWidth() / 2;
            int bottom = getThumb().getBounds().top + thumb.getIntrinsicHeight() / 2 + loadingBitmap.getHeight() / 2;
            invalidate(left, top, right, bottom);
        }
    }

    @Override
    public void onTrackingStart() {
        loading = false;
    }

    @Override
    public boolean isTracking() {
        return loading;
    }

    public boolean isTouching() {
        return touching;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (getThumb() == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        Drawable thumb = getThumb();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            downX = x;
            downY = y;
            Rect rect = thumb.getBounds();

            // Hit test widened by half the thumb width on each side: for bounds 100..140 and width
            // 40, x from 80 to 160 counts, while y must lie within the thumb's own top and bottom.
            if (x + getThumbOffset() >= rect.left - getThumbWidth() / 2 && x + getThumbOffset() <= rect.right + getThumbWidth() / 2 && y >= rect.top && y <= rect.bottom) {
                updateThumbIcon(true);
                postDelayed(pressRunnable, 150);
                thumbPressed = true;
                // When this device check is false, the down also goes on to super.onTouchEvent.
                if (DeviceUtils.isNotFlyme()) {
                    return true;
                }
            } else {
                thumbPressed = false;
                touching = false;
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            removeCallbacks(pressRunnable);
            thumbPressed = false;
            updateThumbIcon(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
            removeCallbacks(pressRunnable);
            // Toggles only for a press that never became a drag; the listener receives the new
            // state.
            if (thumbPressed && !dragging) {
                playing = !playing;
                if (thumbClickListener != null) {
                    thumbClickListener.onThumbClick(playing);
                }
            }
            updateThumbIcon(false);
            // An up that began on the thumb is consumed; any other up goes to super.
            if (thumbPressed) {
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Stays a press while horizontal movement is under 5 dp, or vertical movement exceeds
            // 5 dp with horizontal under 25 dp; at density 2 that means |dx| < 10, or |dy| > 10
            // and |dx| < 50.
            if (thumbPressed && (Math.abs(downX - x) < density * 5 || Math.abs(downY - y) > density * 5 && Math.abs(downX - x) < 25 * density)) {

                return true;
            } else {
                // Becomes a drag: the drag icon is shown, the pending timer is dropped, and this
                // event and later moves reach super.
                updateThumbIcon(null);
                removeCallbacks(pressRunnable);
                thumbPressed = false;
            }
        }
        return super.onTouchEvent(event);
    }
}
