package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The app's crash handling (J360): a background thread of the running app that fails. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void aFailingBackgroundThreadIsLoggedWithoutTheHandlerFailing() throws Exception {
        // the app installs its crash handlers once it has started (no flow prompt on Wi-Fi)
        AppSession.waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof com.netease.nis.bugrpt.CrashHandler);
        File logs = new File(AppConstants.CRASH_DIR);
        logs.mkdirs();
        int before = logs.list().length;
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
        assertTrue(logs.list().length > before);
    }
}
