package org.cybergarage.upnp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UPnP library's action of a service: named arguments in and out, and a post to the device. The
 * device side isn't here, so a post goes to the handler that whoever described the device gave it, if any; without
 * one, nothing answers and the post fails.
 */
public class Action {
    /** Carries out a posted action on the device side: reads the in-arguments, sets the out-arguments. */
    public interface ControlHandler {
        boolean actionControlReceived(Action action);
    }

    private final String name;
    private final Map<String, String> arguments = new HashMap<>();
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
