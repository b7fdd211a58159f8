package com.netease.cloudmusic.utils;

/**
 * The device and preference helpers (see DeviceUtils) under the name some pages call it by.
 */
public class PrefsUtils extends DeviceUtils {
}
