package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView with a clear button at its right end, shown while it has focus and text; tapping the
 * button empties it. setClearable(false) takes the button away.
 */
public class AutoCompleteTextViewWithClear extends AutoCompleteTextView {
    private ClearButtonHelper clearButton;

    public AutoCompleteTextViewWithClear(Context context) {
        super(context);
        clearButton = new ClearButtonHelper(this);
    }

    public AutoCompleteTextViewWithClear(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearButton = new ClearButtonHelper(this);
    }

    public void setClearable(boolean clearable) {
        clearButton.setClearable(clearable);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        clearButton.updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return clearButton.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
