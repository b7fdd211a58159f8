package com.netease.cloudmusic.theme.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;

import java.io.File;

/**
 * The current theme's settings, kept in the "theme" preferences. Entering night mode records the theme before it (id, resource name, theme colour), and leaving it restores that.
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

    /** Switches the theme; the last three are the theme before the switch, restored when night mode ends */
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

    /** The own-colour theme: the chosen colour (-2 for a custom pick) and the colour applied */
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
