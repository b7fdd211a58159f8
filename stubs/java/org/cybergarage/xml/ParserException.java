package org.cybergarage.xml;

/** Stand-in for the UPnP library's XML parse failure. */
public class ParserException extends Exception {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
