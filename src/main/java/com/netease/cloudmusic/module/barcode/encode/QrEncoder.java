/*
 * Encodes a string as a QR code through ZXing's Encoder and scales its module grid into a
 * BitMatrix: encode validates the arguments and reads the error-correction and margin hints, then
 * renderResult enlarges each dark module into a square block by one whole-number factor.
 */
package com.netease.cloudmusic.module.barcode.encode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * This object renders a QR Code as a {@link BitMatrix}.
 */
public class QrEncoder {

  public BitMatrix encode(String contents,
                              BarcodeFormat format,
                              int width,
                              int height,
                              Map<EncodeHintType,?> hints) throws WriterException {

    // These checks throw IllegalArgumentException, which QrCodeGenerator turns into a null bitmap;
    // a width or height of zero passes and leads to a scale factor of 1.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }

    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions are too small: " + width + "" + height );
    }

    // Without hints the level is L and there is no quiet zone; the same hints map also goes to
    // Encoder.encode, which takes the character set from it.
    ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
    int quietZone = 0;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        // The hint may be an ErrorCorrectionLevel or its name, since both pass through toString;
        // an unknown name throws IllegalArgumentException.
        errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
    }

    QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
    return renderResult(code, width, height, quietZone);
  }

  private static BitMatrix renderResult(QRCode code, int width, int height, int quietZone) {
    ByteMatrix input = code.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }
    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    int qrWidth = inputWidth + (quietZone << 1);
    int qrHeight = inputHeight + (quietZone << 1);
    int outputWidth = Math.max(width, qrWidth);
    int outputHeight = Math.max(height, qrHeight);

    // The factor is the largest whole multiple that fits both ways: a 21-module code with quiet
    // zone 4 is 29 wide, so a 200x200 request gives 200/29 = 6 and a 174x174 output.
    int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
    // The output is the QR including its quiet zone, scaled by the multiple; the padding
    // is the scaled quiet zone around the actual QR.
    int scaledHeight = qrHeight * multiple;
    int scaledWidth = qrWidth * multiple;
    // In that example the padding is (174 - 21*6) / 2 = 24, which is the quiet zone 4 times 6;
    // with no margin it is 0.
    int leftPadding = (scaledWidth - (inputWidth * multiple)) / 2;
    int topPadding = (scaledHeight - (inputHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(scaledWidth, scaledHeight);

    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }

}
