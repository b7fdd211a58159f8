/*
 * Draws the radio name after the image, on a translucent dark band whose height follows the 11 sp
 * text size.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.netease.cloudmusic.utils.FrescoImageHelper;

/**
 * A program cover with the radio's name written along its bottom edge on a dark band.
 */
public class RadioDraweeView extends NeteaseMusicSimpleDraweeView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    private String radioInfo;

    public RadioDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        bandPaint.setColor(0x66000000);
    }

    public void setImage(String url) {
        FrescoImageHelper.setImage(this, url);
    }

    public void setRadioInfo(String radioInfo) {
        this.radioInfo = radioInfo;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radioInfo != null && radioInfo.length() > 0) {
            float padding = textPaint.getTextSize() / 2;
            // The band is twice the text size: the text plus half a text size of padding above and
            // below. Example: 33 px text gives 16.5 px padding and a 66 px band.
            float bandTop = getHeight() - textPaint.getTextSize() - padding * 2;
            canvas.drawRect(0, bandTop, getWidth(), getHeight(), bandPaint);
            String text = radioInfo;
            // When the name is wider than the band less its padding, it keeps one character fewer
            // than fits and ends with an ellipsis.
            int fit = textPaint.breakText(text, true, getWidth() - padding * 2, null);
            if (fit < text.length()) {
                text = text.substring(0, Math.max(0, fit - 1)) + "…";
            }
            // The baseline sits above the bottom padding by the font's descent, so descenders stay
            // inside the band.
            canvas.drawText(text, padding, getHeight() - padding - textPaint.descent(), textPaint);
        }
    }
}
