package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

/**
 * A renderer found on the network; the serial number tells devices of the same name apart.
 */
public class DlnaDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    private String friendlyName;
    private String serialNumber;

    public DlnaDevice(String friendlyName, String serialNumber) {
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
