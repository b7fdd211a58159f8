package com.netease.cloudmusic.ui.drawable;

public abstract class TextImageDrawable extends android.graphics.drawable.Drawable {
}
