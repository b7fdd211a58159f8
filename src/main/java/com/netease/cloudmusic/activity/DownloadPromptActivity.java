package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.service.download.DownloadService;

/**
 * 网络从 WiFi 换到手机网络时下载已暂停；用户允许用手机网络下载时，问他要不要继续。
 */
public class DownloadPromptActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, DownloadPromptActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected boolean needToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt_dialog);
        ((TextView) findViewById(R.id.promptTitle)).setText(R.string.downloadPausedTitle);
        ((TextView) findViewById(R.id.promptMessage)).setText(R.string.downloadPausedOnMobileNetwork);
        TextView positive = (TextView) findViewById(R.id.promptPositive);
        positive.setText(R.string.continueDownload);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadService.resumeDownload(DownloadPromptActivity.this);
                finish();
            }
        });
        TextView negative = (TextView) findViewById(R.id.promptNegative);
        negative.setText(R.string.pauseDownload);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
