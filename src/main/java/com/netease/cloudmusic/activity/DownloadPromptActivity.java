package com.netease.cloudmusic.activity;

import android.content.Context;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.service.download.DownloadService;

/**
 * 网络从 WiFi 换到手机网络时下载已暂停；用户允许用手机网络下载时，问他要不要继续。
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
