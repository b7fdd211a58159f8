/*
 * Holds a camera opened by CameraManager.open together with the index it was opened at, the
 * direction it faces and its reported mounting orientation in degrees, all fixed at construction;
 * CameraManager reaches the Camera through getCamera to configure, preview and release it.
 */
package com.netease.cloudmusic.module.barcode.camera;

import android.hardware.Camera;

public final class OpenCamera {
  private final int cameraId;
  private final Camera camera;
  private final CameraFacing facing;
  private final int orientation;

  public OpenCamera(int cameraId, Camera camera, CameraFacing facing, int orientation) {
    this.cameraId = cameraId;
    this.camera = camera;
    this.facing = facing;
    this.orientation = orientation;
  }

  public Camera getCamera() {
    return camera;
  }

  public CameraFacing getFacing() {
    return facing;
  }

  public int getOrientation() {
    return orientation;
  }

  @Override
  public String toString() {
    return "Camera #" + cameraId + " : " + facing + ',' + orientation;
  }
}
