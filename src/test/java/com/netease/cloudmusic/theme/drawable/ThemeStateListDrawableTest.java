package com.netease.cloudmusic.theme.drawable;

import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.netease.cloudmusic.CoreTestApp.class)
public class ThemeStateListDrawableTest {
    private static final int PRESSED = android.R.attr.state_pressed;
    private static final int SELECTED = android.R.attr.state_selected;
    private static final int ENABLED = android.R.attr.state_enabled;

    @Test
    public void addedStateSetIsCheckedBeforeTheBuiltOnes() {
        ColorDrawable pressed = new ColorDrawable(1);
        ColorDrawable enabled = new ColorDrawable(2);
        ColorDrawable selected = new ColorDrawable(3);
        ThemeStateListDrawable drawable = new ThemeStateListDrawable();
        drawable.addState(new int[]{PRESSED}, pressed);
        drawable.addState(new int[]{ENABLED}, enabled);
        drawable.addState(new int[]{SELECTED}, selected);

        drawable.setState(new int[]{ENABLED, SELECTED});
        assertSame(enabled, drawable.getCurrent());

        drawable.addStateSets(new int[][]{{SELECTED, -PRESSED}});
        assertSame(selected, drawable.getCurrent());
        drawable.setState(new int[]{ENABLED, SELECTED, PRESSED});
        assertSame(pressed, drawable.getCurrent());
        drawable.setState(new int[]{ENABLED});
        assertSame(enabled, drawable.getCurrent());
    }
}
