package com.netease.cloudmusic.activity;

import android.content.Context;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.service.download.DownloadService;

/**
 * Downloads paused when the network went from Wi-Fi to mobile data; once the user allows mobile downloads, ask whether to go on.
 */
public class DownloadPromptActivity extends PromptDialogActivity {

    public static void launch(Context context) {
        start(context, DownloadPromptActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPrompt(getText(R.string.downloadPausedTitle), getText(R.string.downloadPausedOnMobileNetwork),
                R.string.continueDownload, new Runnable() {
                    @Override
                    public void run() {
                        DownloadService.resumeDownload(DownloadPromptActivity.this);
                    }
                }, R.string.pauseDownload, null);
    }
}
