/*
 * Builds its whole layout in code: a horizontal box with a fixed-size spinner and a white text, on
 * a dark rounded background inside a transparent window.
 */
package com.netease.cloudmusic.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;

/**
 * A small modal box with a spinner and "loading", shown while a task runs. Back cancels it.
 */
public class LoadingDialog extends com.afollestad.materialdialogs.BaseDialog {

    public LoadingDialog(Context context) {
        // The one-argument form uses the app's loading string as the message.
        this(context, context.getString(R.string.loading));
    }

    public LoadingDialog(Context context, CharSequence message) {
        super(context, 0);
        // Must run before setContentView, since Android refuses window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6333333);
        bg.setCornerRadius(6 * density);
        // The rounded dark drawable is the only visible frame; the window behind it is made
        // transparent below.
        box.setBackgroundDrawable(bg);
        box.addView(new ProgressBar(context), new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(padding, 0, 0, 0);
        box.addView(text);
        setContentView(box);
        // Without this the window's default background would show as a rectangle around the
        // rounded box.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Touches outside the box do not dismiss it; only Back does.
        setCanceledOnTouchOutside(false);
    }
}
