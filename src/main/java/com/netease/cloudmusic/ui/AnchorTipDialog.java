package com.netease.cloudmusic.ui;

public class AnchorTipDialog extends android.app.Dialog {
    public AnchorTipDialog(android.content.Context context) {
        super(context);
    }
}
