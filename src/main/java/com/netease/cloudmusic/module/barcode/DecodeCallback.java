/*
 * Connects the decode pipeline to the screen that owns it: the handler for result messages, the
 * camera manager for frames, and the receiver of decoded results.
 */
package com.netease.cloudmusic.module.barcode;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.netease.cloudmusic.module.barcode.camera.CameraManager;
import com.netease.cloudmusic.module.barcode.camera.LightMode;

public interface DecodeCallback {
    LightMode defaultMode = LightMode.OFF;

    Handler getHandler();

    CameraManager getCameraManager();

    void onBarcodeDecoded(Result rawResult, Bitmap scalePicture, float scaleFactor);
}
