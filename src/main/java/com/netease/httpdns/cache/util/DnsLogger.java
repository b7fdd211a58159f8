package com.netease.httpdns.cache.util;

/**
 * Where the SDK writes its log lines; the app hands one in with DnsCache.setLogger.
 */
public interface DnsLogger {
    void log(String tag, String message);
}
