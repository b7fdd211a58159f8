package com.netease.cloudmusic.ui;

public class ProfileHorizontalScrollView extends android.widget.HorizontalScrollView {
    public ProfileHorizontalScrollView(android.content.Context context) {
        super(context);
    }

    public ProfileHorizontalScrollView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
