/*
 * An unchecked exception that carries only a message and no code.
 */
package com.netease.cloudmusic.exception;

public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }
}
