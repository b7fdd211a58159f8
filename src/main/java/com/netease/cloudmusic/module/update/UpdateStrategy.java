/*
 * Chooses what checkUpdate does when a newer version has no ready APK.
 */
package com.netease.cloudmusic.module.update;

public enum UpdateStrategy {
    DownloadFirst,
    WifiDownloadFirst,
    ShowUpdateInfoFirst,
}
