package com.netease.cloudmusic.module.download.callback;

import com.netease.cloudmusic.module.download.base.NetworkCallback;

/**
 * Runs once the network check (and the user's confirmation on mobile data) lets a transfer start.
 */
public interface ConfirmCallback extends NetworkCallback {
    void onConfirm();

    @Override
    default void onReady() {
        onConfirm();
    }
}
