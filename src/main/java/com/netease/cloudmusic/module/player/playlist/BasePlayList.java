/*
 * Base of every play queue: holds the item list and the current position, where Integer.MIN_VALUE
 * means there is no current item, plus static factories that pick a song queue by play mode or
 * build a program queue. Subclasses move the position; setItems and clear reset it.
 */
package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlayList<T> implements PlayList<T> {
    /**
     * Position of the current item in items, or Integer.MIN_VALUE when there is none.
     */
    protected int index;
    protected List<T> items = new ArrayList<>();

    @Override
    public List<T> getItems() {
        return this.items;
    }

    protected void setItems(List<T> list) {
        this.index = Integer.MIN_VALUE;
        this.items = list;
    }

    public static SongPlayList create(List<MusicInfo> list, int mode, MusicInfo musicInfo) {
        // Mode 4 builds a ListLoopPlayList; any mode not matched falls back to an OrderPlayList,
        // the same as the list mode.
        return mode == NeteaseMusicUtils.PLAY_MODE_RANDOM ? new ShufflePlayList(list, musicInfo) : mode == NeteaseMusicUtils.PLAY_MODE_LIST ? new OrderPlayList(list, musicInfo) : mode == 4 ? new ListLoopPlayList(list, musicInfo) : mode == NeteaseMusicUtils.PLAY_MODE_SINGLE ? new SingleLoopPlayList(list, musicInfo) : new OrderPlayList(list, musicInfo);
    }

    public static ProgramPlayList create(List<Program> programs, List<MusicInfo> songs, MusicInfo musicInfo, int mode) {
        return createProgramList(programs, songs, musicInfo, mode);
    }

    public static ProgramPlayList createProgramList(List<Program> programs, List<MusicInfo> songs, MusicInfo musicInfo, int mode) {
        return new ProgramPlayList(programs, songs, musicInfo, mode);
    }

    protected void onQueueChanged() {
    }

    @Override
    public int size() {
        List<T> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public void clear() {
        List<T> list = this.items;
        if (list != null) {
            list.clear();
        }
        this.index = Integer.MIN_VALUE;
        onQueueChanged();
    }
}
