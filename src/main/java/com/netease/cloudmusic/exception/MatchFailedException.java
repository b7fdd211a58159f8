/*
 * An IdentifyException subtype that passes its message straight up.
 */
package com.netease.cloudmusic.exception;

public class MatchFailedException extends IdentifyException {
    public MatchFailedException(String message) {
        super(message);
    }
}
