package com.netease.cloudmusic.theme.core;

/**
 * The theme helpers (tinting and colouring drawables) under the name some pages call them by.
 */
public class ThemeHelper extends ThemeUtils {
}
