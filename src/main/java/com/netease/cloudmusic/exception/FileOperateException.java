package com.netease.cloudmusic.exception;

/**
 * A file of the upgrade could not be moved or written.
 */
public class FileOperateException extends RuntimeException {
    public FileOperateException(String message) {
        super(message);
    }
}
