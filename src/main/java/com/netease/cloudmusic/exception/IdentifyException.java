package com.netease.cloudmusic.exception;

/**
 * The local file matches no song of the server.
 */
public class IdentifyException extends RuntimeException {
    public IdentifyException(String message) {
        super(message);
    }
}
