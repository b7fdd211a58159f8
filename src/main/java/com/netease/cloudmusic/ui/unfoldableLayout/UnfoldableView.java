package com.netease.cloudmusic.ui.unfoldableLayout;

public class UnfoldableView extends android.widget.FrameLayout {
    public UnfoldableView(android.content.Context context) {
        super(context);
    }

    public UnfoldableView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
