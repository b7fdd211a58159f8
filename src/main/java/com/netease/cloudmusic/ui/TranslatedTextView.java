/*
 * A text view that draws its text layout shifted vertically by translateY, by default 5 dp upward,
 * with font padding removed and top gravity.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class TranslatedTextView extends TextView{

    /**
     * Negative values move the text up. setTranslateValue does not invalidate, so a change shows
     * on the next draw.
     */
    private int translateY = -NeteaseMusicUtils.dpToPx(5.0F);
    public TranslatedTextView(Context context) {
        this(context, null, 0);
    }

    public TranslatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setIncludeFontPadding(false);
        setGravity(getGravity() | Gravity.TOP);
        // The size is given in pixels, already converted from 45 dp, so it is not scaled again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(45.0F));
    }

    public int getTranslateValue() {
        return translateY;
    }

    public void setTranslateValue(int translateValue) {
        this.translateY = translateValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the layout is drawn, not TextView.onDraw, so colour and drawable state are copied
        // to the paint by hand. Compound drawables and the cursor are not drawn.
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        // The shift sits between save and restore, so it does not carry over to later drawing.
        canvas.translate(0, translateY);
        if (getLayout() != null) {
            getLayout().draw(canvas);
        }
        canvas.restore();
    }
}
