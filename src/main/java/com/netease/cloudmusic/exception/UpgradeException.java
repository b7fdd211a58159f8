/*
 * An UpgradeInfoException subtype; getCode still returns its code string.
 */
package com.netease.cloudmusic.exception;

public class UpgradeException extends UpgradeInfoException {
    public UpgradeException(String message, String code) {
        super(message, code);
    }
}
