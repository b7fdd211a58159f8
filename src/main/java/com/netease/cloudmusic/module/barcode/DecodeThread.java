/*
 * Owns the background thread and looper on which DecodeHandler decodes frames. The constructor
 * merges the base hints with the formats to try, an optional character set and the result point
 * callback. run() prepares a looper, creates the handler, releases a latch and then loops. Because
 * getHandler waits on that latch, callers can ask for the handler right after start().
 */
package com.netease.cloudmusic.module.barcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
final class DecodeThread extends Thread {

    private final DecodeCallback callback;
    private final Map<DecodeHintType,Object> hints;
    private Handler handler;
    private final CountDownLatch handlerInitLatch;

    DecodeThread(DecodeCallback callback, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints, String characterSet, ResultPointCallback resultPointCallback) {
        this.callback = callback;
        handlerInitLatch = new CountDownLatch(1);
        hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }

        // With no formats given, the product, industrial, QR code and Data Matrix formats are
        // tried; Aztec and PDF417 are not.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
            decodeFormats.addAll(DecodeFormats.PRODUCT_FORMATS);
            decodeFormats.addAll(DecodeFormats.INDUSTRIAL_FORMATS);
            decodeFormats.addAll(DecodeFormats.QR_CODE_FORMATS);
            decodeFormats.addAll(DecodeFormats.DATA_MATRIX_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }

        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        NeteaseMusicUtils.log("DecodeThread", "Hints: " + hints);
    }

    /**
     * If the wait is interrupted, the field is returned as it is and may still be null.
     */
    Handler getHandler() {
        try {
            handlerInitLatch.await();
        }
        catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(callback, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }

}
