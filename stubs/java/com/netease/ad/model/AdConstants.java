package com.netease.ad.model;

/** Stand-in for the ad SDK's server answer: a result code, 0 for success, and its message. */
public class AdConstants {
    public static final int CODE_SUCCESS = 0;
    /** The ad server could not be reached. */
    public static final int CODE_NETWORK_ERROR = -1;

    public final int code;
    public final String message;

    public AdConstants(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
