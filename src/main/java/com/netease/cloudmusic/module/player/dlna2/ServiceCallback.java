/*
 * Declares the hooks that a service forwards its release, start intents, handler messages and push
 * progress to.
 */
package com.netease.cloudmusic.module.player.dlna2;

import android.content.Intent;
import android.os.Message;

public interface ServiceCallback {
    void onRelease();

    void onIntent(Intent intent, int flags, int startId);

    void onMessage(Message msg);

    /**
     * 推送进度
     */
    void onProgress(int progress);
}
