package com.netease.cloudmusic.ui.BottomSheetDialog;

public class MusicMenuItems {
}
