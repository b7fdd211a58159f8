package com.netease.cloudmusic.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The clear button of EditTextWithClear and AutoCompleteTextViewWithClear: shown at the field's right end
 * while it has focus and text; tapping the button empties it. setClearable(false) takes the button away.
 */
class ClearButtonHelper {
    private final EditText field;
    private final Drawable clearDrawable;
    private boolean clearable = true;

    ClearButtonHelper(EditText field) {
        this.field = field;
        clearDrawable = field.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = (int) (field.getTextSize() * 1.2f);
        clearDrawable.setBounds(0, 0, size, size);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    void setClearable(boolean clearable) {
        this.clearable = clearable;
        updateClearButton();
    }

    void updateClearButton() {
        boolean show = clearable && field.isFocused() && field.length() > 0;
        Drawable[] drawables = field.getCompoundDrawables();
        field.setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    /** Empties the field when a touch ends on the button; returns whether it did. */
    boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && field.getCompoundDrawables()[2] == clearDrawable
                && event.getX() >= field.getWidth() - field.getPaddingRight() - clearDrawable.getBounds().width()) {
            field.setText("");
            return true;
        }
        return false;
    }
}
