package com.netease.cloudmusic.ui;

public class PinnedHeaderListView<T> extends PagerListView<T> {
    public PinnedHeaderListView(android.content.Context context) {
        super(context);
    }

    public PinnedHeaderListView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
