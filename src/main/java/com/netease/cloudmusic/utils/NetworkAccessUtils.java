/*
 * Decides whether network access is allowed, from the network type and the "connectOnlyInWiFI"
 * preference.
 */
package com.netease.cloudmusic.utils;

import com.netease.cloudmusic.module.datapackage.DataPackageManager;

public class NetworkAccessUtils {
    public static boolean canConnect() {
        int networkType = NetworkUtils.getNetworkType();
        // && binds tighter than ||: type 2 always passes, and type 1 passes only while the
        // preference is false.
        return networkType == 2 || networkType == 1 && !AppPreferences.getPreferences().getBoolean("connectOnlyInWiFI", false);
    }

    public static boolean canConnectForDownload() {
        int networkType = NetworkUtils.getNetworkType();
        // For downloads, type 1 additionally requires DataPackageManager.isActive().
        return networkType == 2 || networkType == 1 && !AppPreferences.getPreferences().getBoolean("connectOnlyInWiFI", false) && DataPackageManager.isActive();
    }
}
