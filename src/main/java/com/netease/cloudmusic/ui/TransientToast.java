package com.netease.cloudmusic.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A toast made with the system's text layout, so callers can restyle its message view
 * (android.R.id.message) before showing it.
 */
public class TransientToast {
    private final Toast toast;

    private TransientToast(Toast toast) {
        this.toast = toast;
    }

    /** duration: 0 short, 1 long, as Toast. */
    public static TransientToast make(Context context, CharSequence text, int duration) {
        return new TransientToast(Toast.makeText(context, text, duration));
    }

    public View getView() {
        return toast.getView();
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        toast.show();
    }
}
