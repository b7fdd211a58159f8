package com.netease.cloudmusic.ui.dialog;

public class ChoiceItem {
}
