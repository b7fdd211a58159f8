package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/** Stand-in for the Xiaomi push SDK's log settings: keeps the sink the app gives and whether a file log is kept. */
public final class Logger {
    private static LoggerInterface logger;
    private static boolean fileLog = true;

    private Logger() {
    }

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }

    public static void disablePushFileLog(Context context) {
        fileLog = false;
    }

    static void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}
