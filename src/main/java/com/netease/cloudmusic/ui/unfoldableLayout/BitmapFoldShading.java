package com.netease.cloudmusic.ui.unfoldableLayout;

public class BitmapFoldShading {
}
