package com.netease.httpdns.cache.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences (the stored cache and its key), and the application context that the
 * other parts of the SDK reach through it.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "httpdns_cache";
    private static PreferenceStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null && context != null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PreferenceStore.init must be called first");
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }
}
