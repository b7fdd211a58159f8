package com.netease.cloudmusic.utils;

/**
 * The app's event log (see LogWriter) under the name many pages call it by.
 */
public class EventLogger extends LogWriter {
}
