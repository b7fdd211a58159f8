package com.netease.cloudmusic.exception;

/**
 * The local file to work on is gone.
 */
public class FileDeletedException extends RuntimeException {
}
