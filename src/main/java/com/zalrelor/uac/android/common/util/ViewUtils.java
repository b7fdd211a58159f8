package com.zalrelor.uac.android.common.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (view != null && drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
    }
}
