/*
 * Paints the view's background one of two fixed colours chosen by ThemeColorHelper.isNight, on
 * attach and whenever applyCurrentTheme runs, such as through the default onThemeChanged.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * A divider line in the theme's divider colour.
 */
public class CustomThemeLine extends View implements ThemeChangeListener {

    public CustomThemeLine(Context context) {
        super(context);
    }

    public CustomThemeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyCurrentTheme();
    }

    @Override
    public void applyCurrentTheme() {
        // Night mode is read afresh on each call.
        setBackgroundColor(ThemeColorHelper.isNight() ? 0xFF222325 : 0xFFE1E1E1);
    }
}
