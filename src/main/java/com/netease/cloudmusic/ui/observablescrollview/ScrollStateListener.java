package com.netease.cloudmusic.ui.observablescrollview;

public enum ScrollStateListener {
}
