package com.netease.cloudmusic.ui.drawable;

public abstract class ParallaxDrawable extends android.graphics.drawable.Drawable {
}
