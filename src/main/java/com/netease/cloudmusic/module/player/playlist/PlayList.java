/*
 * Contract shared by the song and program queues: a current item, stepping and peeking both ways,
 * selection, removal and replacing items.
 */
package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

public interface PlayList<T> {
    void clear();

    T getCurrent();

    int getIndex();

    List<T> getItems();

    T next();

    T peekNext();

    T peekPrevious();

    T previous();

    MusicInfo removeSong(MusicInfo musicInfo);

    T select(T item);

    int size();

    List<T> updateItems(List<T> list);
}
