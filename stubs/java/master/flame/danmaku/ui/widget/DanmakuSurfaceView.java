/*
 * Draws on the UI thread in onDraw of a plain View, where the library's view is a SurfaceView fed
 * by its own drawing thread. a(parser) calls the prepared callback at once on the caller's thread,
 * where the library calls it from that drawing thread. Every item scrolls right to left whatever
 * its type, where the library can also hold items fixed at the top or bottom.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.a.b_2;
import master.flame.danmaku.b.a.c_2;
import master.flame.danmaku.b.a.e_2;
import master.flame.danmaku.b.a.k;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the danmaku library's view: a plain view that draws comment items scrolling from right to left
 * across it, one lane per text line, each taking a few seconds (scaled by the global speed factor). a(parser)
 * prepares it, a(time) starts the clock, h()/i() show and hide the comments, e() releases it.
 */
public class DanmakuSurfaceView extends View {
    private static final long SCROLL_MILLIS = 4000;

    private final List<c_2> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private master.flame.danmaku.a.c_2.a_2 callback;
    private boolean prepared;
    private boolean showing = true;
    private long clockBase;
    private long startPosition;

    public DanmakuSurfaceView(Context context) {
        super(context);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(master.flame.danmaku.a.c_2.a_2 callback) {
        this.callback = callback;
    }

    /** Whether the drawing cache is used; a plain view draws directly, so this changes nothing. */
    public void a(boolean drawingCache) {
    }

    public boolean g() {
        return prepared;
    }

    public void a(master.flame.danmaku.b.b.a_2 parser) {
        k initial = parser.parse();
        synchronized (items) {
            items.clear();
            if (initial != null) {
                items.addAll(initial.items());
            }
        }
        prepared = true;
        if (callback != null) {
            callback.a();
        }
    }

    /** Starts the clock at this position (ms). */
    public void a(long position) {
        startPosition = position;
        clockBase = System.currentTimeMillis();
        invalidate();
    }

    private long now() {
        return startPosition + (System.currentTimeMillis() - clockBase);
    }

    public void a(c_2 item) {
        synchronized (items) {
            if (b_2.c().isEnabled(b_2.DUPLICATE_MERGING_FILTER)) {
                for (c_2 shown : items) {
                    if (shown.b != null && shown.b.toString().equals(String.valueOf(item.b))) {
                        return;
                    }
                }
            }
            items.add(item);
        }
        postInvalidate();
    }

    public void h() {
        showing = true;
        invalidate();
    }

    public void i() {
        showing = false;
        invalidate();
    }

    public void e() {
        synchronized (items) {
            items.clear();
        }
        prepared = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showing || !prepared) {
            return;
        }
        long time = now();
        long span = (long) (SCROLL_MILLIS * master.flame.danmaku.b.a.a.b_2.a.getScrollSpeedFactor());
        boolean more = false;
        int lane = 0;
        synchronized (items) {
            Iterator<c_2> it = items.iterator();
            while (it.hasNext()) {
                c_2 item = it.next();
                long age = time - item.a;
                if (age > span) {
                    it.remove();
                    continue;
                }
                if (age < 0) {
                    more = true;
                    continue;
                }
                paint.setTextSize(item.i_2 > 0 ? item.i_2 : 36);
                paint.setColor(item.d);
                paint.setAlpha(item.x);
                paint.setShadowLayer(2, 1, 1, item.g);
                String text = String.valueOf(item.b);
                float width = paint.measureText(text) + 2 * item.k;
                float x = getWidth() - (getWidth() + width) * age / (float) span + item.k;
                float lineHeight = paint.getTextSize() + 2 * item.k;
                int lanes = Math.max(1, (int) (getHeight() / lineHeight));
                float y = (lane % lanes) * lineHeight + item.k - paint.ascent();
                canvas.drawText(text, x, y, paint);
                lane++;
                more = true;
            }
        }
        if (callback != null) {
            callback.a(new e_2(time));
        }
        if (more) {
            postInvalidateOnAnimation();
        }
    }
}
