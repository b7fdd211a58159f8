/*
 * Names each part a report can hold. ReportDataBuilder maps each constant to a value, and the
 * declaration order sets the order of ReportFieldMap's entries.
 */
package com.netease.cloudmusic.log.util;

/**
 * One part of an error report.
 */
public enum ReportField {
    APP_VERSION_CODE,
    APP_VERSION_NAME,
    PACKAGE_NAME,
    ANDROID_VERSION,
    PHONE_MODEL,
    BRAND,
    PRODUCT,
    CUSTOM_DATA,
    STACK_TRACE,
    LOGCAT,
    EVENTSLOG,
    ENVIRONMENT,
    DEVICE_FEATURES,
    DUMPSYS_MEMINFO,
    AVAILABLE_MEM_SIZE,
    USER_IP,
    MEDIA_CODEC_LIST,
    FILE_PATH,
    SETTINGS_SECURE,
    SETTINGS_GLOBAL,
    SETTINGS_SYSTEM,
    THREAD_DETAILS
}
