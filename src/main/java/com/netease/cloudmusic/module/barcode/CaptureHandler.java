/*
 * Drives the scan loop on the thread that creates it, working with DecodeThread. Construction
 * starts the decode thread and the camera preview, then asks the camera manager for one preview
 * frame addressed to the decode thread's handler. Results return as messages: a failure asks for
 * the next frame at once, while a success unpacks the thumbnail and reports to the callback, after
 * which the loop stays idle until MSG_REQUEST_DECODE arrives. quitSynchronously ends the loop.
 */
package com.netease.cloudmusic.module.barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.netease.cloudmusic.module.barcode.camera.CameraManager;

import java.util.Collection;
import java.util.Map;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureHandler extends Handler {

    static final int MSG_REQUEST_DECODE = 1;
    static final int MSG_DECODE_SUCCEEDED = 2;
    static final int MSG_DECODE_FAILED = 3;

    private static final int STATE_IDLE = 1;
    private static final int STATE_DECODING = 3;
    private static final int STATE_QUITTING = 2;

    private final DecodeThread decodeThread;
    private final DecodeCallback callback;
    private final CameraManager cameraManager;
    /**
     * Moves from IDLE to DECODING when a frame is requested and back to IDLE on success; only
     * quitSynchronously sets QUITTING.
     */
    private int state;

    public CaptureHandler(DecodeCallback callback, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType,?> baseHints, String characterSet, CameraManager cameraManager) {
        this.callback = callback;
        decodeThread = new DecodeThread(callback, decodeFormats, baseHints, characterSet, null);
        decodeThread.start();
        state = STATE_IDLE;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        requestDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what){
            case MSG_DECODE_SUCCEEDED:
                state = STATE_IDLE;
                Bundle bundle = message.getData();
                Bitmap barcode = null;
                float scaleFactor = 1.0f;
                if (bundle != null) {
                    byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
                    if (compressedBitmap != null) {
                        barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
                        // copy(..., true) yields a mutable ARGB_8888 bitmap instead of the
                        // immutable one that BitmapFactory returns.
                        barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    // Without a bundle the factor stays 1.0; with one, it is thumbnail width over
                    // frame width as stored by DecodeHandler, for example 0.25 for a 120-pixel
                    // thumbnail of a 480-pixel frame, and 0.0 if the key is absent.
                    scaleFactor = bundle.getFloat("barcode_scaled_factor");
                }
                callback.onBarcodeDecoded((Result) message.obj, barcode, scaleFactor);
                break;
            case MSG_REQUEST_DECODE:
                requestDecode();
                break;
            case MSG_DECODE_FAILED:
                // We're decoding as fast as possible, so when one decode fails, start another.
                state = STATE_DECODING;
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), DecodeHandler.MSG_DECODE);
                break;
        }
    }

    public void quitSynchronously() {
        state = STATE_QUITTING;
        cameraManager.stopPreview();
        // The quit request is queued on the decode thread and handled after earlier messages; the
        // join then waits at most half a second for that thread to end.
        Message quit = Message.obtain(decodeThread.getHandler(), DecodeHandler.MSG_QUIT);
        quit.sendToTarget();
        try {
            // Wait at most half a second
            decodeThread.join(500L);
        }
        catch (InterruptedException e) {
            // continue
        }
        // Be absolutely sure we don't send any queued up messages
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }

    /**
     * Does nothing unless idle, so a request made while a frame is in flight or after quitting
     * asks for no extra frame.
     */
    private void requestDecode() {
        if (state == STATE_IDLE) {
            state = STATE_DECODING;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), DecodeHandler.MSG_DECODE);
        }
    }

}
