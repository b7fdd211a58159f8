package com.netease.ad.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for the ad SDK's url helper: the addresses of its server calls, the clock, url encoding, and the
 * obfuscation of stored values. No ad server is here, so the addresses point at this machine; the stored-value
 * cipher's key is not to be had, so encrypt and decrypt leave the text as it is.
 */
public final class UrlHelper {
    private static final String BASE = "http://127.0.0.1/ad/";
    private static final String[] PATHS = {"config", "ads", "stats", "collect"};

    private UrlHelper() {
    }

    public static String getUrl(int which) {
        return BASE + (which >= 0 && which < PATHS.length ? PATHS[which] : "unknown");
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String urlEncodeLong(long value) {
        return urlEncode(Long.toString(value));
    }

    public static String encrypt(String text) {
        return text;
    }

    public static String decrypt(String text) {
        return text;
    }
}
