package com.netease.cloudmusic.utils;

/**
 * The app's event log (see LogWriter) under the name some pages call it by.
 */
public class StatisticsUtils extends LogWriter {
}
