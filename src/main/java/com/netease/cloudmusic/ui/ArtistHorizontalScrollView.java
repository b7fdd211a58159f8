package com.netease.cloudmusic.ui;

public class ArtistHorizontalScrollView extends android.widget.HorizontalScrollView {
    public ArtistHorizontalScrollView(android.content.Context context) {
        super(context);
    }

    public ArtistHorizontalScrollView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
