package com.netease.cloudmusic;

/**
 * The app's toasts and prompts (see PlaybackDialogs) under the name some pages call it by.
 */
public class PromptHelper extends PlaybackDialogs {
}
