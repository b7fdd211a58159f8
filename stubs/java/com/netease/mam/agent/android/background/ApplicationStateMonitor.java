package com.netease.mam.agent.android.background;

/**
 * Stand-in for the performance agent's foreground watcher: it counts the activities that are started and not yet
 * stopped, so it knows whether the app is in the foreground. Nothing is reported anywhere.
 */
public final class ApplicationStateMonitor {
    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();

    private int startedActivities;

    private ApplicationStateMonitor() {
    }

    public static ApplicationStateMonitor getInstance() {
        return instance;
    }

    public synchronized void activityStarted(String className, String methodSignature, Object trace, Object activity) {
        startedActivities++;
    }

    public synchronized void activityStopped(String className, String methodSignature, Object trace, Object activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    public synchronized boolean isForeground() {
        return startedActivities > 0;
    }
}
