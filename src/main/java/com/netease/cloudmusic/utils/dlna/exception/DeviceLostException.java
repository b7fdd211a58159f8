package com.netease.cloudmusic.utils.dlna.exception;

/**
 * The device played to is no longer on the network.
 */
public class DeviceLostException extends RuntimeException {

    public DeviceLostException() {
        super("dlna device lost");
    }
}
