package com.netease.cloudmusic.ui;

public class EditTextWithClear extends android.widget.EditText {
    public EditTextWithClear(android.content.Context context) {
        super(context);
    }

    public EditTextWithClear(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
