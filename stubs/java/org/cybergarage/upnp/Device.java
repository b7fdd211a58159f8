package org.cybergarage.upnp;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the UPnP library's device as a control point sees it: its ids, names and services. */
public class Device {
    private final String udn;
    private final String friendlyName;
    private final String deviceType;
    private final String serialNumber;
    private final Map<String, Service> services = new LinkedHashMap<>();

    public Device(String udn, String friendlyName, String deviceType, String serialNumber) {
        this.udn = udn;
        this.friendlyName = friendlyName;
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
    }

    public String getUDN() {
        return udn;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void addService(Service service) {
        services.put(service.getServiceType(), service);
    }

    /**
     * Exact type match, this device only; the library's also matches type or id endings and
     * embedded devices.
     */
    public Service getService(String serviceType) {
        return services.get(serviceType);
    }
}
