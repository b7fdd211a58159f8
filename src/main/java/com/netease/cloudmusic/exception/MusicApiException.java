/*
 * An ApiException2 subtype without ApiException's code; ApiException2 handlers catch it.
 */
package com.netease.cloudmusic.exception;

public class MusicApiException extends ApiException2 {
    public MusicApiException(String message) {
        super(message);
    }
}
