package com.netease.cloudmusic.theme.core;

/**
 * Records of theme switches.
 */
public class ThemeConfig {

    /** The theme before night mode */
    public static int getLastThemeId() {
        return ThemeConstants.getLastThemeId();
    }
}
