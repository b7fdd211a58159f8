package org.cybergarage.upnp;

// SKELETON
public class Service {
}
