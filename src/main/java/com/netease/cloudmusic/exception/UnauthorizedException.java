/*
 * An unchecked exception with a message only, no code or cause.
 */
package com.netease.cloudmusic.exception;

public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
