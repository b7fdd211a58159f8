package com.netease.cloudmusic.ui;

public class RadioDraweeView extends NeteaseMusicSimpleDraweeView {
    public RadioDraweeView(android.content.Context context) {
        super(context);
    }

    public RadioDraweeView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
