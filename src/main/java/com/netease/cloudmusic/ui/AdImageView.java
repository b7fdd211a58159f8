package com.netease.cloudmusic.ui;

public class AdImageView extends android.widget.ImageView {
    public AdImageView(android.content.Context context) {
        super(context);
    }

    public AdImageView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
