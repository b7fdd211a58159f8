package com.netease.cloudmusic.ui.observablescrollview;

/**
 * Which way the content was last moved when a scroll gesture ended.
 */
public enum ScrollStateListener {
    STOP,
    UP,
    DOWN
}
