package org.cybergarage.xml.parser;

// SKELETON
public class XmlPullParser {
}
