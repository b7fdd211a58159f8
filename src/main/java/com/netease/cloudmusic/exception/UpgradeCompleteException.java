package com.netease.cloudmusic.exception;

/**
 * Ends an upgrade early because nothing is left to do; it counts as success.
 */
public class UpgradeCompleteException extends RuntimeException {
}
