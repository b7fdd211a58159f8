package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.netease.cloudmusic.coolpad.R;

/**
 * Drive mode's first question: a reminder not to handle the phone while driving, and whether to
 * go on playing.
 */
public class VehicleNoLawDialog extends VehicleDialog {

    public VehicleNoLawDialog(Context context, Bitmap bitmap, View.OnClickListener confirm, View.OnClickListener cancel) {
        super(context, bitmap, context.getString(R.string.vehicleNoLawPrompt), confirm, cancel);
    }
}
