package com.netease.cloudmusic.exception;

/**
 * The upgrade of a local song to a better bitrate can't go on; the code names the reason, e.g.
 * "IDENTIFY_TYPE_NO_HQ".
 */
public class UpgradeInfoException extends RuntimeException {
    private final String code;

    public UpgradeInfoException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
