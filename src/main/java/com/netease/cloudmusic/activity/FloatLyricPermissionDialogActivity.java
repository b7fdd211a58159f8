package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;

/**
 * 打开桌面歌词时没有悬浮窗权限：说明一下，并带用户去系统设置里打开。
 */
public class FloatLyricPermissionDialogActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, FloatLyricPermissionDialogActivity.class);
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
        ((TextView) findViewById(R.id.promptTitle)).setText(R.string.floatLyricPermissionTitle);
        ((TextView) findViewById(R.id.promptMessage)).setText(R.string.floatLyricPermissionMessage);
        TextView positive = (TextView) findViewById(R.id.promptPositive);
        positive.setText(R.string.goToSetting);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                try {
                    startActivity(settings);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        TextView negative = (TextView) findViewById(R.id.promptNegative);
        negative.setText(R.string.cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
