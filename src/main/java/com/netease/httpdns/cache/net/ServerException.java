package com.netease.httpdns.cache.net;

/**
 * The HTTP-DNS server answered with an error status.
 */
public class ServerException extends Exception {
    private final int statusCode;

    public ServerException(int statusCode, String message) {
        super("HTTP " + statusCode + (message != null ? ": " + message : ""));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
