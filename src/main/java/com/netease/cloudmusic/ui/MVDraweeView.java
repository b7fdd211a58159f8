package com.netease.cloudmusic.ui;

public class MVDraweeView extends NeteaseMusicSimpleDraweeView {
    public MVDraweeView(android.content.Context context) {
        super(context);
    }

    public MVDraweeView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
