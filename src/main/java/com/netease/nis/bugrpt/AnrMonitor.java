package com.netease.nis.bugrpt;

import android.app.ActivityManager;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;

/**
 * Watches for "application not responding": the system's trace files through fileObserver, and a
 * blocked main thread through watchThread. Both hand over to mHandler, which runs on handlerThread
 * and queues an "anr" report. CrashHandler.init creates and starts the parts.
 */
final class AnrMonitor {
    final Context context;
    AnrFileObserver fileObserver;
    HandlerThread handlerThread;
    AnrHandler mHandler;
    boolean watchThreadEnabled = true;
    AnrWatchThread watchThread;

    AnrMonitor(Context context) {
        this.context = context;
    }

    /** A trace file was written: reports the part of it that belongs to this process, if any. */
    void onTraceFile(String path) {
        String trace = extractOwnTrace(LogFileManager.getInstance().readFile(path), android.os.Process.myPid());
        if (!trace.equals("")) {
            report(trace);
        }
    }

    void onMainThreadBlocked() {
        report("");
    }

    /** The block between "----- pid N at" and "----- end N -----" of a traces file. */
    static String extractOwnTrace(String traces, int pid) {
        int start = traces.indexOf("----- pid " + pid + " ");
        if (start == -1) {
            return "";
        }
        String endMark = "----- end " + pid + " -----";
        int end = traces.indexOf(endMark, start);
        return end == -1 ? traces.substring(start) : traces.substring(start, end + endMark.length());
    }

    private void report(String trace) {
        StringBuilder mainStack = new StringBuilder("ANR in ").append(context.getPackageName()).append("\n");
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            mainStack.append("\tat ").append(element).append("\n");
        }
        ReportInfo report = new ReportInfo(mainStack.toString(), "java");
        report.setLogName("anr");
        report.anrMessage = getAnrMessage();
        report.logs = new JSONArray();
        if (!trace.equals("")) {
            report.logs.put(trace);
        }
        report.threads = LogCollector.getAllThreadStacks();
        CrashHandler.getInstance().enqueueReport(report);
    }

    /** The system's message for this process while it is in the not-responding state. */
    private String getAnrMessage() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.ProcessErrorStateInfo> errors = am.getProcessesInErrorState();
            if (errors != null) {
                for (ActivityManager.ProcessErrorStateInfo info : errors) {
                    if (info.pid == android.os.Process.myPid()
                            && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        return info.shortMsg + "\n" + info.longMsg;
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
