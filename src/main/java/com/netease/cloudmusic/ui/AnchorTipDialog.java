/*
 * Builds an untitled dialog whose only content is a dark, translucent, rounded text tip. show
 * computes the window's screen position from the anchor before the dialog appears. A touch outside
 * cancels it, and a touch that reaches onTouchEvent dismisses it.
 */
package com.netease.cloudmusic.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A tip box shown just under the view it explains (above it when there is no room below); any
 * touch closes it.
 */
public class AnchorTipDialog extends Dialog {
    private final View anchor;

    public AnchorTipDialog(Context context, View anchor, int textRes) {
        this(context, anchor, context.getString(textRes));
    }

    public AnchorTipDialog(Context context, View anchor, CharSequence text) {
        super(context);
        this.anchor = anchor;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        TextView tip = new TextView(context);
        tip.setText(text);
        tip.setTextColor(0xFFFFFFFF);
        tip.setTextSize(13);
        int padding = (int) (12 * density);
        tip.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6333333);
        bg.setCornerRadius(4 * density);
        tip.setBackgroundDrawable(bg);
        setContentView(tip);
        // The clear background and removed dim flag leave only the rounded tip visible over the
        // screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Top-left gravity makes x and y absolute offsets. The tip is 80% of the screen wide,
        // centred on the anchor and clamped at the left edge: 864 px on a 1080 px screen, so an
        // anchor spanning x 100 to 180 gives 140 - 432 < 0 and x = 0.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f);
        lp.x = Math.max(0, location[0] + anchor.getWidth() / 2 - lp.width / 2);
        int below = location[1] + anchor.getHeight();
        // When the anchor's bottom is past two-thirds of the screen, the tip starts a quarter
        // screen above the anchor's top instead. On a 1920 px screen with the bottom at 1500 (1500
        // ≥ 1280), y = top - 480, never below 0.
        lp.y = below < screenHeight * 2 / 3 ? below : Math.max(0, location[1] - screenHeight / 4);
        getWindow().setAttributes(lp);
        super.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }
}
