package com.netease.cloudmusic.ui;

public class BubbleImage extends com.facebook.drawee.view.SimpleDraweeView {
    public BubbleImage(android.content.Context context) {
        super(context);
    }

    public BubbleImage(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
