package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/** Stand-in for the UPnP library's listener of devices that appear and go. */
public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
