package com.netease.cloudmusic.ui.unfoldableLayout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The glare drawn over a folding page: a picture stretched over the page, strongest while the page
 * is half folded and gone when it lies flat or is closed.
 */
public class BitmapFoldShading {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();

    public BitmapFoldShading(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** foldAmount: 0 closed, 1 open. */
    public void draw(Canvas canvas, Rect bounds, float foldAmount) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float strength = 1f - Math.abs(foldAmount * 2f - 1f);
        paint.setAlpha((int) (255 * strength));
        src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, src, bounds, paint);
    }
}
