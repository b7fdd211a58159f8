/*
 * Doubles the measured height and draws the text twice: normally in the top half, and mirrored in
 * the bottom half, fading towards the bottom.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a faded mirror image of its text under it (the car FM frequency display). The
 * lower half of its height holds the reflection.
 */
public class ReflectTextView extends TextView {
    private final Paint fadePaint = new Paint();

    public ReflectTextView(Context context) {
        super(context);
    }

    public ReflectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int half = getHeight() / 2;
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), half);
        super.onDraw(canvas);
        canvas.restore();
        // The reflection is drawn into its own layer, so the fade below changes only the
        // reflection.
        int layer = canvas.saveLayer(0, half, getWidth(), getHeight(), null);
        canvas.save();
        // Translating by the full height and flipping mirrors the view about its middle line; the
        // clip then keeps the top half of the text, which lands in the bottom half.
        canvas.translate(0, half * 2);
        canvas.scale(1, -1);
        canvas.clipRect(0, 0, getWidth(), half);
        super.onDraw(canvas);
        canvas.restore();
        fadePaint.setShader(new LinearGradient(0, half, 0, getHeight(), 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        // DST_IN keeps the layer's pixels scaled by the gradient's alpha, from 0x66 at the middle
        // to nothing at the bottom.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, half, getWidth(), getHeight(), fadePaint);
        // Composites the faded reflection onto the view.
        canvas.restoreToCount(layer);
    }
}
