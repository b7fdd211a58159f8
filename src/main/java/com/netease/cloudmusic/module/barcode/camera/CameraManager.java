package com.netease.cloudmusic.module.barcode.camera;

import android.hardware.Camera;

import com.netease.cloudmusic.utils.NeteaseMusicUtils;

/**
 * Opens a device camera.
 */
public final class CameraManager {

  private static final String TAG = CameraManager.class.getName();

  private CameraManager() {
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
