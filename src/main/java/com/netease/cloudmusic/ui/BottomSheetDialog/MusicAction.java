package com.netease.cloudmusic.ui.BottomSheetDialog;

public enum MusicAction {
}
