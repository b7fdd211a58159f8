/*
 * Camera directions, ordered to match CameraInfo.facing: BACK is 0, FRONT 1.
 */
package com.netease.cloudmusic.module.barcode.camera;

public enum CameraFacing {
  BACK,
  FRONT
}
