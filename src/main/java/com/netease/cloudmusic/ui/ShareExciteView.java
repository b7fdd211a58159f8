package com.netease.cloudmusic.ui;

public class ShareExciteView extends android.widget.ImageView {
    public ShareExciteView(android.content.Context context) {
        super(context);
    }

    public ShareExciteView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
