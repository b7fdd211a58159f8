package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.api.ApiRequest;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * What the A-L screen tests share: the app as AppSession starts it, a caller screen that the starters run
 * from, and a wait for what the screens load off the main thread.
 */
public abstract class ScreensALSupport {
    @Rule
    public final AppSession session = new AppSession();

    protected Activity caller;

    @Before
    public void setUpCaller() {
        ApiRequest.initUrls();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs a caller's starter and creates the screen it starts, with the intent it built. */
    protected <T extends Activity> T open(Class<T> cls, Runnable starter) {
        return AppSession.open(caller, cls, starter);
    }

    /** Lets the main looper run until the condition holds (data arriving from the server). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.call());
    }
}
