package com.netease.cloudmusic.exception;

/**
 * The server refused the user: code 2 the login has timed out, 4 the request comes from abroad.
 */
public class RegionBlockedException extends RuntimeException {
    private final int code;

    public RegionBlockedException(int code) {
        super("code:" + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
