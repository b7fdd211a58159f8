/*
 * A ShareApiException subtype that passes its error code and message on unchanged.
 */
package com.netease.cloudmusic.exception;

public class ShareException extends ShareApiException {
    public ShareException(int errorCode, String message) {
        super(errorCode, message);
    }
}
