/*
 * Keeps the application context in a weak reference so shared code can reach it without holding it
 * alive.
 */
package com.zalrelor.uac.android.common.util;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextUtils {

    private static WeakReference<Context> contextRef = null;

    /**
     * Returns null, with a warning, when no context was ever set or the referenced one has been
     * collected.
     */
    public static Context getAppContext() {
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        if (context == null) {
            UacLog.warn("ContextUtils", "[pid:" + android.os.Process.myPid() + "] get applicaton context failed");
        }
        return context;
    }

    /**
     * The first non-null call also initializes ConfigPrefs with the application context. Later
     * calls only swap the reference when the application context differs, without initializing
     * ConfigPrefs again. Null input is ignored.
     */
    public synchronized static void setAppContext(Context context) {
        if (context != null) {
            if (contextRef == null) {
                Context app = context.getApplicationContext();
                ConfigPrefs.getInstance().init(app);
                UacLog.info("ContextUtils", "[appctx:" + app + "][old:null] set application context");
                contextRef = new WeakReference<Context>(app);
            } else {
                Context old = contextRef.get();
                Context app = context.getApplicationContext();
                if (old != app) {
                    UacLog.info("ContextUtils", "[appctx:" + app + "][old:" + old + "] replace application context");
                    contextRef = new WeakReference<Context>(app);
                }
            }
        }
    }
}
