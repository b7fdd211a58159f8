package com.netease.cloudmusic.module.transfer.common;

/**
 * Ends a transfer from inside a callback. Code 1: cancelled by the user.
 */
public class CancelException extends RuntimeException {

    private final int code;

    public CancelException(int code) {
        super("cancelled:" + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
