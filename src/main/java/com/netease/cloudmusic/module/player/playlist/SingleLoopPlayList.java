/*
 * Same ordered stepping as OrderPlayList, with no behaviour of its own.
 */
package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

public class SingleLoopPlayList extends OrderPlayList {
    public SingleLoopPlayList(List<MusicInfo> list, MusicInfo musicInfo) {
        super(list, musicInfo);
    }
}
