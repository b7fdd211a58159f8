package com.netease.cloudmusic.ui;

public class ReflectTextView extends android.widget.TextView {
    public ReflectTextView(android.content.Context context) {
        super(context);
    }

    public ReflectTextView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
