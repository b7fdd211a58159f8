package com.netease.cloudmusic.utils;

/**
 * The file helpers (see FileUtils) under the name some pages call it by.
 */
public class TextFileUtils extends FileUtils {
}
