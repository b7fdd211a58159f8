package org.cybergarage.upnp;

import java.util.ArrayList;

/** Stand-in for the UPnP library's list of a service's state variables. */
public class ServiceStateTable extends ArrayList<StateVariable> {
    public StateVariable getStateVariable(int index) {
        return get(index);
    }
}
