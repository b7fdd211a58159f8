package com.netease.cloudmusic.ui;

public class VehicleNoLawDialog extends android.app.Dialog {
    public VehicleNoLawDialog(android.content.Context context) {
        super(context);
    }
}
