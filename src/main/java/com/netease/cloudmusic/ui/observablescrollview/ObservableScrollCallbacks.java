package com.netease.cloudmusic.ui.observablescrollview;

public interface ObservableScrollCallbacks {
}
