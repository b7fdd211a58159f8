package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.data.api.ApiClientTest;
import com.netease.cloudmusic.fragment.TopicFragmentTest;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * What the A-L screen tests share: the stand-in API server, a caller screen that the starters run
 * from, and a wait for what the screens load off the main thread.
 */
public abstract class ScreensALSupport {

    /**
     * The screens' Application: theme, image pipeline and log thread, none of the services, and the
     * theme under each of the names that screens and fragments ask for it by.
     */
    public static class App extends TopicFragmentTest.App {
        @Override
        public ThemeResourceManager getThemeConfig() {
            return ThemeResourceManager.getInstance();
        }

        @Override
        public ThemeResourceManager getThemeResources() {
            return ThemeResourceManager.getInstance();
        }

        @Override
        public ThemeResourceManager getThemeResourceManager() {
            return ThemeResourceManager.getInstance();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ApiClientTest.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ApiClientTest.stopServer();
    }

    protected Activity caller;

    @Before
    public void setUpCaller() {
        ApiRequest.initUrls();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs a caller's starter and creates the screen it starts, with the intent it built. */
    protected <T extends Activity> T open(Class<T> cls, Runnable starter) {
        starter.run();
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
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
