package com.netease.cloudmusic.ui;

public class NeteaseMusicViewFlipper extends android.widget.ViewFlipper {
    public NeteaseMusicViewFlipper(android.content.Context context) {
        super(context);
    }

    public NeteaseMusicViewFlipper(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
