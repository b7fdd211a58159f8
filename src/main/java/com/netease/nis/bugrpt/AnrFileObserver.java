package com.netease.nis.bugrpt;

import android.os.FileObserver;

import java.io.File;

/**
 * Watches the folder the system writes ANR traces to and hands each finished file to the monitor.
 */
final class AnrFileObserver extends FileObserver {
    private final AnrMonitor monitor;
    private final String dirPath;

    @SuppressWarnings("deprecation")
    AnrFileObserver(AnrMonitor monitor, String dirPath) {
        super(dirPath, FileObserver.CLOSE_WRITE);
        this.monitor = monitor;
        this.dirPath = dirPath;
    }

    @Override
    public void onEvent(int event, String path) {
        if (path != null && monitor.mHandler != null) {
            monitor.mHandler.obtainMessage(AnrHandler.MSG_TRACE_FILE, new File(dirPath, path).getPath()).sendToTarget();
        }
    }
}
