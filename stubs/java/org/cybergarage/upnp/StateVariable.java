package org.cybergarage.upnp;

/** Stand-in for the UPnP library's state variable of a service: its name and allowed range. */
public class StateVariable {
    private final String name;
    private final AllowedValueRange allowedValueRange;

    public StateVariable(String name, AllowedValueRange allowedValueRange) {
        this.name = name;
        this.allowedValueRange = allowedValueRange;
    }

    public String getName() {
        return name;
    }

    public AllowedValueRange getAllowedValueRange() {
        return allowedValueRange;
    }
}
