package org.cybergarage.xml;

// SKELETON
public class Node {
}
