/*
 * Measures its text with the text paint to report an intrinsic size. On draw it strokes a rounded
 * frame inside the bounds and centres the text in it, so the label grows with its text and
 * padding.
 */
package com.netease.cloudmusic.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.TypedValue;

/**
 * A small label: the text (size in sp) in the theme red inside a rounded red outline, with the
 * given padding (px) left and right, for use as an image span.
 */
public class TextImageDrawable extends android.graphics.drawable.Drawable {
    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final int paddingLeftAndRight;

    public TextImageDrawable(Context context, String text, float textSize, int paddingLeftAndRight) {
        this.text = text;
        this.paddingLeftAndRight = paddingLeftAndRight;
        float density = context.getResources().getDisplayMetrics().density;
        // The size argument is in sp and is converted to pixels here, so it follows the user's
        // font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
        textPaint.setColor(0xFFCE3D3E);
        textPaint.setTextAlign(Paint.Align.CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        // Half a dp, never under 1px; for example, density 3 gives 1.5px.
        framePaint.setStrokeWidth(Math.max(1, density / 2));
        framePaint.setColor(0xFFCE3D3E);
    }

    @Override
    public int getIntrinsicWidth() {
        // The text width, cut to whole pixels, plus the padding on both sides.
        return (int) textPaint.measureText(text) + paddingLeftAndRight * 2;
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // bottom minus top spans the font's full height, from the top metric to the bottom metric.
        return fm.bottom - fm.top;
    }

    @Override
    public void draw(Canvas canvas) {
        // Insetting by half the stroke width keeps the whole stroke inside the bounds.
        float inset = framePaint.getStrokeWidth() / 2;
        frame.set(getBounds());
        frame.inset(inset, inset);
        // The corner radius is a sixth of the frame's height, so the curve scales with the text.
        float radius = frame.height() / 6;
        canvas.drawRoundRect(frame, radius, radius, framePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so this centres the glyph box vertically; for example, ascent -30
        // and descent 8 put the baseline 11px below the centre.
        float baseline = frame.centerY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, frame.centerX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        framePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        framePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
