package com.netease.cloudmusic.ui.dialog;

public interface DialogCallbacks {
}
