package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the UPnP library's control point. It sends nothing onto the network: the renderers it knows are the
 * ones it is told of (addDevice), and a search announces those to the listeners again. Subscribing to a known
 * device's service gives it a subscription id; events for it come through notifyEvent.
 */
public class ControlPoint {
    private final List<DeviceChangeListener> deviceListeners = new ArrayList<>();
    private final List<EventListener> eventListeners = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private boolean started;
    private long eventSeq;

    public synchronized boolean start() {
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        started = false;
        for (Device device : devices.values()) {
            for (DeviceChangeListener listener : new ArrayList<>(deviceListeners)) {
                listener.deviceRemoved(device);
            }
        }
        devices.clear();
        return true;
    }

    public synchronized void search() {
        if (!started) {
            return;
        }
        for (Device device : devices.values()) {
            for (DeviceChangeListener listener : new ArrayList<>(deviceListeners)) {
                listener.deviceAdded(device);
            }
        }
    }

    /** A renderer found on the network: it is announced if the control point is running. */
    public synchronized void addDevice(Device device) {
        devices.put(device.getUDN(), device);
        if (started) {
            for (DeviceChangeListener listener : new ArrayList<>(deviceListeners)) {
                listener.deviceAdded(device);
            }
        }
    }

    public synchronized void removeDevice(String udn) {
        Device device = devices.remove(udn);
        if (device != null) {
            for (DeviceChangeListener listener : new ArrayList<>(deviceListeners)) {
                listener.deviceRemoved(device);
            }
        }
    }

    public synchronized boolean subscribe(Service service) {
        if (!started || service == null || !knows(service)) {
            return false;
        }
        service.setSID("uuid:" + UUID.randomUUID());
        return true;
    }

    public synchronized boolean unsubscribe(Service service) {
        if (service == null || !service.isSubscribed()) {
            return false;
        }
        service.setSID("");
        return true;
    }

    /** An event of a subscribed service, as the device sends it: handed to the event listeners. */
    public void notifyEvent(Service service, String varName, String value) {
        List<EventListener> listeners;
        long seq;
        synchronized (this) {
            if (!service.isSubscribed()) {
                return;
            }
            listeners = new ArrayList<>(eventListeners);
            seq = eventSeq++;
        }
        for (EventListener listener : listeners) {
            listener.eventNotifyReceived(service.getSID(), seq, varName, value);
        }
    }

    private boolean knows(Service service) {
        for (Device device : devices.values()) {
            if (device.getService(service.getServiceType()) == service) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.add(listener);
    }

    public synchronized void removeDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.remove(listener);
    }

    public synchronized void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public synchronized void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }
}
