package com.netease.cloudmusic.ui.drawable;

public abstract class NicknameDrawable extends android.graphics.drawable.Drawable {
}
