/*
 * Keeps the colours set on it as day colours and remaps what it shows through ThemeColorHelper.
 * Text colour changes go through the setTextColor overrides into originalTextColors and then
 * applyTextColor, which writes with super.setTextColor so the shown colour never overwrites the
 * stored one. The needApply flags and colour setters only store values; they take effect at the
 * next applyCurrentTheme, which runs on attach and reapplies text, compound drawable and
 * background colours in that order.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * TextView whose text, compound drawable and background colours follow the theme. The colours set
 * by code are the day ("original") ones; night mode remaps them, or uses the night-special colour.
 */
public class CustomThemeTextView extends TextView implements ThemeChangeListener {
    /**
     * The last colours set through setTextColor, before any theme mapping; while it is null
     * applyTextColor does nothing.
     */
    private ColorStateList originalTextColors;
    private boolean needApplyTextColor = true;
    private boolean needApplyNormalTextThemeColor;
    private boolean needApplyDrawableColor;
    private boolean needApplyNormalDrawableColor;
    private boolean needApplyBackgroundColor;
    private boolean needApplyNormalBackgroundColor;
    private int nightSpecialForegroundColor;
    private int nightSpecialDrawableColor;
    private int nightSpecialBackgroundColor;
    private int normalDrawableColor;
    private int normalBackgroundColor;

    public CustomThemeTextView(Context context) {
        this(context, null);
    }

    public CustomThemeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CustomThemeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyCurrentTheme();
    }

    public void setTextColorOriginal(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    public void setTextColorOriginal(ColorStateList colors) {
        setTextColor(colors);
    }

    /** A colour set from code or XML is the day colour; the theme decides what shows. */
    @Override
    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        // If the superclass constructor calls this override, the needApply flags still hold false
        // because field initializers run after it, so the colour is set as given;
        // applyCurrentTheme on attach then remaps it.
        originalTextColors = colors;
        applyTextColor();
    }

    public ColorStateList getTextColorOriginal() {
        return originalTextColors;
    }

    /** Sets the day background; at night it is darkened like the app's pictures. */
    public void setBackgroundDrawableOriginal(Drawable background) {
        if (background != null && ThemeColorHelper.isNight()) {
            // Mutating first keeps the filter off other views sharing the drawable's state;
            // whether to darken is decided once, at this call.
            background = background.mutate();
            background.setColorFilter(0x4D000000, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        setBackgroundDrawable(background);
    }

    /** Sets the compound drawables by id and tints them as the theme says. */
    public void setThemedCompoundDrawables(int left, int top, int right, int bottom) {
        // An id of 0 leaves that side empty; tinting follows at once rather than at the next theme
        // pass.
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        applyDrawableColor();
    }

    public void setNeedApplyTextColor(boolean need) {
        needApplyTextColor = need;
    }

    public void setNeedApplyNormalTextThemeColor(boolean need) {
        needApplyNormalTextThemeColor = need;
    }

    public void setNeedApplyDrawableColor(boolean need) {
        needApplyDrawableColor = need;
    }

    public void setNeedApplyNormalDrawableColor(boolean need) {
        needApplyNormalDrawableColor = need;
    }

    public void setNeedApplyBackgroundColor(boolean need) {
        needApplyBackgroundColor = need;
    }

    public void setNeedApplyNormalBackgroundColor(boolean need) {
        needApplyNormalBackgroundColor = need;
    }

    public void setNightSpecialForegroundColor(int color) {
        nightSpecialForegroundColor = color;
    }

    public void setNightSpecialDrawableColor(int color) {
        nightSpecialDrawableColor = color;
    }

    public void setNightSpecialBackgroundColor(int color) {
        nightSpecialBackgroundColor = color;
    }

    public void setNormalDrawableColor(int color) {
        normalDrawableColor = color;
    }

    public void setNormalBackgroundColor(int color) {
        normalBackgroundColor = color;
    }

    @Override
    public void applyCurrentTheme() {
        applyTextColor();
        applyDrawableColor();
        if (needApplyBackgroundColor) {
            // By day the background colour applies only with the normal flag; at night it always
            // goes through ThemeColorHelper.resolve. A result of 0 leaves the background
            // untouched.
            int color = needApplyNormalBackgroundColor || ThemeColorHelper.isNight()
                    ? ThemeColorHelper.resolve(normalBackgroundColor, nightSpecialBackgroundColor) : 0;
            // For a shape background only the stroke takes the colour, 1 dp rounded to pixels;
            // mutating keeps other views that share the shape unchanged.
            if (color != 0 && getBackground() instanceof GradientDrawable) {
                // a line button (btn_red_line) takes the colour as its line's, keeping its fill
                ((GradientDrawable) getBackground().mutate()).setStroke(Math.round(getResources().getDisplayMetrics().density), color);
            } else if (color != 0) {
                setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }

    private void applyTextColor() {
        if (originalTextColors == null) {
            return;
        }
        if (!needApplyTextColor) {
            super.setTextColor(originalTextColors);
            return;
        }
        // With the normal theme flag, every state shows the single theme colour by day; at night
        // the flag is ignored and the original goes through resolve.
        if (needApplyNormalTextThemeColor && !ThemeColorHelper.isNight()) {
            super.setTextColor(ThemeColorHelper.theme().getThemeColor());
        } else {
            super.setTextColor(ThemeColorHelper.resolve(originalTextColors, nightSpecialForegroundColor));
        }
    }

    private void applyDrawableColor() {
        if (!needApplyDrawableColor) {
            return;
        }
        int color;
        if (ThemeColorHelper.isNight()) {
            color = nightSpecialDrawableColor != 0 ? nightSpecialDrawableColor
                    : ThemeColorHelper.theme().getNightColor(normalDrawableColor);
        } else if (needApplyNormalDrawableColor) {
            color = normalDrawableColor;
        } else {
            // By day without the normal drawable flag, the compound drawables are left as they
            // are.
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            drawables[i] = ThemeColorHelper.tint(drawables[i], color);
        }
        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, does not reset bounds, so
        // each drawable keeps the bounds it already has.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
