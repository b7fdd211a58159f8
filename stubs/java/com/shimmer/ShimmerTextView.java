package com.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the shimmer library's text view: while shimmering, a band of the reflection colour sweeps across
 * the text, as set by Shimmer through setGradientX.
 */
public class ShimmerTextView extends TextView {
    private int reflectionColor = 0xffffffff;
    private boolean shimmering;
    private float gradientX;
    private LinearGradient gradient;
    private final Matrix gradientMatrix = new Matrix();

    public ShimmerTextView(Context context) {
        super(context);
    }

    /**
     * Unlike the library, the reflection colour is not read from the layout's attributes here; it
     * stays white until setReflectionColor changes it.
     */
    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setReflectionColor(int color) {
        reflectionColor = color;
        gradient = null;
        invalidate();
    }

    public int getReflectionColor() {
        return reflectionColor;
    }

    void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
        getPaint().setShader(shimmering ? gradient() : null);
        invalidate();
    }

    public boolean isShimmering() {
        return shimmering;
    }

    /** Where the band is, from 0 (before the text's start) to the text's width (past its end). */
    void setGradientX(float x) {
        gradientX = x;
        invalidate();
    }

    private LinearGradient gradient() {
        if (gradient == null) {
            int base = getCurrentTextColor();
            float width = Math.max(1, getWidth());
            gradient = new LinearGradient(-width, 0, 0, 0, new int[]{base, reflectionColor, base}, new float[]{0, 0.5f, 1},
                    Shader.TileMode.CLAMP);
        }
        return gradient;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gradient = null;
        if (shimmering) {
            getPaint().setShader(gradient());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shimmering) {
            gradientMatrix.setTranslate(gradientX, 0);
            gradient().setLocalMatrix(gradientMatrix);
        }
        super.onDraw(canvas);
    }
}
