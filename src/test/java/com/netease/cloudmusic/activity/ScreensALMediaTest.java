package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The picture viewer, song identification and the lock screen, opened as their callers open them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALMediaTest extends ScreensALSupport {

    @Test
    public void mediaScreensOpenOnWhatTheirCallerPassed() {
        // the viewer is opened from the app's own screens, which it asks for a transition
        BaseActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(
                "http://127.0.0.1/img/a.png", "http://127.0.0.1/img/b.png", "http://127.0.0.1/img/c.gif"));
        ImageBrowseActivity.start2(screen, urls, 1, false, null, null);
        ImageBrowseActivity browse = Robolectric.buildActivity(ImageBrowseActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) browse.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3", ((TextView) browse.findViewById(R.id.positionTextView)).getText().toString());

        IdentifyActivity identify = open(IdentifyActivity.class, () -> IdentifyActivity.start(caller));
        assertEquals(identify.getResources().getStringArray(R.array.identify).length, identify.getViewPager().getAdapter().getCount());

        // with no song playing the lock screen has nothing to show and closes at once
        LockScreenActivity lock = open(LockScreenActivity.class, () -> LockScreenActivity.launch(caller, 1));
        assertTrue(lock.isFinishing());
    }
}
