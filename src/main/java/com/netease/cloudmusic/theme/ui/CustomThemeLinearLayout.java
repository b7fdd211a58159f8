package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.netease.cloudmusic.theme.listener.ThemeChangeListener;

/**
 * LinearLayout drawn as a list row: pressed/selected colours of the theme and a bottom divider that
 * starts bgPaddingLeft pixels in.
 */
public class CustomThemeLinearLayout extends LinearLayout implements ThemeChangeListener {
    private int bgPaddingLeft;
    private boolean hideDivider;
    private boolean rowBackground;

    public CustomThemeLinearLayout(Context context) {
        super(context);
    }

    public CustomThemeLinearLayout(Context context, AttributeSet attrs) {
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

    public void setContentOffset(int paddingLeft, boolean hideDivider) {
        setBgPaddingLeft(paddingLeft, hideDivider);
    }

    /** Makes the row this tall and redraws its background. */
    public void setItemHeight(int height, boolean hideDivider) {
        setMinimumHeight(height);
        if (getLayoutParams() != null && getLayoutParams().height != height) {
            getLayoutParams().height = height;
            requestLayout();
        }
        setBgPaddingLeft(getBgPaddingLeft(), hideDivider);
    }

    public void applyPadding(int paddingLeft, boolean hideDivider) {
        setBgPaddingLeft(paddingLeft, hideDivider);
    }
    @Override
    public void applyCurrentTheme() {
        if (rowBackground) {
            setBackgroundDrawable(ThemeColorHelper.listItemBackground(bgPaddingLeft, hideDivider));
        }
    }
}
