package com.netease.cloudmusic.utils;

import android.content.SharedPreferences;

/**
 * The device and preference helpers (see DeviceUtils) under the name some pages call them by.
 */
public class EditorUtils extends DeviceUtils {

    public static void commit(SharedPreferences.Editor editor) {
        commitPreferences(editor);
    }
}
