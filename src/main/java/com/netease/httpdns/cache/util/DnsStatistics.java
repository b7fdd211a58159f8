package com.netease.httpdns.cache.util;

import com.netease.httpdns.cache.DnsCache;

/**
 * The user id sent with each query, and the count of failed queries since the last success, which
 * the next query reports to the server.
 */
public class DnsStatistics {
    private static volatile String userId;
    private static int errorCount;

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static synchronized void reportError() {
        errorCount++;
        DnsLogger logger = DnsCache.getInstance().getLogger();
        if (logger != null) {
            logger.log("DnsStatistics", "query failed, " + errorCount + " since the last success");
        }
    }

    public static synchronized int getErrorCount() {
        return errorCount;
    }

    public static synchronized void clearErrors() {
        errorCount = 0;
    }
}
