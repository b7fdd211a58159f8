package com.netease.cloudmusic.ui;

public class AutoCompleteTextViewWithClear extends android.widget.AutoCompleteTextView {
    public AutoCompleteTextViewWithClear(android.content.Context context) {
        super(context);
    }

    public AutoCompleteTextViewWithClear(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
