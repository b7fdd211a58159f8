package com.netease.cloudmusic.service.upgrade;

/** UpgradeStatus: where the local music menu asks whether the lyric fetch is running. */
public class UpgradeStatus {
    public static boolean isBusy() {
        return ImageLyricManager.isRunning();
    }
}
