package com.netease.nis.bugrpt;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread every interval; a tick still pending one interval later means
 * the main thread is blocked, which is reported once until the main thread runs again.
 */
final class AnrWatchThread extends Thread {
    static final long INTERVAL = 5000;

    private final AnrMonitor monitor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean pending;
    private boolean reported;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            pending = false;
        }
    };

    AnrWatchThread(AnrMonitor monitor) {
        super("anr_watch");
        this.monitor = monitor;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            if (!pending) {
                pending = true;
                mainHandler.post(tick);
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            if (!pending) {
                reported = false;
            } else if (!reported) {
                reported = true;
                monitor.mHandler.sendEmptyMessage(AnrHandler.MSG_MAIN_BLOCKED);
            }
        }
    }
}
