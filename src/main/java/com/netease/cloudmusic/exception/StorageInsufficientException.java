/*
 * An unchecked exception with no message or fields; its type alone signals.
 */
package com.netease.cloudmusic.exception;

public class StorageInsufficientException extends RuntimeException {
}
