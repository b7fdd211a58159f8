package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * The A-Z bar beside a sorted list. Touching or dragging over a letter shows it in the hint view
 * and moves the list to the first row of that letter, found through the adapter's SectionIndexer
 * (the section is the letter's character code; "#" stands for the rows filed under "*").
 */
public class IndexBar extends View {
    static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;
    private TextView textView;
    private int touchedIndex = -1;

    public IndexBar(Context context) {
        this(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        applyTheme();
    }

    public void applyTheme() {
        paint.setColor(0xFF999999);
        invalidate();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    /** The letter at y in a bar of the given height, clamped to the first and last letters. */
    static int letterIndexAt(float y, int height) {
        if (height <= 0) {
            return 0;
        }
        int index = (int) (y / height * LETTERS.length);
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }

    /** The section code the adapters file the letter under. */
    static int sectionOf(int letterIndex) {
        String letter = LETTERS[letterIndex];
        return letter.equals("#") ? '*' : letter.charAt(0);
    }

    /** Moves the list to the letter's first row; returns that row, or -1 when the letter has none. */
    int moveToLetter(int letterIndex) {
        if (listView == null) {
            return -1;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return -1;
        }
        int position = ((SectionIndexer) adapter).getPositionForSection(sectionOf(letterIndex));
        if (position >= 0) {
            listView.setSelection(position);
        }
        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = letterIndexAt(event.getY(), getHeight());
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (textView != null) {
                        textView.setText(LETTERS[index]);
                        textView.setVisibility(VISIBLE);
                    }
                    moveToLetter(index);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                if (textView != null) {
                    textView.setVisibility(GONE);
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // a list sorted otherwise than by letter disables the bar: it shows no letters over the rows
        if (!isEnabled()) {
            return;
        }
        float cell = getHeight() / (float) LETTERS.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setFakeBoldText(i == touchedIndex);
            canvas.drawText(LETTERS[i], x, cell * i + (cell + paint.getTextSize()) / 2, paint);
        }
    }
}
