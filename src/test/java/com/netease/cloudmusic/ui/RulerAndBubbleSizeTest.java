package com.netease.cloudmusic.ui;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulerAndBubbleSizeTest {

    @Test
    public void rulerDragMovesByTicksWithinTheFmBand() {
        // 10 px a tick: dragging 25 px left raises 94.4 MHz by 2.5 ticks
        assertEquals(946.5f, RulerView.positionAfterDrag(944, -25, 10), 0.001f);
        assertEquals(940f, RulerView.positionAfterDrag(944, 40, 10), 0.001f);
        assertEquals(RulerView.MAX_VALUE, RulerView.positionAfterDrag(1075, -500, 10), 0.001f);
        assertEquals(RulerView.MIN_VALUE, RulerView.positionAfterDrag(880, 500, 10), 0.001f);
    }

    @Test
    public void bubblePictureKeepsRatioWithinLongAndShortSideLimits() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        float max = BubbleImage.MAX_SIDE_DP * density;
        float min = BubbleImage.MIN_SIDE_DP * density;
        float[] wide = BubbleImage.getDisplaySize(400, 200);
        assertEquals(max, wide[0], 0.01f);
        assertEquals(max / 2, wide[1], 0.01f);
        float[] tall = BubbleImage.getDisplaySize(100, 1000);
        assertEquals(min, tall[0], 0.01f);
        assertEquals(max, tall[1], 0.01f);
        float[] unknown = BubbleImage.getDisplaySize(0, 0);
        assertEquals(max, unknown[0], 0.01f);
        assertEquals(max, unknown[1], 0.01f);
    }
}
