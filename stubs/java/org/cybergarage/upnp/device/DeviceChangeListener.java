package org.cybergarage.upnp.device;

// SKELETON
public interface DeviceChangeListener {
}
