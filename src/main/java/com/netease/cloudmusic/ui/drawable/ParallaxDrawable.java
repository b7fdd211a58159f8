/*
 * Draws a window of the bitmap, scaled to the width of the bounds, whose top follows the offset
 * converted into bitmap pixels. It then lays a black overlay on top whose alpha grows with
 * darkness.
 */
package com.netease.cloudmusic.ui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

/**
 * A picture drawn across the bounds' width that scrolls by an offset (for a toolbar over a
 * scrolling header) and darkens with a 0..1 darkness.
 */
public class ParallaxDrawable extends android.graphics.drawable.Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    private float offset;
    private float darkness;

    public ParallaxDrawable(Bitmap bitmap, float darkness) {
        this.bitmap = bitmap;
        this.darkness = darkness;
    }

    /** Pixels the picture is scrolled up by. */
    public void setOffset(float offset) {
        this.offset = offset;
        invalidateSelf();
    }

    public void setDarkness(float darkness) {
        this.darkness = Math.max(0, Math.min(1, darkness));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (bitmap != null && !bitmap.isRecycled() && b.width() > 0) {
            float scale = b.width() / (float) bitmap.getWidth();
            // The offset and the window height are converted from drawn pixels to bitmap pixels.
            // For example, a 720px-wide bitmap in 360px-wide bounds gives scale 0.5, so offset 100
            // starts the window at row 200, and a 200px-high bounds takes 400 rows.
            int top = (int) (offset / scale);
            int height = (int) (b.height() / scale);
            // Keeps the window inside the bitmap. If the bitmap is shorter than the window, top
            // clamps to 0 and the next line cuts the window at the bitmap's bottom.
            top = Math.max(0, Math.min(top, bitmap.getHeight() - height));
            src.set(0, top, bitmap.getWidth(), Math.min(bitmap.getHeight(), top + height));
            dst.set(b);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
        // Only the alpha byte is set, so the overlay is black at up to 0x99 alpha; darkness 0.5
        // gives 76.
        canvas.drawColor((int) (darkness * 0x99) << 24);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports opaque only when a bitmap is drawn at full alpha.
        if (bitmap == null || bitmap.isRecycled() || paint.getAlpha() < 255) {
            return PixelFormat.TRANSLUCENT;
        }
        return PixelFormat.OPAQUE;
    }
}
