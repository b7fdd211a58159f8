package com.netease.cloudmusic.ui;

public class DrawableCenterTextView extends android.widget.TextView {
    public DrawableCenterTextView(android.content.Context context) {
        super(context);
    }

    public DrawableCenterTextView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
