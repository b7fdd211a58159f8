package com.netease.ad.model;

/** Stand-in for the ad SDK's answer to an upload of stored records, naming the stored batch it answers. */
public class KeyedResponse extends AdConstants {
    private final String key;

    public KeyedResponse(String key, int code, String message) {
        super(code, message);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
