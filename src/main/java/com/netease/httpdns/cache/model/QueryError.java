/*
 * Kinds of failure for an HTTP-DNS query: network, server or unknown.
 */
package com.netease.httpdns.cache.model;

public enum QueryError {
    NDQueryIPErrorNetwork,
    NDQueryIPErrorServerError,
    NDQueryIPErrorUnknown
}
