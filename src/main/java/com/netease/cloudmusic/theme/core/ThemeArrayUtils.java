package com.netease.cloudmusic.theme.core;

/**
 * 数组扩容的长度.
 */
public class ThemeArrayUtils {

    /** 放得下 currentSize 个元素的新容量: 至少 8, 否则翻倍 */
    public static int growSize(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
