package com.netease.cloudmusic.utils.dlna.exception;

/**
 * 投放的设备已不在网络中.
 */
public class DeviceLostException extends RuntimeException {

    public DeviceLostException() {
        super("dlna device lost");
    }
}
