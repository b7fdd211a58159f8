/*
 * Runs on the decode thread's looper and turns each preview frame into one decode attempt. A
 * MSG_DECODE message carries the frame bytes, with the width in arg1 and the height in arg2. The
 * frame is rotated a quarter turn, made into a luminance source by the camera manager and passed
 * to one reused MultiFormatReader. A hit returns to the callback's handler as MSG_DECODE_SUCCEEDED
 * with a compressed thumbnail and a miss as MSG_DECODE_FAILED, which lets CaptureHandler request
 * the next frame. MSG_QUIT stops the looper.
 */
package com.netease.cloudmusic.module.barcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.ReaderException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.netease.cloudmusic.module.barcode.camera.CameraManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Decodes preview frames on the decode thread and reports the outcome to the callback's handler.
 */
final class DecodeHandler extends Handler {

    static final int MSG_DECODE = 4;
    static final int MSG_QUIT = 5;

    private final DecodeCallback callback;

    private final MultiFormatReader multiFormatReader;
    /**
     * Set to false by MSG_QUIT; after that every message, including frames already queued, is
     * ignored.
     */
    private boolean running = true;

    DecodeHandler(DecodeCallback callback, Map<DecodeHintType,Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.callback = callback;
    }

    /**
     * Renders the source's thumbnail into an ARGB bitmap, compresses it as JPEG at quality 50 into
     * the bundle, and stores thumbnail width divided by source width; for example, a 120-pixel
     * thumbnail of a 480-pixel source gives 0.25.
     */
    private static void packageResult(PlanarYUVLuminanceSource source, Bundle bundle){
        int[] pixels = source.renderThumbnail();
        int size = source.getThumbnailWidth();
        Bitmap barcode = Bitmap.createBitmap(pixels, 0, size, size, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        barcode.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] byteArray = stream.toByteArray();
        bundle.putByteArray("barcode_bitmap", byteArray);
        bundle.putFloat("barcode_scaled_factor", (float) size / source.getWidth());
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case MSG_DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case MSG_QUIT:
                running = false;
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency,
     * reuse the same reader objects from one decode to the next.
     *
     * @param data   The YUV preview frame.
     * @param width  The width of the preview frame.
     * @param height The height of the preview frame.
     */
    private void decode(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        Result rawResult = null;

        // Rotate the frame by 90 degrees
        byte[] rotatedData = new byte[data.length];
        // Rotates clockwise: pixel (x, y) of a width-by-height frame moves to row x, column
        // height-1-y of an output that is height wide. With width 4 and height 2, (0,0) lands at
        // index 1 and (3,1) at index 6. Only the first width*height bytes are moved; the rest of
        // rotatedData stays zero.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotatedData[x * height + height - y - 1] = data[x + y * width];
        }
        // Swaps width and height to describe the rotated frame.
        int tmp = width;
        width = height;
        height = tmp;

        CameraManager cameraManager = callback.getCameraManager();
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(rotatedData, width, height);

        // A null source leaves rawResult null, so the frame is reported as a failure.
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(bitmap);
            }
            catch (ReaderException re) {
                // continue
            } finally {
                // The reader is reset after every attempt, hit or miss, so the next frame starts
                // from a clean state.
                multiFormatReader.reset();
            }
        }

        // Results go to whichever handler the callback returns now; if it is null, the outcome is
        // dropped and this code requests no further frame.
        Handler handler = callback.getHandler();
        if (rawResult != null) {
            long end = System.currentTimeMillis();
            NeteaseMusicUtils.log(DecodeHandler.class.getSimpleName(), "Found barcode in " + (end - start) + " ms");
            if (handler != null) {
                Message message = Message.obtain(handler, CaptureHandler.MSG_DECODE_SUCCEEDED, rawResult);
                Bundle bundle = new Bundle();
                // The thumbnail is built only for a hit, so failed frames cost no compression.
                packageResult(source, bundle);
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            if (handler != null) {
                Message message = Message.obtain(handler, CaptureHandler.MSG_DECODE_FAILED);
                message.sendToTarget();
            }
        }
    }

}
