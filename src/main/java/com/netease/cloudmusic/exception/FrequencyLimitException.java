/*
 * An unchecked exception with a message alone, and no fields.
 */
package com.netease.cloudmusic.exception;

public class FrequencyLimitException extends RuntimeException {
    public FrequencyLimitException(String message) {
        super(message);
    }
}
