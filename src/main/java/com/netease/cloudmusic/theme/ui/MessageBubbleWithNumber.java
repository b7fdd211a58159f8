package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round red bubble with a white unread count.
 */
public class MessageBubbleWithNumber extends TextView {

    public MessageBubbleWithNumber(Context context) {
        this(context, null);
    }

    public MessageBubbleWithNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(1000);
        bg.setColor(getBubbleBg());
        setBackgroundDrawable(bg);
    }

    /** The bubble's colour: the red of the day theme, darker at night. */
    public static int getBubbleBg() {
        return ThemeColorHelper.isNight() ? 0xFF902B2B : 0xFFE53A3A;
    }

}
