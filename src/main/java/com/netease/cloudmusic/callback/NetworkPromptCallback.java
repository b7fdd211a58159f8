package com.netease.cloudmusic.callback;

/**
 * The view states that PlaybackDialogs.showPlayNetworkPrompt reads, under the name the lyric
 * player casts to.
 */
public interface NetworkPromptCallback extends ClickStateFlags {
}
