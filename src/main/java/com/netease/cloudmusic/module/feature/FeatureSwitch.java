package com.netease.cloudmusic.module.feature;

import com.netease.cloudmusic.utils.AppPreferences;

/**
 * 商城购买入口的开关 (服务端下发, 存在设置中, 默认打开).
 */
public class FeatureSwitch {

    public static boolean isEnabled() {
        return AppPreferences.getPreferences().getBoolean("storeEntryEnabled", true);
    }
}
