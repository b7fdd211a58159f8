/*
 * Measures the banner at the width its parent allows, then replaces the height with one taken from
 * the ad's size once both dimensions are positive.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * An ad banner that keeps the ad's width:height ratio at whatever width it is given.
 */
public class AdImageView extends SimpleDraweeView {
    private int adWidth;
    private int adHeight;

    public AdImageView(Context context) {
        super(context);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdWidth(int adWidth) {
        this.adWidth = adWidth;
        requestLayout();
    }

    public void setAdHeight(int adHeight) {
        this.adHeight = adHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (adWidth > 0 && adHeight > 0) {
            int width = getMeasuredWidth();
            // Multiplying before dividing keeps precision: a 640x200 ad at width 1080 gives 216000
            // / 640 = 337 px. The height spec is ignored.
            setMeasuredDimension(width, width * adHeight / adWidth);
        }
    }
}
