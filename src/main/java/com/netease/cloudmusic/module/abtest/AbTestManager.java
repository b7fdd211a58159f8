package com.netease.cloudmusic.module.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.NeteaseMusicApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's experiment groups (experiment -> group), kept in the "abtest" preferences and sent with the logs.
 * The copy in memory is read again from the file at most once an hour, so that groups written by other processes take effect.
 */
public class AbTestManager {
    private static final long REFRESH_INTERVAL = 60 * 60 * 1000;
    private static AbTestManager instance;
    private JSONObject abTests;
    private long loadTime;

    public static synchronized AbTestManager getInstance() {
        if (instance == null) {
            instance = new AbTestManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("abtest", Context.MODE_MULTI_PROCESS);
    }

    public void refresh() {
        refresh(false);
    }

    /** force false: no reread within the hour */
    public synchronized void refresh(boolean force) {
        if (!force && loadTime > 0 && System.currentTimeMillis() - loadTime < REFRESH_INTERVAL) {
            return;
        }
        String saved = prefs().getString("abtest_info", null);
        try {
            abTests = saved != null ? new JSONObject(saved) : null;
        } catch (JSONException e) {
            abTests = null;
        }
        loadTime = System.currentTimeMillis();
    }

    /** null when there is no group */
    public synchronized JSONObject getAbTestInfo() {
        if (loadTime == 0) {
            refresh(true);
        }
        return abTests == null || abTests.length() == 0 ? null : abTests;
    }

    /** Clears the groups on an account change or sign-out */
    public synchronized void clear() {
        prefs().edit().remove("abtest_info").commit();
        abTests = null;
        loadTime = System.currentTimeMillis();
    }

    public void clearAbTests() {
        clear();
    }

    public void reset() {
        clear();
    }
}
