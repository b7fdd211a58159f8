package com.netease.cloudmusic.ui.BottomSheetDialog;

public class MusicMenuItem extends BottomSheetMenuItem {
}
