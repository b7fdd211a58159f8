/*
 * Guesses the charset of a text stream from its first 200 bytes, using cpdetector's proxy backed
 * by the jchardet facade, and falls back to the caller's default when detection fails.
 */
package com.netease.cloudmusic.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class TextCharsetDetector {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    info.monitorenter.cpdetector.io.CodepageDetectorProxy detector = info.monitorenter.cpdetector.io.CodepageDetectorProxy.getInstance();

    public TextCharsetDetector() {
        detector.add(info.monitorenter.cpdetector.io.JChardetFacade.getInstance());
    }


    public Charset detectCharset(InputStream inputStream, Charset defaultCharset) {
        Charset result = null;
        try {
            byte[] b = new byte[200];
            // The whole 200-byte array is detected even if fewer bytes were read. The stream is
            // closed only when nothing throws.
            inputStream.read(b);
            result = detector.detectCodepage(new ByteArrayInputStream(b), b.length);
            inputStream.close();
        } catch (Exception e) {
        }
        return result != null ? result : defaultCharset;
    }
}
