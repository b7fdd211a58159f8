package com.netease.cloudmusic.utils;

/** The string helpers of StringUtils under the name the song lists call them by. */
public class StringHelper extends StringUtils {
}
