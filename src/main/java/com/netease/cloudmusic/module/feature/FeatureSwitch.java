package com.netease.cloudmusic.module.feature;

import com.netease.cloudmusic.utils.AppPreferences;

/**
 * The switch of the store's purchase entry (sent by the server, kept in the settings, on by default).
 */
public class FeatureSwitch {

    public static boolean isEnabled() {
        return AppPreferences.getPreferences().getBoolean("storeEntryEnabled", true);
    }
}
