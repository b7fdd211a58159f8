package com.netease.cloudmusic.utils;

/**
 * 调试开关与跨进程共享的运行状态, 存在 "debug_settings" 中 (各进程都能读到并收到变化).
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

    /** 主进程是否有可见的界面; 播放进程据此判断前后台 */
    public static boolean isForegroundActivityVisual() {
        return getPreferences().getBoolean("FOREGROUND_ACTIVITY_VISUAL", false);
    }

    public static void setForeground(boolean foreground) {
        getPreferences().edit().putBoolean("FOREGROUND_ACTIVITY_VISUAL", foreground).apply();
    }

    /** 最后一个界面已暂停, 等待判定进入后台 */
    public static boolean isPaused() {
        return getPreferences().getBoolean("ACTIVITY_PAUSED", false);
    }

    public static void setPaused(boolean paused) {
        getPreferences().edit().putBoolean("ACTIVITY_PAUSED", paused).apply();
    }

    /** 本地音频代理的端口 */
    public static int getProxyPort() {
        return getPreferences().getInt("PROXY_PORT", 0);
    }

    public static void setProxyPort(int port) {
        getPreferences().edit().putInt("PROXY_PORT", port).commit();
    }
}
