/*
 * An image span that keeps its drawable in a weak cache and draws it at the line bottom, on the
 * baseline, or centred on the text.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * ImageSpan that holds its drawable through a weak reference.
 */
public class WeakDrawableImageSpan extends ImageSpan {

    private WeakReference<Drawable> drawableRef;

    public WeakDrawableImageSpan(Drawable b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    public WeakDrawableImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text,
                     final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        // This local strong reference keeps the drawable alive for the rest of this draw.
        final Drawable b = getCachedDrawable();
        canvas.save();
        int transY;
        // alignment 2: center the drawable on the text line
        if (mVerticalAlignment == 2) {
            // Takes the midpoint of ascent and descent around baseline y and subtracts half the
            // drawable height. With y 100, ascent -30, descent 8 and bounds bottom 40, this gives
            // 89 - 20 = 69.
            transY = (y + y + paint.getFontMetricsInt().descent + paint.getFontMetricsInt().ascent) / 2 - b.getBounds().bottom / 2;
        } else {
            transY = bottom - b.getBounds().bottom;
            if (mVerticalAlignment == ALIGN_BASELINE) {
                transY -= paint.getFontMetricsInt().descent;
            }
        }
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    private Drawable getCachedDrawable() {
        Drawable d = null;
        if (drawableRef != null) {
            d = drawableRef.get();
        }
        // On first use, or after the drawable was collected, getDrawable() supplies it again and
        // the weak reference is renewed.
        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<Drawable>(d);
        }
        return d;
    }
}
