package com.netease.cloudmusic.theme.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;

import java.io.File;

/**
 * 当前主题的设置, 存在 "theme" 偏好文件中. 进入夜间模式时记下之前的主题 (id, 资源名, 主题色), 退出时恢复.
 */
public class ThemeConstants {
    public static final String THEME_DIR = AppConstants.BASE_DIR + File.separator + "Theme";
    private static final int OFFICIAL_RED = 0xFFCE3D3E;

    public static SharedPreferences getPreferences() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("theme", Context.MODE_PRIVATE);
    }

    public static int getCurrentThemeId() {
        return getPreferences().getInt("current_theme", 0);
    }

    public static int getCurrentTheme() {
        return getCurrentThemeId();
    }

    /** 切换主题; 后三项是切换前的主题, 供夜间模式退出时恢复 */
    public static void setCurrentTheme(int themeId, int lastThemeId, String lastResourceName, int lastThemeColor) {
        getPreferences().edit().putInt("current_theme", themeId).putInt("last_theme", lastThemeId)
                .putString("last_theme_name", lastResourceName).putInt("last_theme_color", lastThemeColor).commit();
    }

    public static void saveCurrentTheme(int themeId, int lastThemeId, String lastResourceName, int lastThemeColor) {
        setCurrentTheme(themeId, lastThemeId, lastResourceName, lastThemeColor);
    }

    public static int getLastThemeId() {
        return getPreferences().getInt("last_theme", 0);
    }

    public static String getNightThemeName() {
        return getPreferences().getString("last_theme_name", "");
    }

    public static int getNightThemeColor() {
        return getPreferences().getInt("last_theme_color", OFFICIAL_RED);
    }

    /** 自选颜色主题: 选中的颜色 (-2 表示自定义取色) 与实际应用的颜色 */
    public static void setCustomColor(int selectedColor, int appliedColor) {
        getPreferences().edit().putInt("custom_color", selectedColor).putInt("custom_applied_color", appliedColor).commit();
    }

    public static int getCustomColor() {
        return getPreferences().getInt("custom_color", OFFICIAL_RED);
    }

    public static int getCustomPresetColor() {
        return getPreferences().getInt("custom_applied_color", OFFICIAL_RED);
    }

    public static int getCustomThemeColor() {
        return getCustomPresetColor();
    }
}
