/*
 * Shows a prompt explaining that the desktop lyric needs permission to draw over other apps. It
 * has a button that opens the system settings and a cancel button with no action.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.netease.cloudmusic.coolpad.R;

/**
 * Opening the desktop lyric without the overlay permission: explains, and takes the user to the system settings to grant it.
 */
public class FloatLyricPermissionDialogActivity extends PromptDialogActivity {

    public static void start(Context context) {
        start(context, FloatLyricPermissionDialogActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPrompt(getText(R.string.floatLyricPermissionTitle), getText(R.string.floatLyricPermissionMessage),
                R.string.goToSetting, new Runnable() {
                    @Override
                    public void run() {
                        // From Android 6.0 (API 23) there is a dedicated overlay-permission screen
                        // for a given package. Older versions have no runtime overlay permission,
                        // so the app's details page is opened instead.
                        Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        // A device may have no activity for these actions. The exception is only
                        // logged, so the prompt does not crash.
                        try {
                            startActivity(settings);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, R.string.cancel, null);
    }
}
