package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a bottom sheet: as tall as its rows, but never more than a share of the screen's
 * height (0.6 unless set), so the sheet leaves the screen's top free.
 */
public class BottomSheetListView extends ListView {
    private float screenHeightRate = 0.6f;

    public BottomSheetListView(Context context) {
        super(context);
    }

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScreenHeigtRate(float rate) {
        screenHeightRate = rate;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * screenHeightRate);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
