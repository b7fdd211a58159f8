/*
 * Checks three sizing rules of custom widgets under Robolectric: a pixel drag moves the FM ruler
 * in tenth-of-MHz units and stops at the band ends, a picture bubble scales an image between dp
 * limits, and a badge's count stays readable on its default background.
 */
package com.netease.cloudmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;

import com.netease.cloudmusic.AppStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulerAndBubbleSizeTest {

    @Test
    public void rulerDragMovesByTicksWithinTheFmBand() {
        // 10 px a tick: dragging 25 px left raises 94.4 MHz by 2.5 ticks
        assertEquals(946.5f, RulerView.positionAfterDrag(944, -25, 10), 0.001f);
        // Dragging right lowers the value: 40 px at 10 px a tick is 4 ticks, so 944 becomes 940.
        assertEquals(940f, RulerView.positionAfterDrag(944, 40, 10), 0.001f);
        // 1075 plus 50 ticks runs past the top of the band, so the result is clamped to MAX_VALUE;
        // the next line clamps at MIN_VALUE the same way.
        assertEquals(RulerView.MAX_VALUE, RulerView.positionAfterDrag(1075, -500, 10), 0.001f);
        assertEquals(RulerView.MIN_VALUE, RulerView.positionAfterDrag(880, 500, 10), 0.001f);
    }

    @Test
    public void bubblePictureKeepsRatioWithinLongAndShortSideLimits() {
        // The limits are in dp, so they are turned into pixels with the system density before
        // being compared with the returned sizes.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float max = BubbleImage.MAX_SIDE_DP * density;
        float min = BubbleImage.MIN_SIDE_DP * density;
        // 400x200 is 2:1, so the long side takes the full limit and the short side half of it.
        float[] wide = BubbleImage.getDisplaySize(400, 200);
        assertEquals(max, wide[0], 0.01f);
        assertEquals(max / 2, wide[1], 0.01f);
        // At 10:1 the short side would be a tenth of the limit, so it is raised to the minimum and
        // the ratio gives way.
        float[] tall = BubbleImage.getDisplaySize(100, 1000);
        assertEquals(min, tall[0], 0.01f);
        assertEquals(max, tall[1], 0.01f);
        // A 0x0 size falls back to a square at the long-side limit.
        float[] unknown = BubbleImage.getDisplaySize(0, 0);
        assertEquals(max, unknown[0], 0.01f);
        assertEquals(max, unknown[1], 0.01f);
    }

    @Test
    public void badgeCountStaysReadableOnItsDefaultShape() {
        // no target: the badge shows at once, on its default rounded shape
        BadgeView badge = new BadgeView(RuntimeEnvironment.getApplication());
        badge.setNum(3);
        int shape = ((ShapeDrawable) badge.getBackground()).getPaint().getColor();
        // 4.5:1, as WCAG asks of small text
        assertTrue("the count on its shape", AppStartTest.contrast(badge.getCurrentTextColor(), shape) >= 4.5);
    }
}
