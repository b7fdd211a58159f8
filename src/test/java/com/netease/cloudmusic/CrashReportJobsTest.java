package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's crash handling: a background thread of the running app that fails. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void aFailingBackgroundThreadIsLoggedWithoutTheHandlerFailing() throws Exception {
        // the app installs its crash handlers at its start, or where the loading screen starts its background tasks
        // (once no flow prompt is pending): its own, then the SDK's (which keeps its first instance in this JVM)
        NeteaseMusicApplication.getInstance().initCrashHandlerAsync();
        AppSession.waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof com.netease.nis.bugrpt.CrashHandler
                || Thread.getDefaultUncaughtExceptionHandler() instanceof com.netease.cloudmusic.utils.CrashHandler2);
        // what the handlers throw themselves, as the thread's dispatch would get it
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.setUncaughtExceptionHandler((t, e) -> {
            try {
                handler.uncaughtException(t, e);
            } catch (Throwable th) {
                thrown.add(th);
            }
        });
        worker.start();
        worker.join();
        assertEquals("[]", thrown.toString());
    }
}
