package com.netease.cloudmusic.module.player.playback;

import android.content.Intent;
import android.os.Message;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.player.datasource.IDataSource;

import java.io.Serializable;
import java.util.List;

/**
 * What PlayService drives: a source of tracks (song queue, radio programs, FM, running FM, car
 * mode) that hands out the data source to play next and follows the service's messages.
 * T is the queue's item type (MusicInfo, Program).
 */
public interface Player<T> {

    /** The current track, or the next playable one after it. */
    IDataSource getNextDataSource();

    IDataSource getCurrentDataSource();

    /** Jumps to the queue position. */
    IDataSource getDataSourceAt(int index);

    /** Moves one track forward or back. */
    IDataSource getDataSource(boolean forward);

    IDataSource getPreloadDataSource(boolean forward);

    /** The current track again at another bitrate. */
    IDataSource getDataSourceForBitrate(int bitrate);

    /** Next track; fromUser tells a user's skip from the end of a track. */
    IDataSource getNextDataSourceByQuality(boolean fromUser);

    IDataSource getPrevDataSourceByQuality(boolean fromUser);

    /** The current queue item (a Program for radio players). */
    Object getPlayInfo();

    List<MusicInfo> getPlaylist();

    MusicInfo getCurrentMusic();

    int getCurrentIndex();

    /** The play type: 1 program, 2 songs, 6 FM, 7 running FM, 8 car radio. */
    int getPlayType();

    /** The neighbours, without moving. */
    MusicInfo getNextMusic();

    MusicInfo getPreviousMusic();

    /** Moves to the next track and returns it. */
    MusicInfo getNextRadioMusic();

    /** Moves to the previous track and returns it. */
    MusicInfo getPrefetchMusic();

    void play(PlayExtraInfo extraInfo, int position);

    boolean isPlaying();

    void pause();

    Player createSource(Serializable data, PlayExtraInfo extraInfo, int playMode, int position,
            int seekPosition, boolean autoPlay);

    /** Reuses this player for new content of the same type. */
    Player startPlayList(Serializable content, PlayExtraInfo extraInfo, int playMode, int position,
            int seekPosition, boolean autoPlay);

    /** byPlayEnded: null interrupted, true by the user, false at the end of the track. */
    void onPlayEnd(Boolean byPlayEnded);

    void setEndReason(Boolean endReason);

    void setPosition(int position);

    void saveSeekPosition(int position);

    boolean isRestricted();

    /** Another player type takes over. */
    void onPlayStateChanged(PlayExtraInfo extraInfo, int newPlayerType);

    /** The play state changed (2 paused, 3 playing, ...). */
    void handleStateChange(int state);

    void handleMessage(Message msg);

    void onStartCommand(Intent intent, int flags, int startId);

    void registerReceiver();

    void release();

    // The names PlayService calls these by.
    default Object getCurrentObject() {
        return getPlayInfo();
    }

    default List<MusicInfo> getMusicList() {
        return getPlaylist();
    }

    default boolean isStopAfterCompletion() {
        return isRestricted();
    }

    default void onPlayStateChanged(int state) {
        handleStateChange(state);
    }

    default IDataSource next(boolean fromUser) {
        return getNextDataSourceByQuality(fromUser);
    }

    default IDataSource previous(boolean fromUser) {
        return getPrevDataSourceByQuality(fromUser);
    }

    default IDataSource getDataSource(int bitrate) {
        return getDataSourceForBitrate(bitrate);
    }

    default IDataSource getStartDataSource() {
        return getNextDataSource();
    }

    default void setPlayPosition(int position) {
        setPosition(position);
    }

    default void handleIntent(Intent intent, int flags, int startId) {
        onStartCommand(intent, flags, startId);
    }
}
