package com.netease.cloudmusic.module.barcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import com.netease.cloudmusic.utils.NeteaseMusicUtils;

/**
 * Opens a device camera, runs its preview on the scan screen's surface and hands single preview
 * frames to the decoder. The viewfinder is a centred square of 5/8 of the screen's short side; the
 * decoder reads the frames turned upright (portrait).
 */
public final class CameraManager {

  private static final String TAG = CameraManager.class.getName();

  private Context context;
  private OpenCamera camera;
  private boolean previewing;
  private Rect framingRect;
  private Point previewSize;

  private CameraManager() {
  }

  public CameraManager(Context context) {
    this.context = context;
  }

  public synchronized boolean isOpen() {
    return camera != null;
  }

  public synchronized void openDriver(SurfaceHolder holder) throws java.io.IOException {
    if (camera == null) {
      camera = open(-1);
      if (camera == null) {
        throw new java.io.IOException("Camera.open() failed");
      }
    }
    Camera theCamera = camera.getCamera();
    Camera.Size size = theCamera.getParameters().getPreviewSize();
    previewSize = new Point(size.width, size.height);
    theCamera.setDisplayOrientation(90);
    theCamera.setPreviewDisplay(holder);
  }

  public synchronized void closeDriver() {
    if (camera != null) {
      camera.getCamera().release();
      camera = null;
      previewing = false;
      framingRect = null;
    }
  }

  public synchronized void startPreview() {
    if (camera != null && !previewing) {
      camera.getCamera().startPreview();
      previewing = true;
    }
  }

  public synchronized void stopPreview() {
    if (camera != null && previewing) {
      camera.getCamera().setOneShotPreviewCallback(null);
      camera.getCamera().stopPreview();
      previewing = false;
    }
  }

  /**
   * The next preview frame goes to handler as message (arg1 width, arg2 height, obj the data).
   */
  public synchronized void requestPreviewFrame(final Handler handler, final int message) {
    if (camera != null && previewing) {
      camera.getCamera().setOneShotPreviewCallback(new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera c) {
          if (handler != null && previewSize != null) {
            handler.obtainMessage(message, previewSize.x, previewSize.y, data).sendToTarget();
          }
        }
      });
    }
  }

  /**
   * The viewfinder on screen.
   */
  public synchronized Rect getFramingRect() {
    if (framingRect == null) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
      int left = (metrics.widthPixels - side) / 2;
      int top = (metrics.heightPixels - side) / 2;
      framingRect = new Rect(left, top, left + side, top + side);
    }
    return framingRect;
  }

  /**
   * The part of an upright frame (width x height) under the viewfinder, or null before the
   * preview size is known.
   */
  public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
    if (previewSize == null) {
      return null;
    }
    Rect rect = new Rect(getFramingRect());
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // the upright frame is previewSize turned, screen coordinates scale to it
    rect.left = rect.left * width / metrics.widthPixels;
    rect.right = rect.right * width / metrics.widthPixels;
    rect.top = rect.top * height / metrics.heightPixels;
    rect.bottom = rect.bottom * height / metrics.heightPixels;
    if (rect.width() <= 0 || rect.height() <= 0 || rect.right > width || rect.bottom > height) {
      return null;
    }
    return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
  }

  /**
   * Opens the camera with the given index or, if the index is negative, a rear-facing camera if one exists,
   * else camera 0.
   *
   * @return a {@link OpenCamera} object, or null if no camera could be opened
   */
  public static OpenCamera open(int cameraIndex) {

    int numCameras = Camera.getNumberOfCameras();
    if (numCameras == 0) {
      NeteaseMusicUtils.log(TAG, (Object) "No cameras!");
      return null;
    }

    boolean explicitRequest = cameraIndex >= 0;

    Camera.CameraInfo selectedCameraInfo = null;
    if (!explicitRequest) {
      // Select a camera if no explicit camera requested

      int index = 0;
      while (index < numCameras) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, cameraInfo);
        CameraFacing reportedFacing = CameraFacing.values()[cameraInfo.facing];
        if (reportedFacing == CameraFacing.BACK) {
          selectedCameraInfo = cameraInfo;
          break;
        }
        index++;
      }
      cameraIndex = index;

    } else {
      selectedCameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraIndex, selectedCameraInfo);
    }

    Camera camera;
    if (cameraIndex < numCameras) {
      NeteaseMusicUtils.log(TAG, (Object) ("Opening camera #" + cameraIndex));
      camera = Camera.open(cameraIndex);
    } else {
      if (explicitRequest) {
        NeteaseMusicUtils.log(TAG, (Object) ("Requested camera does not exist: " + cameraIndex));
        camera = null;
      } else {
        NeteaseMusicUtils.log(TAG, (Object) ("No camera facing " + CameraFacing.BACK + "; returning camera #0"));
        camera = Camera.open(0);
        selectedCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, selectedCameraInfo);
      }
    }

    if (camera == null) {
      return null;
    }
    return new OpenCamera(cameraIndex, camera, CameraFacing.values()[selectedCameraInfo.facing],
                          selectedCameraInfo.orientation);
  }

}
