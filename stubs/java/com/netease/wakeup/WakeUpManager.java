package com.netease.wakeup;

import android.content.Context;

/** Stand-in for the maker's app wake-up SDK, which lets partner apps wake this one; there are no partners here. */
public final class WakeUpManager {
    private static boolean debug;
    private static Context context;

    private WakeUpManager() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
