/*
 * Keeps a fractional position in tenth-MHz units and draws the ticks around it so that the current
 * value sits under the centre mark. Each touch move turns the pixel drag into a change of position
 * through positionAfterDrag, clamped to MIN_VALUE..MAX_VALUE. onDraw reads that position, with
 * gravity and withText, on every invalidate. On a move the listener hears the rounded value only
 * when it changes; on release or cancel it always hears it.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * The FM frequency ruler: one tick per 0.1 MHz from 87.5 to 108.0 MHz (values 875 to 1080), a
 * long tick per MHz, and a fixed red mark in the middle. Dragging moves the ruler under the mark;
 * each value passed is told to the listener, and with auto-align the ruler settles on a tick.
 */
public class RulerView extends View {
    public static final int MIN_VALUE = 875;
    public static final int MAX_VALUE = 1080;

    public interface OnScaleListener {
        void onScaleChanged(int currentValue);
    }

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float tickSpacing;
    /**
     * Position in tenth-MHz units, fractional while dragging; it starts at 944, shown as 94.4 MHz,
     * until setCurrentValue is called.
     */
    private float currentPosition = 944;
    private int gravity = Gravity.CENTER_VERTICAL;
    private boolean withText = true;
    private boolean autoAlign;
    private float lastX;
    private OnScaleListener listener;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Pixels between adjacent ticks: 10dp, so at density 2 one tick is 20px of drag.
        tickSpacing = 10 * density;
        tickPaint.setColor(0xFF999999);
        tickPaint.setStrokeWidth(Math.max(1, density));
        tickPaint.setTextSize(12 * density);
        tickPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setColor(0xFFCE3D3E);
        markPaint.setStrokeWidth(2 * density);
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.listener = listener;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setWithText(boolean withText) {
        this.withText = withText;
        invalidate();
    }

    public void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
    }

    public void setCurrentValue(int value) {
        currentPosition = clamp(value);
        invalidate();
    }

    public int getCurrentValue() {
        return Math.round(currentPosition);
    }

    static float clamp(float value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /** The position after dragging dx pixels: right lowers the value, left raises it. */
    static float positionAfterDrag(float position, float dx, float tickSpacing) {
        // Dividing by tickSpacing turns pixels into ticks. For example, with 20px spacing, a 30px
        // drag to the right from 944 gives 942.5, which getCurrentValue rounds to 943. The clamp
        // stops the ruler at either end.
        return clamp(position - dx / tickSpacing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Keeps a scrolling parent from taking over the horizontal drag; returning true on
                // down is what makes the later move and up events arrive here.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The rounded value before the move, so the listener is called at most once per
                // move event and only when the whole value changes, not for every fraction of a
                // tick.
                int before = getCurrentValue();
                currentPosition = positionAfterDrag(currentPosition, event.getX() - lastX, tickSpacing);
                // lastX is updated on each event, so every delta is measured from the previous
                // event, not from the down point.
                lastX = event.getX();
                if (getCurrentValue() != before && listener != null) {
                    listener.onScaleChanged(getCurrentValue());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (autoAlign) {
                    // Snaps to the nearest whole value, so the ruler comes to rest with a tick
                    // under the mark.
                    currentPosition = getCurrentValue();
                    invalidate();
                }
                // Called on every release, even with no change, so the listener can act on the
                // final value.
                if (listener != null) {
                    listener.onScaleChanged(getCurrentValue());
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        int height = getHeight();
        boolean bottom = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        // Only ticks within half the width of the centre are drawn, limited to the range. For
        // example, width 400 and spacing 20 at position 944.3 give ticks 934 to 955.
        int first = (int) Math.max(MIN_VALUE, Math.floor(currentPosition - centerX / tickSpacing));
        int last = (int) Math.min(MAX_VALUE, Math.ceil(currentPosition + centerX / tickSpacing));
        for (int value = first; value <= last; value++) {
            // A tick is drawn (value - currentPosition) ticks from the centre, so the current
            // value lands exactly on the mark.
            float x = centerX + (value - currentPosition) * tickSpacing;
            // Whole-MHz ticks take half the height, half-MHz ticks a third, and all others a
            // fifth.
            float length = value % 10 == 0 ? height / 2f : value % 5 == 0 ? height / 3f : height / 5f;
            // Bottom gravity hangs the ticks from the bottom edge; any other gravity centres them
            // vertically.
            float top = bottom ? height - length : (height - length) / 2;
            canvas.drawLine(x, top, x, top + length, tickPaint);
            if (withText && value % 10 == 0) {
                // The label is the whole MHz, so 950 shows 95. With bottom gravity it sits half a
                // text size above the tick; otherwise its baseline is one text size down from the
                // top.
                canvas.drawText(String.valueOf(value / 10), x, bottom ? top - tickPaint.getTextSize() / 2 : tickPaint.getTextSize(), tickPaint);
            }
        }
        // Drawn last so the mark stays over the ticks.
        canvas.drawLine(centerX, 0, centerX, height, markPaint);
    }
}
