package com.netease.cloudmusic.ui;

public class LiveVoteView extends android.widget.FrameLayout {
    public LiveVoteView(android.content.Context context) {
        super(context);
    }

    public LiveVoteView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
