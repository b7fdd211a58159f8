package com.netease.ad.net;

/**
 * Stand-in for the ad SDK's payload cipher. The ad server's key is not to be had, so it encrypts nothing: the text
 * goes out as it is.
 */
public final class DataCipher {
    private DataCipher() {
    }

    public static String encrypt(String text, boolean compress) {
        return text == null ? "" : text;
    }
}
