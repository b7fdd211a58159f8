package com.netease.cloudmusic.utils;

/**
 * Debug switches and run state shared across processes, kept in "debug_settings" (every process reads them and hears of changes).
 */
public class DebugModeUtils {

    public static org.xjy.android.treasure.TreasurePreferences getPreferences() {
        return (org.xjy.android.treasure.TreasurePreferences) AppPreferences.openPreferences("debug_settings", true);
    }

    public static boolean isDebugMode() {
        return getPreferences().getBoolean("DEBUGMODE", false);
    }

    public static void setDebugMode(boolean debug) {
        getPreferences().edit().putBoolean("DEBUGMODE", debug).putBoolean("DEBUGLOG", debug).apply();
    }

    public static boolean isDebugLogEnabled() {
        return getPreferences().getBoolean("DEBUGLOG", false);
    }

    /** Whether the main process has a visible screen; the play process tells the foreground from it */
    public static boolean isForegroundActivityVisual() {
        return getPreferences().getBoolean("FOREGROUND_ACTIVITY_VISUAL", false);
    }

    public static void setForeground(boolean foreground) {
        getPreferences().edit().putBoolean("FOREGROUND_ACTIVITY_VISUAL", foreground).apply();
    }

    /** The last screen has paused; waiting to decide it is in the background */
    public static boolean isPaused() {
        return getPreferences().getBoolean("ACTIVITY_PAUSED", false);
    }

    public static void setPaused(boolean paused) {
        getPreferences().edit().putBoolean("ACTIVITY_PAUSED", paused).apply();
    }

    /** The port of the local audio proxy */
    public static int getProxyPort() {
        return getPreferences().getInt("PROXY_PORT", 0);
    }

    public static void setProxyPort(int port) {
        getPreferences().edit().putInt("PROXY_PORT", port).commit();
    }
}
