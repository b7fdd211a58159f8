package com.netease.cloudmusic.theme.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cloudmusic.NeteaseMusicApplication;

/**
 * Records of downloaded themes: the name and whether it was bought, kept in the "custom_themes" preferences.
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

    /** Recorded once bought; later downloads ask no payment */
    public void updateThemeState(int themeId, boolean paid) {
        prefs().edit().putBoolean("paid_" + themeId, paid).apply();
    }

    public boolean isNightTheme() {
        return ThemeResourceManager.getInstance().isNightMode();
    }

    /** The colour turns into its night colour in night mode */
    public int getThemeColor(int color) {
        return ThemeResourceManager.getInstance().getNightAdjustedColor(color);
    }

    public int getColor(int color) {
        return getThemeColor(color);
    }
}
