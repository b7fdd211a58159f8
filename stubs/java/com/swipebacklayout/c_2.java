package com.swipebacklayout;

import android.app.Activity;
import android.os.Build;

/**
 * Stand-in for the swipe-back library's window helper: a(activity) makes the activity's window opaque again once a
 * swipe has ended without closing it (a swipe needs it see-through, to show the screen below).
 */
public final class c_2 {
    private c_2() {
    }

    public static void a(Activity activity) {
        setTranslucent(activity, false);
    }

    static void setTranslucent(Activity activity, boolean translucent) {
        if (Build.VERSION.SDK_INT >= 30) {
            activity.setTranslucent(translucent);
        }
    }
}
