package com.netease.httpdns.cache.model;

/**
 * How a query is sent to the HTTP-DNS server: in plain JSON, or AES encrypted with the key, iv and
 * secret of DnsCache.
 */
public enum EncryptMode {
    NONE,
    AES
}
