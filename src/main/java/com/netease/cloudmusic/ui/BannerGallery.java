package com.netease.cloudmusic.ui;

public class BannerGallery extends android.widget.Gallery {
    public BannerGallery(android.content.Context context) {
        super(context);
    }

    public BannerGallery(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
