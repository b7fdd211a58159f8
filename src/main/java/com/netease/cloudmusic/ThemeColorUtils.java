package com.netease.cloudmusic;

import android.graphics.Color;

/**
 * Colours derived from the theme colour.
 */
public class ThemeColorUtils {

    /** The pressed colour: brightness down to 80%, alpha unchanged */
    public static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
