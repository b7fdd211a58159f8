package com.netease.cloudmusic.theme.core;

/**
 * 主题切换的记录.
 */
public class ThemeConfig {

    /** 进入夜间模式前的主题 */
    public static int getLastThemeId() {
        return ThemeConstants.getLastThemeId();
    }
}
