/*
 * Draws a line of text in equal-width cells and, when the text changes, rolls each cell from its
 * old character to its new one over 350 ms. setText keeps the previous text, sets progress to 0
 * and starts the animator; each animator frame stores progress and invalidates, and onDraw uses
 * progress and the character list to place the characters. Cells are as wide as the widest
 * character in the list, so onMeasure and onDraw share one cell width, and layout is requested on
 * every text change.
 */
package com.netease.cloudmusic.ui.ticketview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Text whose characters roll, like a counter's wheels, from the old value to the new one: each
 * character found in the character list moves through the characters between; others just swap.
 */
public class TickerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private char[] characterList = new char[0];
    private String oldText = "";
    private String text = "";
    private float progress = 1f;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public TickerView(Context context) {
        this(context, null);
    }

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default size of 14 scaled pixels, so the text follows the user's font scale; the colour
        // can be changed with setTextColor.
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(0xFF333333);
        animator.setDuration(350);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress runs from 0 to 1 and is read back in onDraw on the redraw this
                // triggers.
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setCharacterList(char[] characterList) {
        this.characterList = characterList;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        setText(text, true);
    }

    public void setText(String newText, boolean animate) {
        newText = newText == null ? "" : newText;
        // The shown target becomes the start, so a call during a roll starts the new roll from the
        // previous target, not from what was on screen.
        oldText = text;
        text = newText;
        animator.cancel();
        // Equal texts, or animate false, show the new text at once with progress 1.
        if (animate && !oldText.equals(text)) {
            progress = 0f;
            animator.start();
        } else {
            progress = 1f;
        }
        // The width depends on the text length, so the view is measured again.
        requestLayout();
        invalidate();
    }

    /** How many spaces one character of the list is as wide as. */
    public float getCharWidthRatio() {
        return charWidth() / paint.measureText(" ");
    }

    private float charWidth() {
        float width = 0;
        for (char c : characterList) {
            width = Math.max(width, paint.measureText(String.valueOf(c)));
        }
        // With an empty list the width of "0" is used, so cells never come out zero wide.
        return width > 0 ? width : paint.measureText("0");
    }

    private int indexOf(char c) {
        for (int i = 0; i < characterList.length; i++) {
            if (characterList[i] == c) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Example: a cell of 8.4 px and "123" give ceil(25.2) = 26 plus padding.
        int width = (int) Math.ceil(charWidth() * text.length()) + getPaddingLeft() + getPaddingRight();
        int height = fm.bottom - fm.top + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = charWidth();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.bottom - fm.top;
        float baseline = getPaddingTop() - fm.top;
        canvas.save();
        // Clipping to one line hides the neighbouring characters of the rolling column above and
        // below the cell.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + lineHeight);
        for (int i = 0; i < text.length(); i++) {
            // characters line up from the right, so a counter gaining a digit rolls its last one
            int oldIndex = oldText.length() - text.length() + i;
            char to = text.charAt(i);
            // Example: "99" to "100" pairs ' ' with '1', '9' with '0' and '9' with '0'.
            char from = oldIndex >= 0 && oldIndex < oldText.length() ? oldText.charAt(oldIndex) : ' ';
            float x = getPaddingLeft() + cell * i;
            int a = indexOf(from);
            int b = indexOf(to);
            // Characters outside the list can't roll: the old one is drawn until halfway, then the
            // new one.
            if (progress >= 1f || from == to || a < 0 || b < 0) {
                canvas.drawText(String.valueOf(progress >= 1f || from == to ? to : progress < 0.5f ? from : to), x, baseline, paint);
                continue;
            }
            // the list stands as a column, later characters below: the column slides up or down
            float position = a + (b - a) * progress;
            int low = (int) Math.floor(position);
            float shift = (position - low) * lineHeight;
            canvas.drawText(String.valueOf(characterList[low]), x, baseline - shift, paint);
            // At a whole position on the last index there is no character below to draw.
            if (low + 1 < characterList.length) {
                canvas.drawText(String.valueOf(characterList[low + 1]), x, baseline - shift + lineHeight, paint);
            }
        }
        canvas.restore();
    }
}
