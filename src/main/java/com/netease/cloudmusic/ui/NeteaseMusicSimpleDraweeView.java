/*
 * Image view that darkens its image in night mode and follows theme changes while attached. The
 * constructor and applyCurrentTheme tint the current drawable with a translucent black SRC_ATOP
 * color filter when needNightCover is set and the theme manager reports night mode, and clear the
 * filter otherwise. applyCurrentTheme first runs the onThemeReset, reset, resetIcons chain as a
 * hook for subclasses, then refilters and redraws. drawNightMask and drawNightCover paint the same
 * color over a canvas.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;
import com.netease.cloudmusic.theme.core.ThemeUtils;

public class NeteaseMusicSimpleDraweeView extends SimpleDraweeView implements ThemeChangeListener {

    private boolean needNightCover = true;

    public NeteaseMusicSimpleDraweeView(Context context) {
        this(context, null);
    }

    public NeteaseMusicSimpleDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NeteaseMusicSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyNightFilterToView();
    }

    /**
     * Takes effect only at the next applyNightFilterToView, which runs on theme changes; the
     * setter does not refilter the drawable by itself.
     */
    public void setNeedApplyNightCover(boolean needNightCover) {
        this.needNightCover = needNightCover;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ThemeUtils.addThemeListener(getContext(), this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A NullPointerException from the base detach is printed, so the theme listener is still
        // removed.
        try {
            super.onDetachedFromWindow();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ThemeUtils.removeThemeListener(getContext(), this);
    }

    public boolean shouldApplyNightCover() {
        return needNightCover && NeteaseMusicApplication.getInstance().getThemeManager().isNightMode();
    }

    /**
     * Checks night mode only, not needNightCover.
     */
    protected void drawNightMask(Canvas canvas) {
        if (NeteaseMusicApplication.getInstance().getThemeManager().isNightMode()) {
            drawNightCover(canvas);
        }
    }

    protected void applyNightFilterToView() {
        setNightFilter(getDrawable(), shouldApplyNightCover());
    }

    public static void applyNightFilter(Drawable drawable) {
        setNightFilter(drawable, NeteaseMusicApplication.getInstance().getThemeManager().isNightMode());
    }

    public static void setNightFilter(Drawable drawable, boolean filter) {
        if (drawable != null) {
            if (filter) {
                // With SRC_ATOP the black tint covers only the drawable's visible pixels, and
                // transparent areas stay transparent.
                drawable.setColorFilter(new PorterDuffColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP));
            } else {
                drawable.clearColorFilter();
            }
        }
    }

    protected void drawNightCover(Canvas canvas) {
        canvas.drawColor(getNightCoverColor(), PorterDuff.Mode.SRC_ATOP);
    }

    protected int getNightCoverColor() {
        return 0x4D000000;
    }

    /**
     * Drops what subclasses drew for the old theme (their cached icons, through reset and
     * resetIcons); they are made again at the next draw.
     */
    public void onThemeReset() {
        reset();
    }

    public void reset() {
        resetIcons();
    }

    public void resetIcons() {
    }

    @Override
    public void applyCurrentTheme() {
        onThemeReset();
        applyNightFilterToView();
        invalidate();
    }
}
