/*
 * Tints its drawable on attach, after every setImageDrawable and after each colour setter, picking
 * the colour from night mode and the fields below; a colour of 0 counts as unset.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * Icon whose drawable is tinted for the theme: at night with the night-special colour (or the
 * night table's), by day with the normal colour unless that was turned off.
 */
public class CustomThemeIconImageView extends ImageView implements ThemeChangeListener {
    private boolean needApplyNormalDrawableColor = true;
    private int nightSpecialForegroundColor;
    private int normalDrawableColor;

    public CustomThemeIconImageView(Context context) {
        super(context);
    }

    public CustomThemeIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each setter reapplies at once, so a change shows without waiting for attach or a theme
     * change.
     */
    public void setNeedApplyNormalDrawableColor(boolean need) {
        needApplyNormalDrawableColor = need;
        applyCurrentTheme();
    }

    public void setNightSpecialForegroundColor(int color) {
        nightSpecialForegroundColor = color;
        applyCurrentTheme();
    }

    public void setNormalDrawableColor(int color) {
        normalDrawableColor = color;
        applyCurrentTheme();
    }

    /** Sets the icon as drawn, without the theme tint that setImageDrawable applies. */
    public void setImageResourceWithoutTheme(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyCurrentTheme();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyCurrentTheme();
    }

    @Override
    public void applyCurrentTheme() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        if (ThemeColorHelper.isNight()) {
            // At night the special colour wins; otherwise ThemeColorHelper's night colour for the
            // normal colour, or for a fixed fallback when none is set.
            int color = nightSpecialForegroundColor != 0 ? nightSpecialForegroundColor
                    : ThemeColorHelper.theme().getNightColor(normalDrawableColor != 0 ? normalDrawableColor : 0xFF333333);
            ThemeColorHelper.tint(drawable, color);
        } else if (needApplyNormalDrawableColor && normalDrawableColor != 0) {
            // By day the normal colour tints only when it is both enabled and set.
            ThemeColorHelper.tint(drawable, normalDrawableColor);
        } else {
            // Clearing the filter removes a tint left from night mode or from an earlier normal
            // colour.
            drawable.clearColorFilter();
        }
    }
}
