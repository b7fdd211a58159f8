package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

public class ListLoopPlayList extends OrderPlayList {
    public ListLoopPlayList(List<MusicInfo> list, MusicInfo musicInfo) {
        super(list, musicInfo);
    }

    /**
     * The position after the current one, wrapping to 0 at the end, or Integer.MIN_VALUE when the
     * queue is empty. Example: with 5 songs, index 4 gives 0. With no current song it is 0, where
     * next() goes.
     */
    public int getNextIndex() {
        int index;
        synchronized (this) {
            index = this.items.size() == 0 ? Integer.MIN_VALUE : getIndex() < 0 ? 0 : (getIndex() + 1) % this.items.size();
        }
        return index;
    }
}
