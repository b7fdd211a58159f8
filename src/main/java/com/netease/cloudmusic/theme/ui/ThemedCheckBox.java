package com.netease.cloudmusic.theme.ui;

import android.content.Context;

/**
 * A themed CheckBox made in code, its text at the given size in pixels.
 */
public class ThemedCheckBox extends CustomThemeCheckBox {

    public ThemedCheckBox(Context context, int textSizePx) {
        super(context);
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }
}
