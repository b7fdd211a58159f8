package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * FrameLayout drawn as a list row: pressed/selected colours of the theme and a bottom divider that
 * starts bgPaddingLeft pixels in.
 */
public class CustomThemeFrameLayout extends FrameLayout implements ThemeChangeListener {
    private int bgPaddingLeft;
    private boolean hideDivider;
    private boolean rowBackground;

    public CustomThemeFrameLayout(Context context) {
        super(context);
    }

    public CustomThemeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getBgPaddingLeft() {
        return bgPaddingLeft;
    }

    /** Redraws the row background with its divider paddingLeft pixels in, or none. */
    public void setBgPaddingLeft(int paddingLeft, boolean hideDivider) {
        this.bgPaddingLeft = paddingLeft;
        this.hideDivider = hideDivider;
        rowBackground = true;
        applyCurrentTheme();
    }

    /** Mode 0 is a plain row, any other mode a row whose divider starts at the left padding. */
    public void setBackgroundMode(int mode, boolean hideDivider) {
        setBgPaddingLeft(mode == 0 ? 0 : getPaddingLeft(), hideDivider);
    }
    @Override
    public void applyCurrentTheme() {
        if (rowBackground) {
            setBackgroundDrawable(ThemeColorHelper.listItemBackground(bgPaddingLeft, hideDivider));
        }
    }
}
