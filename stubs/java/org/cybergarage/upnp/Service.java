package org.cybergarage.upnp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the UPnP library's service of a device: its type, actions, state variables, the device's address for
 * event subscriptions and the subscription id.
 */
public class Service {
    private final String serviceType;
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final ServiceStateTable stateTable = new ServiceStateTable();
    private String sid = "";
    private String eventSubURL;

    public Service(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void addAction(Action action) {
        actions.put(action.getName(), action);
    }

    public Action getAction(String actionName) {
        return actions.get(actionName);
    }

    public ServiceStateTable getServiceStateTable() {
        return stateTable;
    }

    String getEventSubURL() {
        return eventSubURL;
    }

    void setEventSubURL(String eventSubURL) {
        this.eventSubURL = eventSubURL;
    }

    /** The subscription id of the events of this service; "" while not subscribed. */
    public String getSID() {
        return sid;
    }

    void setSID(String sid) {
        this.sid = sid == null ? "" : sid;
    }

    public boolean isSubscribed() {
        return sid.length() > 0;
    }
}
