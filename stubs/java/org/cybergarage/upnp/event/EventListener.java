package org.cybergarage.upnp.event;

/** Stand-in for the UPnP library's listener of the events of subscribed services. */
public interface EventListener {
    void eventNotifyReceived(String sid, long seq, String varName, String value);
}
