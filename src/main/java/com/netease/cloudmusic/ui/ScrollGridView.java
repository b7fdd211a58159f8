package com.netease.cloudmusic.ui;

public class ScrollGridView extends android.widget.GridView {
    public ScrollGridView(android.content.Context context) {
        super(context);
    }

    public ScrollGridView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
