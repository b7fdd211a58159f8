package com.netease.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's analytics SDK. There is no analytics server here: events are kept in a bounded queue
 * while it is enabled, and an upload (flush) drops them, as a sent batch would be, unless uploads wait for Wi-Fi.
 */
public final class Analytics {
    private static final int MAX_QUEUED = 500;
    private static Analytics instance;

    private final List<Map<String, Object>> queue = new ArrayList<>();
    private boolean enabled = true;
    private boolean wifiOnly;
    private boolean paused;
    private String identity;

    private Analytics() {
    }

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public static void init(Context context, String appId, String channel, String key, boolean debug, boolean autoUpload) {
        getInstance();
    }

    public void init() {
        paused = false;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setIdentity(String identity) {
        this.identity = identity;
    }

    public synchronized void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public synchronized void resumeUpload() {
        wifiOnly = false;
    }

    public synchronized void onPause() {
        paused = true;
    }

    public synchronized void onResume() {
        paused = false;
    }

    public synchronized void onEvent(String eventId, Map args) {
        if (!enabled) {
            return;
        }
        Map<String, Object> event = new HashMap<>();
        event.put("event", eventId);
        event.put("identity", identity);
        event.put("time", System.currentTimeMillis());
        if (args != null) {
            event.put("args", new HashMap<Object, Object>(args));
        }
        if (queue.size() >= MAX_QUEUED) {
            queue.remove(0);
        }
        queue.add(event);
    }

    public void reportException(Throwable throwable) {
        Map<String, Object> args = new HashMap<>();
        args.put("exception", String.valueOf(throwable));
        onEvent("exception", args);
    }

    public synchronized void flush() {
        if (!wifiOnly) {
            queue.clear();
        }
    }

    public synchronized int getQueuedCount() {
        return queue.size();
    }
}
