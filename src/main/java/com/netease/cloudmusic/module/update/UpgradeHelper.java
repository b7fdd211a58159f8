package com.netease.cloudmusic.module.update;

import android.content.Context;
import android.view.View;

/**
 * Entry points into the app update from the UI (e.g. a feed item the app version can't show).
 */
public class UpgradeHelper {

    public static View.OnClickListener createUpgradeClickListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateManager.checkForUpdate(context);
            }
        };
    }
}
