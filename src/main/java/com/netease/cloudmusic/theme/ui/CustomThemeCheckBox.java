/*
 * Tints the check box's button with a two-state colour list, the theme colour when checked and a
 * fixed colour passed through ThemeColorHelper.resolve otherwise, and passes its text colours
 * through the same helper; this runs on attach and whenever the ThemeChangeListener chain reaches
 * applyCurrentTheme.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;
import android.support.v7.widget.AppCompatCheckBox;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * CheckBox whose box is the theme colour when checked and grey otherwise.
 */
public class CustomThemeCheckBox extends AppCompatCheckBox implements ThemeChangeListener {

    public CustomThemeCheckBox(Context context) {
        super(context);
    }

    public CustomThemeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyCurrentTheme();
    }

    @Override
    public void applyCurrentTheme() {
        int off = ThemeColorHelper.resolve(0xFF999999, 0);
        // The checked spec is listed first because ColorStateList takes the first spec that
        // matches, and the empty spec matches every state.
        CompoundButtonCompat.setButtonTintList(this, new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{ThemeColorHelper.theme().getThemeColor(), off}));
        setTextColor(ThemeColorHelper.resolve(getTextColors(), 0));
    }
}
