package com.netease.cloudmusic.exception;

/**
 * A request not sent because the settings forbid it (e.g. network use outside Wi-Fi).
 */
public class LogException extends RuntimeException {
    public LogException(String message) {
        super(message);
    }
}
