package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The live screen's vote button. Votes come back over time: every cycle (seconds) one vote is
 * added and told to the listener, and a ring round the button shows how far the current cycle
 * has run. While votes are used up the button is dimmed.
 */
public class LiveVoteView extends ImageView {

    public interface OnVoteAddedListener {
        void onVoteAdded();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private long cycleMillis;
    private long cycleStart;
    private boolean excludeEdge = true;
    private OnVoteAddedListener listener;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cycleMillis <= 0) {
                return;
            }
            if (SystemClock.elapsedRealtime() - cycleStart >= cycleMillis) {
                cycleStart = SystemClock.elapsedRealtime();
                setAlpha(1f);
                if (listener != null) {
                    listener.onVoteAdded();
                }
            }
            invalidate();
            postDelayed(this, 100);
        }
    };

    public LiveVoteView(Context context) {
        this(context, null);
    }

    public LiveVoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xFFFFFFFF);
    }

    public void setVoteCycle(int cycleSeconds, OnVoteAddedListener listener) {
        this.listener = listener;
        this.cycleMillis = cycleSeconds * 1000L;
        cycleStart = SystemClock.elapsedRealtime();
        removeCallbacks(tick);
        if (cycleMillis > 0) {
            post(tick);
        }
    }

    public void onVotesUsedUp() {
        setAlpha(0.5f);
    }

    /** Takes up a new image: the ring is redrawn round it. */
    public void refreshDrawable() {
        invalidate();
    }

    /** Whether the ring is drawn inside the button's edge (true) or on it. */
    public void setExcludeEdge(boolean excludeEdge) {
        this.excludeEdge = excludeEdge;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycleMillis > 0) {
            post(tick);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cycleMillis <= 0) {
            return;
        }
        float inset = ringPaint.getStrokeWidth() / 2 + (excludeEdge ? ringPaint.getStrokeWidth() : 0);
        ring.set(0, 0, getWidth(), getHeight());
        ring.inset(inset, inset);
        float done = Math.min(1f, (SystemClock.elapsedRealtime() - cycleStart) / (float) cycleMillis);
        canvas.drawArc(ring, -90, 360 * done, false, ringPaint);
    }
}
