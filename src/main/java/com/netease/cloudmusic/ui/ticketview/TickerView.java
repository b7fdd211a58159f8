package com.netease.cloudmusic.ui.ticketview;

public class TickerView extends android.view.View {
    public TickerView(android.content.Context context) {
        super(context);
    }

    public TickerView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
