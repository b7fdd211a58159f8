/*
 * Thin wrappers over android.util.Log that put every message under the single tag "UAC" and move
 * the caller's mode into a "[mode] " prefix, so all of this output can be filtered by one tag.
 */
package com.zalrelor.uac.android.common.util;

import android.util.Log;

public class UacLog {
    private static String TAG = "UAC";

    /**
     * debug is the only level without a Throwable overload.
     */
    public static void debug(String mode, String content) {
        Log.d(TAG, "[" + mode + "] " + content);
    }

    public static void info(String mode, String content) {
            Log.i(TAG, "[" + mode + "] " + content);
    }

    public static void info(String mode, String content, Throwable e) {
            Log.i(TAG, "[" + mode + "] " + content, e);
    }

    public static void warn(String mode, String content) {
            Log.w(TAG, "[" + mode + "] " + content);
    }

    public static void warn(String mode, String content, Throwable e) {
            Log.w(TAG, "[" + mode + "] " + content, e);
    }

    public static void error(String mode, String content) {
            Log.e(TAG, "[" + mode + "] " + content);
    }

    public static void error(String mode, String content, Throwable e) {
            Log.e(TAG, "[" + mode + "] " + content, e);
    }
}
