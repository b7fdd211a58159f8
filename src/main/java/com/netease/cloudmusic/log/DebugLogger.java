/*
 * Switches a debug logging mode on or off and appends timestamped lines to one log file. Enabling
 * starts a logcat process writing to that file, disabling destroys it, and both delete the file
 * first. log writes only while isLoggingEnabled is true, a value read once and cached.
 */
package com.netease.cloudmusic.log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.utils.DebugModeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DebugLogger {
    private static String logPath = AppConstants.STORAGE_DIR + File.separator + "debug_log.txt";
    private static Process logcatProcess;
    private static BufferedOutputStream logStream;
    /**
     * Null until first read; setLoggingEnabled never updates it, so log keeps the cached value
     * after a mode change.
     */
    public static Boolean debugEnabled = null;

    public static void setLoggingEnabled(boolean enable) {
        DebugModeUtils.setDebugMode(enable);
        new File(logPath).delete();
        if (enable) {
            try {
                // Both this process and writeLine write to logPath.
                logcatProcess = Runtime.getRuntime().exec("logcat -v time -f " + logPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (logcatProcess != null)
                logcatProcess.destroy();
        }
    }

    public static boolean isLoggingEnabled() {
        if (debugEnabled == null) {
            debugEnabled = DebugModeUtils.isDebugMode();
        }
        return debugEnabled;

    }

    public static boolean isDebuggable() {
        return isLoggingEnabled();
    }

    private static void writeLine(String s) {
        try {
            // Only the lazy open is locked; later writes share one stream.
            synchronized (DebugLogger.class) {
                if (logStream == null) {
                    logStream = new BufferedOutputStream(new FileOutputStream(logPath, true));
                }

            }
            // A line looks like '>>>1234(567):tagtext'.
            logStream.write((">>>" + System.currentTimeMillis() + "(" + android.os.Process.myPid() + "):" + s + "\n").getBytes());
            logStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void log(String tag, String content) {
        if (isLoggingEnabled()) {
            // Tag and content are joined with no separator.
            writeLine(tag + "" + content);
        }
        logObject(tag, content);
    }

    public static void logObject(String tag, Object content) {
    }

    public static boolean isDebugEnabled() {
        return isLoggingEnabled();
    }
}
