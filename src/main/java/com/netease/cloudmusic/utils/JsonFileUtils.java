package com.netease.cloudmusic.utils;

/**
 * The JSON helpers (see JsonUtils2) under the name some pages call it by.
 */
public class JsonFileUtils extends JsonUtils2 {
}
