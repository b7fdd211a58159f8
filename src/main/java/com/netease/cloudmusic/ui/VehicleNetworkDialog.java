package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.netease.cloudmusic.coolpad.R;

/**
 * Drive mode asking to play over the mobile network although Wi-Fi only is set.
 */
public class VehicleNetworkDialog extends VehicleDialog {
    private final boolean vehicleMode;

    public VehicleNetworkDialog(Context context, boolean vehicleMode, Bitmap bitmap, View.OnClickListener confirm, View.OnClickListener cancel) {
        super(context, bitmap, context.getString(vehicleMode ? R.string.vehicleNetworkPromptInVehicle : R.string.vehicleNetworkPrompt), confirm, cancel);
        this.vehicleMode = vehicleMode;
    }

    public boolean isVehicleMode() {
        return vehicleMode;
    }
}
