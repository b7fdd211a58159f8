/*
 * Passes each playback call, with its arguments unchanged and in the same order, to a static
 * method of PlayerActivityBase. It keeps no state, so the calls need no set order.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import java.util.ArrayList;

/**
 * Starts playback for PlayControlActivity; each call hands on to PlayerActivityBase.
 */
public class PlayStarter {

    /**
     * The list goes to playMusicList; the name differs from this method's.
     */
    public static void addMusicList(Context context, ArrayList<MusicInfo> musicList, PlayExtraInfo extra, int type) {
        PlayerActivityBase.playMusicList(context, musicList, extra, type);
    }

    /**
     * Goes to PlayerActivityBase.playMusic, so it is a different call from this class's own
     * playMusic below.
     */
    public static void addMusic(Context context, MusicInfo musicInfo, int type, PlayExtraInfo extra, boolean checkCanPlay) {
        PlayerActivityBase.playMusic(context, musicInfo, type, extra, checkCanPlay);
    }

    /**
     * Goes to playMusicNow, which also takes back2List.
     */
    public static void playMusic(Context context, MusicInfo musicInfo, int type, PlayExtraInfo extra, boolean checkCanPlay, boolean back2List) {
        PlayerActivityBase.playMusicNow(context, musicInfo, type, extra, checkCanPlay, back2List);
    }

    public static boolean isProgramSource(PlayExtraInfo extra) {
        return PlayerActivityBase.isProgramSource(extra);
    }

    /**
     * Goes to playProgramNow, with fromDjList passed as given.
     */
    public static void playProgram(Context context, Program program, PlayExtraInfo extra, boolean fromDjList) {
        PlayerActivityBase.playProgramNow(context, program, extra, fromDjList);
    }
}
