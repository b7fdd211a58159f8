package org.cybergarage.upnp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the UPnP library's action of a service: named arguments in and out, and a post to the device, which
 * goes to the handler that the control point gave the action when it read the device's description (a SOAP post to
 * the device's control address); without one, nothing answers and the post fails.
 */
public class Action {
    /** Carries out a posted action on the device side: reads the in-arguments, sets the out-arguments. */
    public interface ControlHandler {
        boolean actionControlReceived(Action action);
    }

    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<>();
    private final Set<String> outArguments = new HashSet<>();
    private ControlHandler handler;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setControlHandler(ControlHandler handler) {
        this.handler = handler;
    }

    public void setArgumentValue(String argumentName, String value) {
        arguments.put(argumentName, value);
    }

    public void setArgumentValue(String argumentName, int value) {
        arguments.put(argumentName, Integer.toString(value));
    }

    /** The in-arguments, to send: those the device answered with are left out. */
    Map<String, String> getInArguments() {
        Map<String, String> in = new LinkedHashMap<>(arguments);
        in.keySet().removeAll(outArguments);
        return in;
    }

    /** An out-argument, as the device answered it. */
    void setOutArgumentValue(String argumentName, String value) {
        arguments.put(argumentName, value);
        outArguments.add(argumentName);
    }

    public String getArgumentValue(String argumentName) {
        return arguments.get(argumentName);
    }

    /** The argument as a number; 0 when it is missing or not a number. */
    public int getArgumentIntegerValue(String argumentName) {
        try {
            return Integer.parseInt(arguments.get(argumentName));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean postControlAction() {
        return handler != null && handler.actionControlReceived(this);
    }
}
