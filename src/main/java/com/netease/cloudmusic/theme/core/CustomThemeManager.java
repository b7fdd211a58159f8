package com.netease.cloudmusic.theme.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.NeteaseMusicApplication;

/**
 * 下载的主题的记录: 名称与是否已购买, 存在 "custom_themes" 偏好文件中.
 */
public class CustomThemeManager {
    private static CustomThemeManager instance;

    public static synchronized CustomThemeManager getInstance() {
        if (instance == null) {
            instance = new CustomThemeManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("custom_themes", Context.MODE_PRIVATE);
    }

    public String getThemeName(int themeId) {
        return prefs().getString("name_" + themeId, "");
    }

    public void setThemeName(int themeId, String name) {
        prefs().edit().putString("name_" + themeId, name).apply();
    }

    /** 购买后记下, 以后下载不再要求付费 */
    public void updateThemeState(int themeId, boolean paid) {
        prefs().edit().putBoolean("paid_" + themeId, paid).apply();
    }

    public boolean isNightTheme() {
        return ThemeResourceManager.getInstance().isNightMode();
    }

    /** 颜色在夜间模式下换成夜间色 */
    public int getThemeColor(int color) {
        return ThemeResourceManager.getInstance().getNightAdjustedColor(color);
    }

    public int getColor(int color) {
        return getThemeColor(color);
    }
}
