package com.netease.cloudmusic.exception;

/**
 * Base type of the API failures: catching it also catches ApiException, MusicApiException and the
 * player exceptions.
 */
public class ApiException2 extends RuntimeException {
    public ApiException2() {
    }

    public ApiException2(String message) {
        super(message);
    }
}
