package com.netease.ad.util;

import android.util.Log;

/** Stand-in for the ad SDK's logger, writing to the platform log under the tag "AdSdk". */
public final class AdLogger {
    private static final String TAG = "AdSdk";

    private AdLogger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}
