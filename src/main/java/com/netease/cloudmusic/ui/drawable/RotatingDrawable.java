package com.netease.cloudmusic.ui.drawable;

public abstract class RotatingDrawable extends android.graphics.drawable.Drawable {
}
