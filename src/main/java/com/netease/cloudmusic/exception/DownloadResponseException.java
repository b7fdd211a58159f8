package com.netease.cloudmusic.exception;

/**
 * A download answered with a bad status or length.
 */
public class DownloadResponseException extends ServerException {
    public DownloadResponseException(String message) {
        super(message);
    }
}
