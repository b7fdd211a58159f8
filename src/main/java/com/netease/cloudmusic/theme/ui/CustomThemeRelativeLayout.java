package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * RelativeLayout drawn as a list row: pressed/selected colours of the theme and a bottom divider that
 * starts bgPaddingLeft pixels in.
 */
public class CustomThemeRelativeLayout extends RelativeLayout implements ThemeChangeListener {
    private int bgPaddingLeft;
    private boolean hideDivider;
    private boolean rowBackground;

    public CustomThemeRelativeLayout(Context context) {
        super(context);
    }

    public CustomThemeRelativeLayout(Context context, AttributeSet attrs) {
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

    public void resetBackground(int paddingLeft, boolean hideDivider) {
        setBgPaddingLeft(paddingLeft, hideDivider);
    }

    public void setLeftMargin(int paddingLeft, boolean hideDivider) {
        setBgPaddingLeft(paddingLeft, hideDivider);
    }
    @Override
    public void applyCurrentTheme() {
        if (rowBackground) {
            setBackgroundDrawable(ThemeColorHelper.listItemBackground(bgPaddingLeft, hideDivider));
        }
    }
}
