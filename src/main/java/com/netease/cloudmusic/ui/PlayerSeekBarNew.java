/*
 * Seek bar for the player that, once tracking stops, spins a loading bitmap over the thumb until
 * tracking starts again. The constructor picks the thumb and, in night mode, tints it and the
 * progress layer. onTrackingStop sets the loading flag, onDraw reads it and keeps redrawing
 * itself, and onTrackingStart clears it. setThumb keeps its own reference to the thumb, so
 * getThumb can return it below API 16.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class PlayerSeekBarNew extends ProgressSeekBar {


    private Drawable thumbDrawable;
    /**
     * Set by onTrackingStop and cleared by onTrackingStart; while true, onDraw keeps spinning the
     * bitmap and isTracking returns true.
     */
    private boolean loading = false;



    private int loadingAngle = 0;

    private Matrix rotateMatrix = new Matrix();

    private Bitmap loadingBitmap;


    public PlayerSeekBarNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_plybar_btn_loading);

        Drawable seekbarThumbDrawable = getContext().getResources().getDrawable(R.drawable.play_plybar_btn);
        if (NeteaseMusicApplication.getInstance().getThemeManager().isNightMode()) {
            ThemeUtils.setDrawableColor(seekbarThumbDrawable, 0xFFADAEB3);
            ThemeUtils.setDrawableColor(((LayerDrawable)getProgressDrawable()).findDrawableByLayerId(android.R.id.progress), 0xFF902B2B);
        }
        setThumb(seekbarThumbDrawable);
    }



    @Override
    public void setThumb(Drawable thumb) {
        // Bounds of the old thumb are put on the new drawable, so it appears in the same place
        // until the next layout positions it.
        Rect bound = null;
        if(this.thumbDrawable != null) {
            bound = this.thumbDrawable.getBounds();
        }
        super.setThumb(thumb);
        this.thumbDrawable = thumb;
        if(bound != null && this.thumbDrawable != null) {
            this.thumbDrawable.setBounds(bound);
        }
        // Reapplied after super.setThumb, which recomputes the offset from the new drawable's
        // width.
        setThumbOffset(NeteaseMusicUtils.dpToPx(2.0f));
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

            if (loading) {
                canvas.save();
                    // Three degrees per frame, kept in 0..357 by the modulo; after 120 frames the
                    // angle is back at 0.
                    loadingAngle += 3;
                loadingAngle %= 360;
                rotateMatrix.reset();
                rotateMatrix.postRotate(loadingAngle, loadingBitmap.getWidth()/2, loadingBitmap.getHeight()/2);
                // Centers the bitmap on the thumb: with padding 0, thumb left 100, thumb width 40,
                // bitmap width 30 and offset 2 the x shift is 100 + 20 - 15 - 2 = 103.
                canvas.translate(getPaddingLeft()+getThumb().getBounds().left+ thumbDrawable.getIntrinsicWidth()/2-loadingBitmap.getWidth()/2 -getThumbOffset(), getPaddingTop()+getThumb().getBounds().top+ thumbDrawable.getIntrinsicHeight()/2 -loadingBitmap.getHeight()/2 );
                canvas.drawBitmap(loadingBitmap, rotateMatrix, null);
                canvas.restore();
                // Invalidating from onDraw schedules the next frame, so the spin lasts as long as
                // loading stays true.
                invalidate();
            }
    }

    @Override
    public void onTrackingStop() {
        if (!loading) {
            loading = true;
            invalidate();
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
}
