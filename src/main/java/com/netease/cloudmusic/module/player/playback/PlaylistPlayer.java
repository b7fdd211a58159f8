/*
 * Runs a playback queue held in a PlayList that subclasses build in createDataSource.
 * startPlayList replaces the list and, on autoPlay, saves a copy to disk and starts a listening
 * log request, both in the background. Saves are ordered by the static lastUpdateTime stamp and a
 * class-level lock, so an older pending save is skipped once a newer one is stamped. Skips store
 * an end reason that onPlayEnd passes to logPlay when the track ends without an explicit reason.
 */
package com.netease.cloudmusic.module.player.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.module.player.playlist.PlayList;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for players backed by a PlayList. The playlist field is null before startPlayList and
 * after release(), and the accessors below do not check for that.
 */
public abstract class PlaylistPlayer<T> extends BasePlayer<T> {

    /**
     * Holds only the latest log request; starting a new one cancels this one.
     */
    private HearingLogTask hearingLogTask;
    private PlaylistCacheTask cacheTask;
    protected PlayList<T> playlist;
    private Boolean endReason;
    /**
     * Shared by every instance. It starts at Long.MAX_VALUE, and startCacheTask sets it before
     * each execution.
     */
    protected static long lastUpdateTime = Long.MAX_VALUE;

    private class HearingLogTask extends NeteaseAsyncTask<Long,Void,Void> {
        private Boolean endReason;

        public HearingLogTask(Context context, Boolean endReason) {
            super(context);
            this.endReason = endReason;
        }

        @Override
        protected Void runInBackground(Long... sourceIds) {
            try {
                if (endReason == null) {
                    ApiClient.getInstance().logHearingInterrupt(sourceIds[0]);
                } else if (endReason) {
                    ApiClient.getInstance().logHearingUi(sourceIds[0]);
                } else {
                    ApiClient.getInstance().logHearingPlayEnd(sourceIds[0]);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onResult(Void result) {

        }
    }

    class PlaylistCacheTask extends NeteaseAsyncTask<Serializable, Void, Void> {
        /**
         * Mode 0 writes params[0]; mode 1 deletes the saved copy; params[1] is the request's
         * timestamp.
         */
        private int mode = 0;

        public PlaylistCacheTask(int mode, Context context) {
            super(context);
            this.mode = mode;
        }

        @Override
        protected Void runInBackground(Serializable... params) {
            // Skips stale work. For example, task A is stamped 100, task B then stamps 105, and
            // when A runs, 105 > 100 makes it skip.
            if (isCancelled() || lastUpdateTime > (Long) params[1]) {
                logTag("earlier update option canceled");
            } else {
                // Locking on the class serializes writes and deletes across all instances.
                synchronized (PlaylistCacheTask.class) {
                    if (mode == 0) {
                        if (params[0] != null) {
                            NeteaseMusicUtils.writeCacheObject(context, params[0],
                                    "player_playlist_content_cache");
                        }
                    } else if (mode == 1) {
                        NeteaseMusicUtils.deleteCacheObject(context, "player_playlist_content_cache");
                    }
                }
            }

            return null;
        }

        @Override
        protected void onResult(Void result) {

        }
    }

    public PlaylistPlayer(PlayService service, int playerType) {
        super(service, playerType);
    }

    public PlaylistPlayer(PlayService service, Serializable content, PlayExtraInfo extraInfo, int type, int playMode,
            int position, int seekPosition, boolean autoPlay) {
        super(service, type);
        // Runs before the subclass constructor body and field initializers, so createDataSource
        // must not depend on subclass fields.
        startPlayList(content, extraInfo, playMode, position, seekPosition, autoPlay);
    }

    @Override
    public Player startPlayList(Serializable content, PlayExtraInfo extraInfo, int playMode, int position,
            int seekPosition, boolean autoPlay) {
        // The whole list is replaced; saving and logging happen only on autoPlay.
        playlist = createDataSource(content, extraInfo, playMode, position);

        if (autoPlay) {
            cachePlaylist();
            logHearingInfo(extraInfo);
        }

        return this;
    }

    public abstract PlayList createDataSource(Serializable content, PlayExtraInfo extraInfo, int playMode,
            int position);

    public void resetPlaylist() {
        // Stops playback, sends callback 310, empties the list, then deletes the saved copy.
        service.stopPlay();

        sendToService(310, 0, 0, null);
        if (playlist != null) {
            playlist.clear();
        }
        cacheEmptyPlaylist();
    }

    @Override
    public T getCurrentItem() {
        return playlist.getCurrent();
    }

    @Override
    public int getCurrentIndex() {
        return playlist.getIndex();
    }

    @Override
    public Object getPlayInfo() {
        return getCurrentItem();
    }

    public List<T> getItems() {
        return playlist.getItems();
    }

    protected List<T> createCacheListener() {
        // Returns the live list without copying it.
        return getItems();
    }

    /*
     * The program list's names for the queue steps: the current song, the next and previous
     * neighbours without moving, then a move forward and a move back.
     */

    public MusicInfo getCurrentSong() {
        return getCurrentMusic();
    }

    public MusicInfo getNextSong() {
        return getNextMusic();
    }

    public MusicInfo getPreviousSong() {
        return getPreviousMusic();
    }

    public MusicInfo getAfterSong() {
        return moveToNextMusic();
    }

    public MusicInfo getLoopSong() {
        return moveToPreviousMusic();
    }

    protected void cachePlaylist() {
        startCacheTask(0, getItems());
    }

    protected void cacheEmptyPlaylist() {
        startCacheTask(1, null);
    }

    private void startCacheTask(int mode, List<T> list) {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask(mode, service);
        long time = System.currentTimeMillis();
        lastUpdateTime = time;
        // The list is copied so later queue changes do not reach the background write; null
        // becomes an empty list, which mode 1 ignores.
        cacheTask.doExecute(new ArrayList<>(list != null ? list : new ArrayList<T>()), time);
    }

    @Override
    public void handleMessage(Message msg) {
        // The base class handles message 260 first. For 300 and 290, obj must be a Long track id,
        // or the cast throws ClassCastException.
        super.handleMessage(msg);

        if (msg.obj instanceof Intent) {
            Intent intent = (Intent) msg.obj;
        }

        switch (msg.what) {
            case 300:
                playMusic(new MusicInfo(((Long) msg.obj).longValue()));
                break;

            case 290:
                removeMusic(new MusicInfo(((Long) msg.obj).longValue()));
                break;

            case 280:
                handleEvent(msg.obj);
                break;

            case 310:
                resetPlaylist();
                break;
        }
    }

    public abstract void playMusic(MusicInfo info);

    /** Logs the play of the current item as it ends (see describeEndReason). */
    public abstract void logPlay(Boolean endReason);

    public boolean isShuffle() {
        return service.getPlayMode() == NeteaseMusicUtils.PLAY_MODE_RANDOM;
    }

    @Override
    public void onPlayEnd(Boolean byPlayEnded) {
        // without a reason, the one set by the last skip or switch
        logPlay(byPlayEnded != null ? byPlayEnded : endReason);
    }

    @Override
    public void setEndReason(Boolean endReason) {
        this.endReason = endReason;
    }

    @Override
    public IDataSource getDataSourceAt(int index) {
        // An index out of range leaves the selection unchanged, and the current track's source is
        // still returned.
        List<T> items = playlist.getItems();
        if (index >= 0 && index < items.size()) {
            playlist.select(items.get(index));
        }
        return getCurrentDataSource();
    }

    @Override
    public IDataSource getDataSource(boolean forward) {
        return fetchDataSource(forward);
    }

    @Override
    public IDataSource getPreloadDataSource(boolean forward) {
        // Looks at a neighbour without moving the queue; online availability doubles as the
        // exact-bitrate flag.
        return prepareDataSource(forward ? getNextMusic() : getPreviousMusic(), getTargetBitrate(), isOnlinePlayAllowed());
    }

    @Override
    public void play(PlayExtraInfo extraInfo, int position) {
        List<T> items = playlist.getItems();
        if (position >= 0 && position < items.size()) {
            playlist.select(items.get(position));
        }
        playCurrent();
    }

    @Override
    public boolean isPlaying() {
        return getCurrentMusic() != null && !PlayService.isPlayerIdle();
    }

    @Override
    public void pause() {
        PlayService.pauseStatic();
    }

    @Override
    public Player createSource(Serializable data, PlayExtraInfo extraInfo, int playMode, int position,
            int seekPosition, boolean autoPlay) {
        return startPlayList(data, extraInfo, playMode, position, seekPosition, autoPlay);
    }

    /**
     * The position to resume from when the queue is restored (see saveSeekPosition).
     */
    @Override
    public void setPosition(int position) {
        saveSeekPosition(position);
    }

    @Override
    public int getPlayType() {
        return getPlayerType();
    }

    public MusicInfo removeMusic(MusicInfo info) {

        // The previous track counts only while the player is busy, so removing from an idle queue
        // never restarts playback.
        MusicInfo old = PlayService.isPlayerIdle() ? null : getCurrentMusic();

        MusicInfo current = playlist.removeSong(info);
        logTag("After Removed New CurrentMusic Name:" + (current == null ? " Null" : current.getMusicName()));
        // A null result with an empty list resets everything, including the saved copy.
        if (current == null) {
            if (playlist.size() == 0) {
                resetPlaylist();
            }
            return null;
        }

        int index = getCurrentIndex();
        sendToService(290, index,
                PlayService.getPlaybackState(), current);

        // Playback restarts only if the playing track changed; an idle player just announces the
        // new current track.
        if (old != null && current.getId() != old.getId()) {
            playCurrent();
        } else if (PlayService.isPlayerIdle()) {
            notifyMusicChanged(current, 0);
        }

        cachePlaylist();

        // Returns the argument, not the new current track.
        return info;
    }

    public abstract void handleEvent(Object event);

    private void logHearingInfo(PlayExtraInfo extraInfo) {
        if (extraInfo != null) {
            logTag("logHearingInfoFromNewPlay: " + extraInfo.getSourceName()
                    + " type: " + extraInfo.getSourceType());
            // Source type 9 is logged through the interrupt endpoint and type 1 through the "ui"
            // endpoint; any other type logs nothing.
            if (extraInfo.getSourceType() == 9) {
                startHearingLog(null, extraInfo.getSourceId());
            } else if (extraInfo.getSourceType() == 1) {
                startHearingLog(true, extraInfo.getSourceId());
            } else if (extraInfo.getSourceType() == 2) {
            }
        }
    }

    private void startHearingLog(Boolean endReason, long sourceId) {
        if (hearingLogTask != null) {
            hearingLogTask.cancel(true);
        }
        hearingLogTask = new HearingLogTask(service, endReason);
        hearingLogTask.doExecute(sourceId);
    }

    @Override
    public void release() {
        // The base release runs first because saving the seek position reads the current track
        // from the playlist, which is nulled below.
        super.release();

        if (hearingLogTask != null) {
            hearingLogTask.cancel(true);
            hearingLogTask = null;
        }

        if (playlist != null) {
            playlist.clear();
            playlist = null;
        }
    }

    /**
     * A single object of clazz becomes a one-item list and an ArrayList is copied; anything else,
     * or null, gives an empty list.
     */
    protected ArrayList<T> toList(Class<T> clazz, Object content) {
        ArrayList<T> list = new ArrayList<T>();
        if (content != null) {
            if (clazz.isAssignableFrom(content.getClass())) {
                list.add((T) content);
            } else if (content instanceof ArrayList) {
                list.addAll((ArrayList) content);
            }
        }
        return list;
    }

    protected PlayExtraInfo getCurrentSource() {
        MusicInfo info = getCurrentMusic();
        return info != null ? info.getMusicSource() : null;
    }

    protected String describeEndReason(Boolean endReason) {
        // A null reason maps to "interrupt", true to "ui" and false to "playend".
        return endReason == null ? "interrupt" : (endReason ? "ui" : "playend");
    }
}
