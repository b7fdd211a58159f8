/*
 * Holds shared HTTP session settings for the SDK as static fields: headers, cookies, user agent,
 * an optional HttpClient, a network flag and a timeout. The getters copy the user agent, headers
 * and cookies while holding lock, so a caller gets a snapshot that later changes do not touch. The
 * fields are public and can be assigned directly, and setHttpClient stores the client without
 * taking the lock.
 */
package com.netease.ad.cache;

import com.netease.ad.util.DeviceInfo;
import com.netease.mam.org.apache.http.client.HttpClient;

import java.util.HashMap;

public class AdSession {
    public static HashMap<String, String> headers;
    public static HashMap<String, String> cookies;
    public static String userAgent;
    /**
     * The getters in this class synchronize on this object while copying.
     */
    public static Object lock;
    public static boolean initFlag;
    public static HttpClient httpClient;
    public static boolean useCustomNetwork;
    /**
     * Timeout in seconds, 10 by default.
     */
    protected static int timeoutSeconds;
    
    static {
        AdSession.headers = null;
        AdSession.cookies = null;
        AdSession.userAgent = null;
        AdSession.lock = new Object();
        AdSession.initFlag = false;
        AdSession.httpClient = null;
        AdSession.useCustomNetwork = false;
        AdSession.timeoutSeconds = 10;
    }
    
    public static boolean isNetworkAllowed() {
        // Returns true without any connectivity check unless useCustomNetwork is set; only then
        // does it ask DeviceInfo.
        return !AdSession.useCustomNetwork || DeviceInfo.isNetworkAvailable();
    }
    
    public static void setHttpClient(HttpClient client) {
        AdSession.httpClient = client;
    }
    
    /**
     * Returns null when no user agent is set.
     */
    public static String getUserAgent() {
        String copy = null;
        synchronized (AdSession.lock) {
            if (AdSession.userAgent != null) {
                copy = new String(AdSession.userAgent);
            }
        }
        return copy;
    }
    
    /**
     * Returns null when headers are unset, otherwise a new map with the same entries, so changes
     * to it do not reach the shared map.
     */
    public static HashMap<String, String> getHeaders() {
        HashMap<String, String> copy = null;
        synchronized (AdSession.lock) {
            if (AdSession.headers != null) {
                copy = new HashMap<String, String>();
                copy.putAll(AdSession.headers);
            }
        }
        return copy;
    }
    
    public static HashMap<String, String> getCookies() {
        HashMap<String, String> copy = null;
        synchronized (AdSession.lock) {
            if (AdSession.cookies != null) {
                copy = new HashMap<String, String>();
                copy.putAll(AdSession.cookies);
            }
        }
        return copy;
    }
}
