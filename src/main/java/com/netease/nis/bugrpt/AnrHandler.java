/*
 * Runs the monitor's callbacks on the looper it is given, so trace files and blocked-main-thread
 * reports are handled one at a time off the threads that detect them.
 */
package com.netease.nis.bugrpt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class AnrHandler extends Handler {
    static final int MSG_TRACE_FILE = 1;
    static final int MSG_MAIN_BLOCKED = 2;

    private final AnrMonitor monitor;

    AnrHandler(AnrMonitor monitor, Looper looper) {
        super(looper);
        this.monitor = monitor;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message id is ignored.
        switch (msg.what) {
            case MSG_TRACE_FILE:
                monitor.onTraceFile((String) msg.obj);
                break;
            case MSG_MAIN_BLOCKED:
                monitor.onMainThreadBlocked();
                break;
        }
    }
}
