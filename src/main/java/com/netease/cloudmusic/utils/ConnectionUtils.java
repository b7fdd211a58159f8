package com.netease.cloudmusic.utils;

/**
 * The network helpers (see NetworkUtils) under the name some pages call it by.
 */
public class ConnectionUtils extends NetworkUtils {
}
