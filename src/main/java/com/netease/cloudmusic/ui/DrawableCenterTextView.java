/*
 * Draws a compound text view whose left icon and text sit side by side as one group centred across
 * the width, by shifting the canvas before the normal text drawing; without a left icon it falls
 * back to plain centred gravity.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.netease.cloudmusic.theme.ui.CustomThemeTextView;

/**
 * A themed button text whose left icon and text are centred together in its width.
 */
public class DrawableCenterTextView extends CustomThemeTextView {

    public DrawableCenterTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            setGravity(Gravity.CENTER_VERTICAL);
            // Measures the text as a single line plus icon and gap, then shifts by half the spare
            // width: view 300 px wide, no padding, text 100, icon 24, gap 8 gives 132, leaving
            // 168, so a shift of 84.
            float contentWidth = getPaint().measureText(getText().toString()) + left.getIntrinsicWidth() + getCompoundDrawablePadding();
            float free = getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth;
            canvas.save();
            canvas.translate(Math.max(0, free / 2), 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            // Without a left icon nothing needs shifting, so ordinary centre gravity does the
            // centring.
            setGravity(Gravity.CENTER);
            super.onDraw(canvas);
        }
    }
}
