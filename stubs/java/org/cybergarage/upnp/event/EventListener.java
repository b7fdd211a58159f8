package org.cybergarage.upnp.event;

// SKELETON
public interface EventListener {
}
