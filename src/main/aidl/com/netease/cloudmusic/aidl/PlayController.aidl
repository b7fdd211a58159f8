package com.netease.cloudmusic.aidl;

import android.content.Intent;
import com.netease.cloudmusic.aidl.PlayControlCallback;
import com.netease.cloudmusic.aidl.PlayControllCallbackObject;

// 界面进程控制播放进程
interface PlayController {
    int getPlayingIndex();

    int getCurrentPosition();

    boolean isSongPlayer();

    boolean isNoSourceOrSongPlayer();

    boolean isPlayerIdle();

    boolean hasActivePlayer();

    boolean isNoSource();

    boolean isAutoCloseSet();

    boolean isProgramPlayer();

    int getPlaybackState();

    List getPlayList();

    int getAudioSessionId();

    int getPlayerType();

    boolean hasCachedMusic(long musicId);

    boolean isSportFmPlayer();

    boolean isFmPlayer();

    boolean isDlnaPlayback();

    boolean isPlayingRadio(long radioId);

    boolean isPlayingProgram(long programId);

    void registerListener(PlayControlCallback callback);

    void sendMessage(int what, int arg1, int arg2, in PlayControllCallbackObject obj);

    void testMemFile(in ParcelFileDescriptor fd);

    void setPlayContentFileDescriptor(in ParcelFileDescriptor fd, int length, in Intent intent, String filePath);

    void addPlayContentFileDescriptor(in ParcelFileDescriptor fd, int length, int what, int playerType, String filePath);
}
