package com.netease.cloudmusic.exception;

/**
 * A failed call to a sharing platform: code 1 the token is no longer valid, 2 network error, 3 bad
 * answer, 4 the platform's own error, its text in the message.
 */
public class ShareApiException extends RuntimeException {
    private final int errorCode;

    public ShareApiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
