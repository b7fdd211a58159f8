/*
 * Draws a filled circle of one colour fitted to the bounds, plus a white ring when checked. The
 * size given at creation is used only as the intrinsic width and height.
 */
package com.netease.cloudmusic.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * A round colour swatch of a palette; the checked one has a white ring inside its edge.
 */
public class PaletteDrawable extends android.graphics.drawable.Drawable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final int size;
    private boolean checked;

    private PaletteDrawable(int color, int size) {
        this.color = color;
        this.size = size;
        fillPaint.setColor(color);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    /** A swatch sized to the image view (or 30dp before it is laid out). */
    public static PaletteDrawable create(ImageView view, int color) {
        // The smaller side keeps the swatch square. A view not yet laid out reports 0, which falls
        // through to 30dp.
        int size = Math.min(view.getWidth(), view.getHeight());
        if (size <= 0) {
            size = (int) (30 * view.getResources().getDisplayMetrics().density);
        }
        return new PaletteDrawable(color, size);
    }

    public int getColor() {
        return color;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Redraws so the ring appears or disappears at once.
        invalidateSelf();
    }


    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius comes from the current bounds, not from size, so the circle follows whatever
        // bounds it is given.
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, fillPaint);
        if (checked) {
            // The ring scales with the radius. At radius 30 it is drawn at 21 with a 5px stroke,
            // so its outer edge, at 23.5, stays inside the fill.
            ringPaint.setStrokeWidth(radius / 6);
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * 0.7f, ringPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
