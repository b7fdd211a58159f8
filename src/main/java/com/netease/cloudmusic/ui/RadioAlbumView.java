package com.netease.cloudmusic.ui;

public class RadioAlbumView extends com.facebook.drawee.view.SimpleDraweeView {
    public RadioAlbumView(android.content.Context context) {
        super(context);
    }

    public RadioAlbumView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
