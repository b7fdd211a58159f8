package org.cybergarage.upnp;

// SKELETON
public class ControlPoint {
}
