package com.netease.httpdns.cache.util;

import com.netease.httpdns.cache.model.QueryError;

import java.util.Set;

public interface ErrorListener {
    /** A query for the hosts failed; the cache keeps what it had. */
    void onError(Set<String> hosts, QueryError error, Exception e);
}
