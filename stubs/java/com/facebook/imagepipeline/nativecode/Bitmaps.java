package com.facebook.imagepipeline.nativecode;

import android.graphics.Bitmap;

import com.facebook.common.internal.Preconditions;
import com.facebook.imageutils.BitmapUtil;

import java.nio.ByteBuffer;

/**
 * Stand-in for Fresco 1.3.0's bitmap helpers, whose class loads the Android library libimagepipeline (a JVM host
 * can't load it) and copies pixels there. Fresco's bitmap factory and its postprocessors call these two; the copy
 * goes through the platform's pixel buffers, row bytes as they are.
 */
public class Bitmaps {

    public static void copyBitmap(Bitmap dest, Bitmap src) {
        Preconditions.checkArgument(src.getConfig() == dest.getConfig());
        Preconditions.checkArgument(dest.isMutable());
        Preconditions.checkArgument(dest.getWidth() == src.getWidth());
        Preconditions.checkArgument(dest.getHeight() == src.getHeight());
        ByteBuffer pixels = ByteBuffer.allocate(src.getRowBytes() * src.getHeight());
        src.copyPixelsToBuffer(pixels);
        pixels.rewind();
        dest.copyPixelsFromBuffer(pixels);
    }

    public static void reconfigureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config bitmapConfig) {
        Preconditions.checkArgument(
                bitmap.getAllocationByteCount() >= width * height * BitmapUtil.getPixelSizeForBitmapConfig(bitmapConfig));
        bitmap.reconfigure(width, height, bitmapConfig);
    }
}
