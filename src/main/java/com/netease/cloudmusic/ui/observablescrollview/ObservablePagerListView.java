package com.netease.cloudmusic.ui.observablescrollview;

public class ObservablePagerListView<T> extends com.netease.cloudmusic.ui.PagerListView<T> {
    public ObservablePagerListView(android.content.Context context) {
        super(context);
    }

    public ObservablePagerListView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
