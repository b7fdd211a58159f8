/*
 * On attach and on each applyCurrentTheme, tints thumb and track with checked/unchecked colour
 * lists built from the theme colour and fixed colours passed through ThemeColorHelper.resolve.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * Switch whose thumb and track take the theme colour when on.
 */
public class CustomThemeSwitch extends SwitchCompat implements ThemeChangeListener {

    public CustomThemeSwitch(Context context) {
        super(context);
    }

    public CustomThemeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyCurrentTheme();
    }

    @Override
    public void applyCurrentTheme() {
        int on = ThemeColorHelper.theme().getThemeColor();
        // Checked is listed before the empty spec, which matches every state, since the first
        // match wins.
        int[][] states = {{android.R.attr.state_checked}, {}};
        setThumbTintList(new ColorStateList(states, new int[]{on, ThemeColorHelper.resolve(0xFFF2F4F5, 0)}));
        // The track keeps the theme colour's RGB and sets its alpha to 0x80, about half opacity:
        // 0xFF123456 becomes 0x80123456.
        setTrackTintList(new ColorStateList(states, new int[]{(on & 0x00FFFFFF) | 0x80000000, ThemeColorHelper.resolve(0xFFCCCCCC, 0)}));
    }
}
