/*
 * An unchecked FileOperateException subtype that carries only its message.
 */
package com.netease.cloudmusic.exception;

public class FileMoveException extends FileOperateException {
    public FileMoveException(String message) {
        super(message);
    }
}
