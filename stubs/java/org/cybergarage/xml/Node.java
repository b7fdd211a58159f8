package org.cybergarage.xml;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the UPnP library's XML element: its name (with any prefix), attributes, text and children. */
public class Node {
    private final String name;
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<Node> children = new ArrayList<>();
    private String value = "";

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    /** The attribute of that name, or null. */
    public Attribute getAttribute(String attributeName) {
        for (Attribute attribute : attributes) {
            if (attribute.getName().equals(attributeName)) {
                return attribute;
            }
        }
        return null;
    }

    public void addNode(Node child) {
        children.add(child);
    }

    public int getNNodes() {
        return children.size();
    }

    /** The child at that index; an index out of range throws ArrayIndexOutOfBoundsException. */
    public Node getNode(int index) {
        if (index < 0 || index >= children.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return children.get(index);
    }

    /** The first child of that name, or null. */
    public Node getNode(String childName) {
        for (Node child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }
}
