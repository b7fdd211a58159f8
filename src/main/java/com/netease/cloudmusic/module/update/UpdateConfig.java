/*
 * Holds the settings for one update check: a strategy, a url and version string that create fills
 * from UpdateUrls, and the notification id and icon.
 */
package com.netease.cloudmusic.module.update;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.AppPreferences;

public final class UpdateConfig {
    /**
     * The default strategy is read from AppPreferences once, when each instance is built;
     * setStrategy replaces it afterwards.
     */
    public UpdateStrategy strategy = AppPreferences.isAutoDownloadApkSettingDefault() ? UpdateStrategy.WifiDownloadFirst : UpdateStrategy.ShowUpdateInfoFirst;
    public String url;
    public String version;

    public int notifyId = 12;
    public int iconRes = R.drawable.stat_notify;

    private UpdateConfig(String url, String version) {
        this.url = url;
        this.version = version;
    }

    public static UpdateConfig create() {
        return new UpdateConfig(UpdateUrls.getVersionPath(), UpdateUrls.getLatestDownloadUrl());
    }

    public UpdateStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(UpdateStrategy strategy) {
        this.strategy = strategy;
    }

    public String getUrl() {
        return url;
    }

    public boolean isWifiDownloadFirst() {
        return strategy == UpdateStrategy.WifiDownloadFirst;
    }
}
