package com.netease.cloudmusic.module.download.base;

/**
 * Runs once the network check lets a transfer start.
 */
public interface NetworkCallback {
    void onReady();
}
