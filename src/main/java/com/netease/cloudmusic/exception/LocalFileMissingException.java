/*
 * A FileDeletedException subtype with no message or fields.
 */
package com.netease.cloudmusic.exception;

public class LocalFileMissingException extends FileDeletedException {
}
