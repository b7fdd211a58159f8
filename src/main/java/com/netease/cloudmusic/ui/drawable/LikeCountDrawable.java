package com.netease.cloudmusic.ui.drawable;

public abstract class LikeCountDrawable extends android.graphics.drawable.Drawable {
}
