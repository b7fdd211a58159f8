package com.netease.cloudmusic.ui;

public class MvMediaController {
}
