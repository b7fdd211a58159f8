package com.netease.cloudmusic.ui.drawable;

public abstract class PaletteDrawable extends android.graphics.drawable.Drawable {
}
