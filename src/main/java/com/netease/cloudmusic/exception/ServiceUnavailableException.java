/*
 * An unchecked exception that carries only a message and no code.
 */
package com.netease.cloudmusic.exception;

public class ServiceUnavailableException extends RuntimeException {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
