package org.cybergarage.xml;

/** Stand-in for the UPnP library's XML attribute: a name and its value. */
public class Attribute {
    private final String name;
    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
