package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The "now playing" mark of a list row, in the theme colour.
 */
public class ThemePlayingMarkView extends CustomThemeIconImageView {

    public ThemePlayingMarkView(Context context) {
        super(context);
    }

    public ThemePlayingMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyCurrentTheme() {
        if (getDrawable() != null) {
            ThemeColorHelper.tint(getDrawable(), ThemeColorHelper.theme().getThemeColor());
        }
    }
}
