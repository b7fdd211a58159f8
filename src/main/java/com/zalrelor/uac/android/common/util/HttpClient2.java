package com.zalrelor.uac.android.common.util;

import java.security.MessageDigest;

/**
 * Digests for the web-service API: a password is sent only as its MD5, and cached files are
 * named by the MD5 of their source.
 */
public class HttpClient2 {

    public static String encode(String password) {
        return md5Hex(password);
    }

    public static String toFileKey(String name) {
        return md5Hex(name);
    }

    private static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return new String(ByteCodec.encode(digest), "UTF-8");
        } catch (Exception e) {
            UacLog.error("HttpClient2", "md5 failed(Exception)", e);
            return null;
        }
    }
}
