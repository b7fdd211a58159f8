package com.netease.cloudmusic.module.barcode.camera;

/**
 * The torch while scanning.
 */
public enum LightMode {
    ON, AUTO, OFF
}
