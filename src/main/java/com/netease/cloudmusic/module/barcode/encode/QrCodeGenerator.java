/*
 * Turns a text into a black-and-white Bitmap: the constructor fixes the content, the requested
 * side length and the format (QR_CODE when none is given), and createBitmap picks a character-set
 * hint, has QrEncoder build a BitMatrix and copies it pixel by pixel.
 */
package com.netease.cloudmusic.module.barcode.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeGenerator {
  private String content;
  private final int size;
  private BarcodeFormat format;

  public QrCodeGenerator(String content, int size) {
    this(content, null, size);
  }

  public QrCodeGenerator(String content, BarcodeFormat format, int size) {
    this.size = size;
    this.content = content;
    if (format == null) {
      this.format = BarcodeFormat.QR_CODE;
    } else {
      this.format = format;
    }
  }

  /**
   * Returns UTF-8 as soon as any character lies above 255; otherwise null, so no hint is passed
   * and the encoder's default character set applies.
   */
  private static String guessCharset(CharSequence barcodeText) {
    for (int index = 0; index < barcodeText.length(); index++) {
      if (barcodeText.charAt(index) > 255) {
        return "UTF-8";
      }
    }
    return null;
  }

  public Bitmap createBitmap() throws WriterException {
    Bitmap res = null;

    if ( content == null ) {
      return res;
    }

    String barcodeText = content;
    String encoding = guessCharset( barcodeText );
    Map<EncodeHintType,Object> hints = null;
    if (encoding != null) {
      hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
      hints.put(EncodeHintType.CHARACTER_SET, encoding);
    }


    QrEncoder writer = new QrEncoder();
    BitMatrix matrix;
    try {
      matrix = writer.encode( barcodeText, format, size, size, hints );
    } catch ( IllegalArgumentException e ) {
      return res;
    }

    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      int offset = y * width;
      for (int x = 0; x < width; x++) {
        pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
      }
    }

    // The bitmap takes the matrix's size, which can fall below size: a 29-module code at size 300
    // scales by 10 to 290 pixels.
    res = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
    res.setPixels( pixels, 0, width, 0, 0, width, height );
    return res;
  }
}
