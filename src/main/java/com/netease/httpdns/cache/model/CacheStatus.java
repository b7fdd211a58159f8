package com.netease.httpdns.cache.model;

/**
 * State of a cached record: EXPIRING is a record still usable but past most of its ttl, so that it
 * is served and refreshed in the background.
 */
public enum CacheStatus {
    NOCACHE,
    CACHED,
    EXPIRING,
    EXPIRED
}
