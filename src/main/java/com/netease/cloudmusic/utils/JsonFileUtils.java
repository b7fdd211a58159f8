package com.netease.cloudmusic.utils;

/**
 * The JSON helpers (see JsonUtils) under the name some pages call it by.
 */
public class JsonFileUtils extends JsonUtils {
}
