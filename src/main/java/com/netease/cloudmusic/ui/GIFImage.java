package com.netease.cloudmusic.ui;

public class GIFImage extends com.facebook.drawee.view.SimpleDraweeView {
    public GIFImage(android.content.Context context) {
        super(context);
    }

    public GIFImage(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
