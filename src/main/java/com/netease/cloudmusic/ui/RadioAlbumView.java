/*
 * Shows a Fresco image with 4 dp rounded corners and a height equal to its width.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The radio player's cover, a square with slightly rounded corners.
 */
public class RadioAlbumView extends SimpleDraweeView {

    public RadioAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(4 * context.getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the view square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
