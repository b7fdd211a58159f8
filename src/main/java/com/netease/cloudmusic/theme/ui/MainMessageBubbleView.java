package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.netease.cloudmusic.ui.BadgeView;

/**
 * The red unread badge of the main screen's tabs and drawer: a dot, or a pill with the count.
 * In the drawer it sits in the layout (no target) and takes the drawer's theme colours.
 */
public class MainMessageBubbleView extends BadgeView {
    private boolean usingInDrawer;
    private boolean whiteOutline;
    private boolean dot = true;

    public MainMessageBubbleView(Context context, View target) {
        super(context, target);
        applyBubbleBackground();
    }

    public MainMessageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBubbleBackground();
    }

    public void setUsingInDrawer(boolean usingInDrawer) {
        this.usingInDrawer = usingInDrawer;
        applyBubbleBackground();
    }

    public void setWhiteOutline(boolean whiteOutline) {
        this.whiteOutline = whiteOutline;
        applyBubbleBackground();
    }

    /** A small dot with no text. */
    public void showDot() {
        dot = true;
        int size = (int) (getResources().getDisplayMetrics().density * 8);
        setBadgeWidth(size);
        setBadgeHeight(size);
        setText(null);
        applyBubbleBackground();
    }

    /** A pill wide enough for its count. */
    public void showCount() {
        dot = false;
        setBadgeWidth(0);
        setBadgeHeight((int) (getResources().getDisplayMetrics().density * 16));
        applyBubbleBackground();
    }

    public void show(boolean animate) {
        showBadge(animate);
    }

    public void hide(boolean animate) {
        hideBadge(animate);
    }

    private void applyBubbleBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(1000);
        bg.setColor(usingInDrawer && ThemeColorHelper.isNight() ? 0xFF902B2B : MessageBubbleWithNumber.getBubbleBg());
        if (whiteOutline) {
            bg.setStroke((int) Math.max(1, getResources().getDisplayMetrics().density), 0xFFFFFFFF);
        }
        setBackgroundDrawable(bg);
        if (dot) {
            setText(null);
        }
    }
}
