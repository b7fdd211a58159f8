package com.netease.cloudmusic.theme.listener;

/**
 * Told by its activity when the theme changes. The activity calls onThemeChanged; views and pages
 * name their own step applyCurrentTheme or applyTheme, so each one leads to the next and an
 * implementer overrides the one it has.
 */
public interface ThemeChangeListener {

    default void onThemeChanged() {
        applyCurrentTheme();
    }

    default void applyCurrentTheme() {
        applyTheme();
    }

    default void applyTheme() {
    }
}
