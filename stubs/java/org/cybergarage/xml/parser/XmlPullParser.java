package org.cybergarage.xml.parser;

import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;

/**
 * Stand-in for the UPnP library's XML parser, on the platform's pull parser with namespaces left as written (so
 * "netease:musicId" is an element's name). It gives the document's root element as a tree of Nodes.
 */
public class XmlPullParser {
    public Node parse(String xml) throws ParserException {
        try {
            org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            ArrayDeque<Node> open = new ArrayDeque<>();
            Node root = null;
            StringBuilder text = new StringBuilder();
            for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == org.xmlpull.v1.XmlPullParser.START_TAG) {
                    Node node = new Node(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.addAttribute(new Attribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
                    }
                    if (open.isEmpty()) {
                        root = node;
                    } else {
                        open.peek().addNode(node);
                    }
                    open.push(node);
                    text.setLength(0);
                } else if (event == org.xmlpull.v1.XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == org.xmlpull.v1.XmlPullParser.END_TAG) {
                    Node node = open.pop();
                    node.setValue(text.toString().trim());
                    text.setLength(0);
                }
            }
            return root;
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            throw new ParserException("cannot parse XML", e);
        }
    }
}
