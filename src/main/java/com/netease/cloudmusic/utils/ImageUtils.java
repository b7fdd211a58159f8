/*
 * Reads image files and produces new bitmaps or bytes from them. decodeSampled makes two decode
 * passes: one that reads only the bounds, then one that decodes at the power-of-2 sample that
 * calculateSampleSize picks from those bounds. The other methods scale, compress, reflect or
 * rotate a bitmap one step at a time and share no state. scaleToFit and scaleToByteSize hand back
 * their input when it is null or needs no change, and so does fixOrientation when no rotation is
 * needed.
 */
package com.netease.cloudmusic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decodes, scales and compresses images.
 */
public class ImageUtils {

    /** The sample size for decoding: a power of 2 that keeps width and height at least the size wanted */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        // A size of 0 is needed as a guard here, since with 0 the loop condition would hold for
        // every sample.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        // For example, a 4000x3000 image with a request of 1000x700 passes at 2 (2000x1500) and at
        // 4 (1000x750), then fails at 8 (500 is less than 1000), so it returns 4.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        // This must be reset, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The image's width and height; (0, 0) when they can't be read */
    public static Pair<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // BitmapFactory sets outWidth and outHeight to -1 when it can't decode the file, and max
        // turns that into 0.
        return new Pair<Integer, Integer>(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Compresses to JPEG, lowering the quality until it is within maxBytes (it returns at the lowest quality, 10).
     */
    public static byte[] compressToLimit(Bitmap bitmap, long maxBytes) {
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality goes 100, 90 and on down to 10, so there are at most ten encodes; if the result
        // is still over the limit at 10, those oversized bytes are returned.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            // The reset drops the previous attempt, so out holds only the latest encode.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static byte[] compressToLimit(Bitmap bitmap, int maxBytes) {
        return compressToLimit(bitmap, (long) maxBytes);
    }

    /**
     * Scales within width x height, keeping the ratio; crop true fills it and crops the centre.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height, boolean crop) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        float sx = width / (float) bitmap.getWidth();
        float sy = height / (float) bitmap.getHeight();
        // For example, 400x200 into 100x100 gives sx 0.25 and sy 0.5; fitting uses 0.25 for
        // 100x50, while cropping uses 0.5 for 200x100.
        float scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (!crop || (w == width && h == height)) {
            return scaled;
        }
        // For the 200x100 case the x offset is (200-100)/2 = 50, which gives the centre 100x100;
        // min guards against rounding that leaves w or h short of the target.
        return Bitmap.createBitmap(scaled, Math.max(0, (w - width) / 2), Math.max(0, (h - height) / 2), Math.min(width, w), Math.min(height, h));
    }

    /** Scales down until the pixel data is within maxBytes */
    public static Bitmap scaleToByteSize(Bitmap bitmap, int maxBytes) {
        if (bitmap == null || bitmap.getByteCount() <= maxBytes) {
            return bitmap;
        }
        // Byte count grows with area, so each side scales by the square root; 4,000,000 bytes with
        // a limit of 1,000,000 gives 0.5, and the cast truncates, which keeps the result at or
        // under the limit.
        double scale = Math.sqrt(maxBytes / (double) bitmap.getByteCount());
        int w = Math.max(1, (int) (bitmap.getWidth() * scale));
        int h = Math.max(1, (int) (bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** Adds a fading reflection of height reflectionHeight below */
    public static Bitmap mirrorAppend(Bitmap bitmap, int reflectionHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The clamp keeps the source rectangle inside the bitmap.
        reflectionHeight = Math.min(reflectionHeight, h);
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        // These are the bottom reflectionHeight rows, flipped vertically.
        Bitmap reflection = Bitmap.createBitmap(bitmap, 0, h - reflectionHeight, w, reflectionHeight, matrix, false);
        Bitmap result = Bitmap.createBitmap(w, h + reflectionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(reflection, 0, h, null);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, h, 0, h + reflectionHeight, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        // With DST_IN only the alpha of the gradient applies, fading the reflection from 0x70 down
        // to transparent; the rectangle covers just the lower band, so the original above is
        // untouched.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, h, w, h + reflectionHeight, paint);
        return result;
    }

    /** Turns a photo upright by its EXIF orientation */
    public static Bitmap fixOrientation(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // A missing tag reads as normal, and mirrored or other values give 0, so they are not
            // corrected.
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A rotation of 90 or 270 swaps width and height in the returned bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
