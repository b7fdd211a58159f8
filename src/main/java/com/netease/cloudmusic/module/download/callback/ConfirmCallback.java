package com.netease.cloudmusic.module.download.callback;

/**
 * Runs once the network check (and the user's confirmation on mobile data) lets a transfer start.
 */
public interface ConfirmCallback {
    void onConfirm();
}
