package com.netease.cloudmusic.theme.core;

/**
 * How far an array grows.
 */
public class ThemeArrayUtils {

    /** The new capacity to hold currentSize items: at least 8, else doubled */
    public static int growSize(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
