package com.netease.cloudmusic.module.offline;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

/**
 * Songs queued for a target step rate. Element 0 is the current song and element 1 the next.
 */
public interface MusicQueue {
    /**
     改变播放列表,,一般是由于Bpm的变化引起的播放列表行为改变
     @param canClear 可能会清楚队列
     @param currentBpm 当前步频
     @param targetBpm 目标步频
     @param callback 数据加载回调
     */
    void update(boolean canClear, int currentBpm, int targetBpm, QueueCallback callback);

    boolean isEmpty();

    MusicInfo getCurrent();

    MusicInfo getNext();

    void release();

    void keepFirst();

    void advance();

    List<MusicInfo> getQueue();

    /**
     * Results may arrive later on another thread. AsyncMusicQueue delivers them on the player
     * thread.
     */
    interface QueueCallback {

        void onLoaded(List<MusicInfo> musics);

        void onError();
    }

}
