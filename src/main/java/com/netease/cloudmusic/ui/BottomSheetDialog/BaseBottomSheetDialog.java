package com.netease.cloudmusic.ui.BottomSheetDialog;

public class BaseBottomSheetDialog extends android.app.Dialog {
    public BaseBottomSheetDialog(android.content.Context context) {
        super(context);
    }
}
