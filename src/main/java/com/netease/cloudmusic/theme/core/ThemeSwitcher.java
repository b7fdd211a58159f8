package com.netease.cloudmusic.theme.core;

import android.app.Activity;

import com.netease.cloudmusic.activity.ThemeDetailActivity;

import java.io.File;

/**
 * 切换主题 (夜间模式开关也走这里).
 */
public class ThemeSwitcher {
    private static ThemeSwitcher instance;

    public static synchronized ThemeSwitcher getInstance() {
        if (instance == null) {
            instance = new ThemeSwitcher();
        }
        return instance;
    }

    /** 内置主题总是可用; 下载的主题要有资源目录 */
    public boolean isThemeAvailable(int themeId) {
        return themeId <= 0 || new File(ThemeConstants.THEME_DIR, String.valueOf(themeId)).isDirectory();
    }

    /** 应用主题; 不可用时回到官方红 */
    public void switchTheme(Activity activity, ThemeInfo theme, boolean available) {
        int themeId = available ? theme.getId() : 0;
        new ThemeDetailActivity.ThemeApplyTask(activity).start(themeId);
    }
}
