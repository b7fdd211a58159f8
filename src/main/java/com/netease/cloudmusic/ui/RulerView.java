package com.netease.cloudmusic.ui;

public class RulerView extends android.view.View {
    public RulerView(android.content.Context context) {
        super(context);
    }

    public RulerView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
