package org.cybergarage.xml;

// SKELETON
public class ParserException {
}
