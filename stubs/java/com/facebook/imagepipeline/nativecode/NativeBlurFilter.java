package com.facebook.imagepipeline.nativecode;

import android.graphics.Bitmap;

import com.facebook.common.internal.Preconditions;

/**
 * Stand-in for Fresco 1.3.0's blur filter, which blurs in the Android library libimagepipeline (a JVM host can't
 * load it). The same iterative box blur on the bitmap's pixels: each pass averages every pixel with its neighbours
 * within the radius, along the rows and then along the columns (edge pixels repeat past the edges).
 */
public class NativeBlurFilter {

    public static void iterativeBoxBlur(Bitmap bitmap, int iterations, int blurRadius) {
        Preconditions.checkNotNull(bitmap);
        Preconditions.checkArgument(iterations > 0);
        Preconditions.checkArgument(blurRadius > 0);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] line = new int[Math.max(width, height)];
        for (int i = 0; i < iterations; i++) {
            for (int y = 0; y < height; y++) {
                blurLine(pixels, line, y * width, 1, width, blurRadius);
            }
            for (int x = 0; x < width; x++) {
                blurLine(pixels, line, x, width, height, blurRadius);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Blurs the length pixels from start, step apart, with a running sum of each channel over the window. */
    private static void blurLine(int[] pixels, int[] line, int start, int step, int length, int radius) {
        int diameter = 2 * radius + 1;
        int a = 0, r = 0, g = 0, b = 0;
        for (int i = -radius; i <= radius; i++) {
            int pixel = pixels[start + clamp(i, length) * step];
            a += pixel >>> 24;
            r += (pixel >> 16) & 0xff;
            g += (pixel >> 8) & 0xff;
            b += pixel & 0xff;
        }
        for (int i = 0; i < length; i++) {
            line[i] = (a / diameter) << 24 | (r / diameter) << 16 | (g / diameter) << 8 | b / diameter;
            int in = pixels[start + clamp(i + radius + 1, length) * step];
            int out = pixels[start + clamp(i - radius, length) * step];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
        for (int i = 0; i < length; i++) {
            pixels[start + i * step] = line[i];
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
