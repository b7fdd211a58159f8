/*
 * Builds a scrolling column of fixed-height text rows, padded above and below with offset blank
 * rows, so that scrolling to index * itemHeight puts item index in the middle row. Each scroll
 * change rounds to a row, stores it as selectedIndex, recolours the rows and tells the listener.
 * Lifting the finger then snaps to that row, and lines drawn over the children frame the middle
 * row. setItems and setOffset both rebuild the rows, so the padding always matches offset.
 */
package com.netease.cloudmusic.theme.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: 2 * offset + 1 rows show, the middle one is the selection, and a fling or
 * drag settles on the nearest row. The selection is told to the listener when it changes.
 */
public class WheelView extends ScrollView {

    /**
     * The view calls only onSelectionChanged, whose default forwards to onSelected, so a listener
     * may override either one.
     */
    public interface WheelSelectionListener {
        default void onSelectionChanged(int index, String item) {
            onSelected(index, item);
        }

        default void onSelected(int index, String item) {
        }
    }

    private final LinearLayout container;
    private final List<String> items = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private int offset = 1;
    private int itemHeight;
    private int selectedIndex;
    private WheelSelectionListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        // Rows are 40 dp tall, e.g. 120 px at density 3. onMeasure, scrolling and the frame lines
        // all use this one height.
        itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
        linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
    }

    public void setOffset(int offset) {
        this.offset = offset;
        rebuild();
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The caller's list is copied, so later changes to it don't reach the wheel. It must not be
     * null.
     */
    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        selectedIndex = 0;
        rebuild();
        scrollTo(0, 0);
    }

    public void setOnWheelViewListener(WheelSelectionListener listener) {
        this.listener = listener;
    }

    public void setSeletion(int index) {
        if (items.isEmpty()) {
            return;
        }
        // The index is clamped, e.g. 9 with 4 items gives 3. The scroll is posted so it runs after
        // layout, and because selectedIndex already matches, the scroll change it causes does not
        // call the listener.
        selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, selectedIndex * itemHeight);
            }
        });
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    public String getSeletedItem() {
        return items.isEmpty() ? null : items.get(selectedIndex);
    }

    private void rebuild() {
        container.removeAllViews();
        // Blank rows let the first and last items reach the middle row; offset 2 with 5 items
        // gives 9 rows.
        for (int i = 0; i < offset; i++) {
            container.addView(createRow(""));
        }
        for (String item : items) {
            container.addView(createRow(item));
        }
        for (int i = 0; i < offset; i++) {
            container.addView(createRow(""));
        }
        requestLayout();
        refreshRows();
    }

    private TextView createRow(String text) {
        TextView row = new TextView(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setText(text);
        return row;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always 2 * offset + 1 rows, whatever the parent asks, e.g. 360 px for
        // offset 1 and 120 px rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Rounding picks the nearest row: with 120 px rows, t = 185 gives 1.54, so index 2.
        int index = Math.round(t / (float) itemHeight);
        if (!items.isEmpty()) {
            index = Math.max(0, Math.min(index, items.size() - 1));
            if (index != selectedIndex) {
                selectedIndex = index;
                refreshRows();
                if (listener != null) {
                    listener.onSelectionChanged(selectedIndex, items.get(selectedIndex));
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        // The snap runs 150 ms after the finger lifts and targets selectedIndex as the scroll
        // events have left it by then.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(0, selectedIndex * itemHeight);
                }
            }, 150);
        }
        return handled;
    }

    @Override
    public void fling(int velocityY) {
        // Passing a third of the velocity makes a fling cover fewer rows.
        super.fling(velocityY / 3);
    }

    private void refreshRows() {
        int theme = ThemeColorHelper.theme().getThemeColor();
        // Child i shows item i - offset, and blank rows never match selectedIndex. Only the middle
        // item takes the theme colour; the rest get a grey that is remapped at night.
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextColor(i - offset == selectedIndex ? theme
                    : ThemeColorHelper.resolve(0xFF999999, 0));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        linePaint.setColor(ThemeColorHelper.theme().getThemeColor());
        // Adding scrollY keeps the lines on the middle row's edges on screen. Drawing them after
        // the children puts them over the text.
        float top = getScrollY() + itemHeight * offset;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }
}
