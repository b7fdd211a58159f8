package com.netease.cloudmusic.exception;

/**
 * The server answered, but not with what was asked for.
 */
public class ServerException extends RuntimeException {
    private final int errorCode;

    public ServerException(String message) {
        this(0, message);
    }

    public ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
