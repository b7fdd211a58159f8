package com.netease.cloudmusic.ui;

public class LoadingDialog extends com.afollestad.materialdialogs.BaseDialog {
    public LoadingDialog(android.content.Context context) {
        super(context, 0);
    }
}
