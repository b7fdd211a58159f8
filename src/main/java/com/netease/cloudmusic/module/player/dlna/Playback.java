package com.netease.cloudmusic.module.player.dlna;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.module.player.datasource.IDataSource;

public interface Playback {

    void setState(int state);
    int getState();

    /**
     * Stop the playback. All resources can be de-allocated by implementations here.
     *
     * @param releasePlayer If true, the callback is told about the state change.
     */
    void stop(boolean releasePlayer);

    void play(IDataSource data);
    void resume();
    void pause();
    void seekTo(int position);

    void setCallback(Callback callback);

    void setSeekPosition(int seekPosition);

    IDataSource getDataSource();

    boolean isPlaying();

    boolean isPaused();

    boolean isBuffering();

    int getCurrentPosition();

    Callback getCallback();

    /**
     * Callback to inform framework/service about playback completion and music selection.
     */
    interface Callback {

        void onStateChanged2(int state);
        /**
         * On current music completed.
         */
        void onCompletion();


        /**
         * on we request to pause.
         */
        void onPauseRequested();

        /**
         * on music start to play.
         */
        void onMusicStart(MusicInfo musicInfo);

        /**
         * on error occured.
         */
        void onError(int error, long musicId);
    }
}
