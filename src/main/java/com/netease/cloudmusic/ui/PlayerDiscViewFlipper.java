package com.netease.cloudmusic.ui;

public class PlayerDiscViewFlipper extends android.widget.ViewFlipper {
    public PlayerDiscViewFlipper(android.content.Context context) {
        super(context);
    }

    public PlayerDiscViewFlipper(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
