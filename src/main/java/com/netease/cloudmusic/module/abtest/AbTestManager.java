package com.netease.cloudmusic.module.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.NeteaseMusicApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户所在的实验分组 (实验名 -> 分组), 存在 "abtest" 偏好文件中, 随日志上报.
 * 内存中的副本最多一小时从文件重读一次, 以便其他进程写入的分组生效.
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

    /** force 为 false 时, 一小时内不重读 */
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

    /** 没有分组时为 null */
    public synchronized JSONObject getAbTestInfo() {
        if (loadTime == 0) {
            refresh(true);
        }
        return abTests == null || abTests.length() == 0 ? null : abTests;
    }

    /** 换账号或退出时清除分组 */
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
