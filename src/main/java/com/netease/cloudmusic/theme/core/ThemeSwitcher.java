package com.netease.cloudmusic.theme.core;

import android.app.Activity;

import com.netease.cloudmusic.activity.ThemeDetailActivity;

import java.io.File;

/**
 * Switches the theme (the night mode switch comes here too).
 */
public class ThemeSwitcher {
    private static ThemeSwitcher instance;

    public static synchronized ThemeSwitcher getInstance() {
        if (instance == null) {
            instance = new ThemeSwitcher();
        }
        return instance;
    }

    /** Built-in themes are always there; a downloaded theme needs its resource folder */
    public boolean isThemeAvailable(int themeId) {
        return themeId <= 0 || new File(ThemeConstants.THEME_DIR, String.valueOf(themeId)).isDirectory();
    }

    /** Applies the theme; back to the official red when it isn't there */
    public void switchTheme(Activity activity, ThemeInfo theme, boolean available) {
        int themeId = available ? theme.getId() : 0;
        new ThemeDetailActivity.ThemeApplyTask(activity).start(themeId);
    }
}
