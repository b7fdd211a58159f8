package com.netease.cloudmusic.exception;

/**
 * Carries a text from the server that is shown to the user as it is.
 */
public class ErrorCodeException extends RuntimeException {
    private final String errorMessage;

    public ErrorCodeException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
