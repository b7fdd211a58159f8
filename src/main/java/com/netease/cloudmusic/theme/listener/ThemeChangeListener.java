package com.netease.cloudmusic.theme.listener;

/**
 * Told by its activity when the theme changes. The activity calls onThemeChanged, which leads to
 * applyCurrentTheme; an implementer overrides the one it has. (The pages' own applyTheme methods
 * do other things and return other types, so they are not part of this.)
 */
public interface ThemeChangeListener {

    default void onThemeChanged() {
        applyCurrentTheme();
    }

    default void applyCurrentTheme() {
    }
}
