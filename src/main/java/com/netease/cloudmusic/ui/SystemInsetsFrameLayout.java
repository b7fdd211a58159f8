/*
 * A frame layout that fits system windows but applies only the bottom system inset, dropping left,
 * top and right on both the KitKat path and the newer insets path.
 */
package com.netease.cloudmusic.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class SystemInsetsFrameLayout extends FrameLayout {
    public SystemInsetsFrameLayout(Context context) {
        this(context, null);
    }

    public SystemInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the default inset handling apply the insets as padding, which the two overrides
        // below trim to the bottom value.
        this.setFitsSystemWindows(true);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        // The Rect is changed in place before the default handling uses it. Other API levels pass
        // it through unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // on KitKat only the bottom inset is applied
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        // keep only the bottom system window inset
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
                super.onApplyWindowInsets(windowInsets.replaceSystemWindowInsets(0, 0, 0, windowInsets.getSystemWindowInsetBottom())) : windowInsets;
    }
}
