/*
 * A forward-only player over a MusicQueue that a subclass puts in the protected queue field. Most
 * Player lookups reduce to the queue's current item, so index, previous and jump requests return
 * the current song or source. Moving forward goes through onPlayStart, which each subclass uses to
 * advance the queue and call onSourceChanged; that call, not the returned value, starts the next
 * song. Until queue is set, song lookups return null, messages 21 and 22 are ignored and a skip
 * does nothing but record the end reason.
 */
package com.netease.cloudmusic.module.player.playback;

import android.content.Intent;
import android.os.Message;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.offline.MusicQueue;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.PlayService;

import java.io.Serializable;
import java.util.List;

/**
 * A radio: songs come one after another from a MusicQueue, with no going back. Skipping or the
 * end of a song calls onPlayStart, which advances the queue and calls onSourceChanged; that plays
 * the new head (playCurrent) or fetches more. Messages 21 and 22 like and trash the current song.
 */
public abstract class AbstractRadioPlayList extends BasePlayer<MusicInfo> {

    /**
     * Null until the subclass sets it (FmPlayer does in its constructor); every null check below
     * turns a call into a no-op or a null result.
     */
    protected MusicQueue queue;
    /**
     * Three-valued per Player.onPlayEnd: null interrupted, true by the user, false at the end of
     * the track; onPlayEnd and setEndReason both just overwrite it.
     */
    private Boolean endReason;

    public AbstractRadioPlayList(PlayService service, int playerType) {
        super(service, playerType);
    }

    /** The queue's head changed: play it, or fetch songs when the queue is empty. */
    protected abstract void onSourceChanged();

    /** The play state changed (1 stopped, 2 paused, 3 playing). */
    public abstract void handleAction(int state);

    /** The current song ends after playedMs; the queue moves on. */
    protected abstract void onPlayStart(int playedMs, boolean autoPlayNext);

    protected abstract void collectSong(int sourceId);

    protected abstract void dislikeSong(int sourceId);

    protected void stopPlayback() {
        service.stopPlay();
    }

    @Override
    public void handleStateChange(int state) {
        // The base class handles the state first, so handleAction sees a player already updated
        // for the new state.
        super.handleStateChange(state);
        handleAction(state);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Like and trash need a queue to take the current song from; before one exists both
        // messages are dropped.
        if (queue != null) {
            switch (msg.what) {
                case 21:
                    collectSong(msg.arg1);
                    break;
                case 22:
                    dislikeSong(msg.arg1);
                    break;
            }
        }
    }

    @Override
    public IDataSource getNextDataSourceByQuality(boolean fromUser) {
        // A skip and a natural end both pass through here; fromUser is kept as the end reason
        // before the queue moves.
        setEndReason(fromUser);
        if (queue != null) {
            onPlayStart(getPlayPosition(), true);
        }
        // Null because onPlayStart has already made the subclass start the next song through
        // onSourceChanged, so the caller gets no source to play.
        return null;
    }

    @Override
    public IDataSource getPrevDataSourceByQuality(boolean fromUser) {
        // No going back on a radio: previous replays the current source.
        return getCurrentDataSource();
    }

    @Override
    public IDataSource getDataSource(boolean forward) {
        // Forward counts as a user's skip (fromUser true); backward stays on the current song.
        return forward ? getNextDataSourceByQuality(true) : getCurrentDataSource();
    }

    @Override
    public IDataSource getDataSourceAt(int index) {
        return getCurrentDataSource();
    }

    @Override
    public IDataSource getPreloadDataSource(boolean forward) {
        return null;
    }

    @Override
    public Object getPlayInfo() {
        return getCurrentMusic();
    }

    @Override
    public List<MusicInfo> getPlaylist() {
        return queue != null ? queue.getQueue() : null;
    }

    @Override
    public MusicInfo getCurrentMusic() {
        return queue != null ? queue.getCurrent() : null;
    }

    @Override
    public MusicInfo getCurrentItem() {
        return getCurrentMusic();
    }

    @Override
    public int getCurrentIndex() {
        // The current song is always the queue's head, so its index is always 0.
        return 0;
    }

    @Override
    public int getPlayType() {
        return getPlayerType();
    }

    @Override
    public MusicInfo getNextMusic() {
        return queue != null ? queue.getNext() : null;
    }

    @Override
    public MusicInfo getPreviousMusic() {
        return null;
    }

    @Override
    public MusicInfo moveToNextMusic() {
        if (queue == null) {
            return null;
        }
        // Advances without calling onSourceChanged, so nothing starts playing here, unlike
        // getNextDataSourceByQuality.
        queue.advance();
        return queue.getCurrent();
    }

    @Override
    public MusicInfo moveToPreviousMusic() {
        return getCurrentMusic();
    }

    @Override
    public void play(PlayExtraInfo extraInfo, int position) {
        // The extra info and position are ignored; onSourceChanged either plays the head or starts
        // a fetch.
        onSourceChanged();
    }

    @Override
    public boolean isPlaying() {
        // Needs both a current song and a service player that is not idle.
        return getCurrentMusic() != null && !PlayService.isPlayerIdle();
    }

    @Override
    public void pause() {
        // Pausing stops the service's playback through the overridable stopPlayback.
        stopPlayback();
    }

    @Override
    public Player createSource(Serializable data, PlayExtraInfo extraInfo, int playMode, int position,
            int seekPosition, boolean autoPlay) {
        return startPlayList(data, extraInfo, playMode, position, seekPosition, autoPlay);
    }

    @Override
    public Player startPlayList(Serializable content, PlayExtraInfo extraInfo, int playMode, int position,
            int seekPosition, boolean autoPlay) {
        // Content, mode, position and seek are not used; the same instance is reused, and only
        // autoPlay starts playback.
        if (autoPlay) {
            onSourceChanged();
        }
        return this;
    }

    @Override
    public void onPlayEnd(Boolean byPlayEnded) {
        endReason = byPlayEnded;
    }

    @Override
    public void setEndReason(Boolean endReason) {
        this.endReason = endReason;
    }

    public Boolean getEndReason() {
        return endReason;
    }

    @Override
    public void setPosition(int position) {
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
    }

    @Override
    protected String resolveSourcePath(MusicInfo info, int bitrate) {
        return null;
    }

    @Override
    public void release() {
        // The base class is released before the queue, whose release lets a subclass queue cancel
        // its own pending work.
        super.release();
        if (queue != null) {
            queue.release();
        }
    }
}
