package com.netease.cloudmusic;

import android.graphics.Color;

/**
 * 由主题色推出的颜色.
 */
public class ThemeColorUtils {

    /** 按下态的颜色: 明度降到 80%, 透明度不变 */
    public static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
