package com.netease.cloudmusic.ui;

public class VehicleNetworkDialog extends android.app.Dialog {
    public VehicleNetworkDialog(android.content.Context context) {
        super(context);
    }
}
