/*
 * Builds the whole layout in code in the constructor: a vertical column holding the message and
 * two buttons, over the given bitmap or a dark fill, stretched to the full window. Each button
 * dismisses the dialog before calling its listener. The back key cancels the dialog, and its
 * cancel listener then calls the cancel listener with a null view. Subclasses only choose the
 * message text.
 */
package com.netease.cloudmusic.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;

/**
 * The drive mode's full-screen question over the player's picture, with large confirm and cancel
 * buttons; either one closes it and runs its listener. Back counts as cancel.
 */
abstract class VehicleDialog extends Dialog {
    /**
     * Kept only to hand back through getBackgroundBitmap; the layout draws it through a
     * BitmapDrawable.
     */
    private final Bitmap backgroundBitmap;

    VehicleDialog(Context context, Bitmap backgroundBitmap, CharSequence message,
                  final View.OnClickListener confirm, final View.OnClickListener cancel) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.backgroundBitmap = backgroundBitmap;
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int padding = (int) (32 * density);
        root.setPadding(padding, padding, padding, padding);
        if (backgroundBitmap != null) {
            root.setBackgroundDrawable(new BitmapDrawable(context.getResources(), backgroundBitmap));
        } else {
            root.setBackgroundColor(0xFF1D1E20);
        }
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(22);
        text.setGravity(Gravity.CENTER);
        root.addView(text);
        root.addView(button(context, R.string.confirm, 0xFFCE3D3E, confirm), buttonParams(density));
        root.addView(button(context, R.string.cancel, 0x33FFFFFF, cancel), buttonParams(density));
        setContentView(root);
        // Called after setContentView so the window fills the screen rather than wrapping its
        // content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Outside touches are ignored, so only the buttons or the back key close the dialog.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                if (cancel != null) {
                    // A back press supplies no view, so listeners must cope with a null argument.
                    cancel.onClick(null);
                }
            }
        });
    }

    private TextView button(Context context, int textRes, int color, final View.OnClickListener listener) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(20);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so the cancel button runs its
                // listener once, not twice.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return button;
    }

    private static LinearLayout.LayoutParams buttonParams(float density) {
        // Buttons fill the width, are 64dp high, and sit 24dp below the view above them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (64 * density));
        lp.topMargin = (int) (24 * density);
        return lp;
    }

    /** The picture behind, kept so the dialog can be made again after a rotation. */
    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }
}
