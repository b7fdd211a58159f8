/*
 * Routes each Player call either to the wrapped normal player or to a car-mode radio source,
 * choosing per call with isCarModeActive: car mode counts as active only while a radio source
 * exists and the service's play type is 8. The radio source is created on the first enterCarMode
 * and reused on later entries until exitCarMode is asked to clear its cache. handleMessage is
 * where modes usually switch: messages 135 and 136 change mode first, and the same message then
 * goes to whichever side is active after the switch. startPlayList, onPlayStateChanged and
 * registerReceiver skip the check and always go to the normal player.
 */
package com.netease.cloudmusic.module.player.playback;

import android.content.Intent;
import android.os.Message;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.LogWriter;

import java.io.Serializable;
import java.util.List;

public class CarModeProxy implements Player {

    /**
     * Null until the first enterCarMode and again after exitCarMode with clearCache; while it is
     * null, isCarModeActive is false and routed calls go to delegate.
     */
    protected CarModeRadioSource carModePlayer = null;

    private Player delegate;
    private PlayService service;
    /**
     * Set once in the constructor, not on each enterCarMode, so logCarModeExit measures from the
     * proxy's creation.
     */
    private long startTime;

    public CarModeProxy(Player player, PlayService service) {
        delegate = player;
        this.service = service;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Logs whole seconds since construction, truncated by integer division: 90,500 ms elapsed
     * gives 90.
     */
    public void logCarModeExit() {
        LogWriter.logWithArgs("carmode", "type", "out", "time", (System.currentTimeMillis() - this.startTime) / 1000);
    }

    public Player getDelegate() {
        return delegate;
    }

    public void enterCarMode() {
        // 8 is the car mode play type
        if (this.carModePlayer == null) {
            // Reused across entries, so radios loaded in an earlier car-mode session stay queued
            // unless exitCarMode cleared them.
            this.carModePlayer = new CarModeRadioSource(this.service, 8);
        }
        // The play type is set before playCurrent, so any call that reaches this proxy during
        // playCurrent is already routed to the car-mode source.
        this.service.setPlayType(8);
        this.carModePlayer.playCurrent();
    }

    /**
     * Stops playback, then optionally hands the play type back to the delegate's, which makes
     * isCarModeActive false. With clearCache the radio source cancels its pending loads and drops
     * its pages, and the reference is released so the next entry builds a fresh source; without it
     * the service is told the current music instead, which comes from whichever side is active
     * after the play type change.
     */
    public void exitCarMode(boolean clearCache, boolean backToNormal) {
        if (this.service != null) {
            this.service.stopPlay();
        }
        if (backToNormal) {
            this.service.setPlayType(this.delegate.getPlayType());
        }
        if (clearCache) {
            if (this.carModePlayer != null) {
                this.carModePlayer.createCacheListener();
                this.carModePlayer = null;
            }
        } else {
            this.service.notifyMusicChanged(getCurrentMusic(), 0);
        }
    }

    /**
     * A kept radio source takes calls only while the service's play type is 8, so changing the
     * play type alone sends calls back to the delegate without discarding loaded radios.
     */
    private boolean isCarModeActive() {
        return carModePlayer != null
                && this.service.getPlayType() == 8;
    }

    @Override
    public IDataSource getCurrentDataSource() {
        if (isCarModeActive()) {
            return this.carModePlayer.getCurrentDataSource();
        } else {
            return this.delegate.getCurrentDataSource();
        }
    }

    @Override
    public IDataSource getNextDataSource() {
        if (isCarModeActive()) {
            return this.carModePlayer.getNextDataSource();
        } else {
            return this.delegate.getNextDataSource();
        }
    }

    @Override
    public IDataSource getDataSourceAt(int index) {
        if (isCarModeActive()) {
            return this.carModePlayer.getDataSourceAt(index);
        } else {
            return this.delegate.getDataSourceAt(index);
        }
    }

    @Override
    public IDataSource getDataSource(boolean forward) {
        if (isCarModeActive()) {
            return this.carModePlayer.getDataSource(forward);
        } else {
            return this.delegate.getDataSource(forward);
        }
    }
    @Override
    public IDataSource getPreloadDataSource(boolean forward) {
        if (isCarModeActive()) {
            return this.carModePlayer.getPreloadDataSource(forward);
        } else {
            return this.delegate.getPreloadDataSource(forward);
        }
    }

    /**
     * In car mode the play info is the current Program object rather than the delegate's value; it
     * is null until a program has been loaded.
     */
    @Override
    public Object getPlayInfo() {
        if (isCarModeActive()) {
            return this.carModePlayer.createKeyGenerator();
        } else {
            return this.delegate.getPlayInfo();
        }
    }

    @Override
    public List<MusicInfo> getPlaylist() {
        if (isCarModeActive()) {
            return this.carModePlayer.getPlaylist();
        } else {
            return this.delegate.getPlaylist();
        }
    }

    @Override
    public MusicInfo getCurrentMusic() {
        if (isCarModeActive()) {
            return this.carModePlayer.getCurrentMusic();
        } else {
            return this.delegate.getCurrentMusic();
        }
    }

    @Override
    public int getCurrentIndex() {
        if (isCarModeActive()) {
            return this.carModePlayer.getCurrentIndex();
        } else {
            return this.delegate.getCurrentIndex();
        }
    }

    @Override
    public int getPlayType() {
        if (isCarModeActive()) {
            return this.carModePlayer.getPlayType();
        } else {
            return this.delegate.getPlayType();
        }
    }

    @Override
    public MusicInfo getNextMusic() {
        if (isCarModeActive()) {
            return this.carModePlayer.getNextMusic();
        } else {
            return this.delegate.getNextMusic();
        }
    }

    @Override
    public MusicInfo getPreviousMusic() {
        if (isCarModeActive()) {
            return this.carModePlayer.getPreviousMusic();
        } else {
            return this.delegate.getPreviousMusic();
        }
    }

    @Override
    public MusicInfo getNextRadioMusic() {
        if (isCarModeActive()) {
            return this.carModePlayer.getNextRadioMusic();
        } else {
            return this.delegate.getNextRadioMusic();
        }
    }

    @Override
    public MusicInfo getPrefetchMusic() {
        if (isCarModeActive()) {
            return this.carModePlayer.getPrefetchMusic();
        } else {
            return this.delegate.getPrefetchMusic();
        }
    }

    /**
     * In car mode play, pause and isPlaying reach the radio source, whose play and pause are empty
     * and whose isPlaying returns false.
     */
    @Override
    public void play(PlayExtraInfo extraInfo, int position) {
        if (isCarModeActive()) {
            this.carModePlayer.play(extraInfo, position);
        } else {
            this.delegate.play(extraInfo, position);
        }
    }

    @Override
    public boolean isPlaying() {
        if (isCarModeActive()) {
            return this.carModePlayer.isPlaying();
        } else {
            return this.delegate.isPlaying();
        }
    }

    @Override
    public void pause() {
        if (isCarModeActive()) {
            this.carModePlayer.pause();
        } else {
            this.delegate.pause();
        }
    }

    /**
     * Returns null in both modes; neither side's createSource is reached through the proxy.
     */
    @Override
    public Player createSource(Serializable data, PlayExtraInfo extraInfo, int playMode, int position, int seekPosition, boolean autoPlay) {
        return null;
    }

    @Override
    public void onPlayEnd(Boolean byPlayEnded) {
        if (isCarModeActive()) {
            this.carModePlayer.onPlayEnd(byPlayEnded);
        } else {
            this.delegate.onPlayEnd(byPlayEnded);
        }
    }

    @Override
    public void setPosition(int position) {
        if (isCarModeActive()) {
            this.carModePlayer.setPosition(position);
        } else {
            this.delegate.setPosition(position);
        }
    }

    /**
     * The switch runs before dispatch, so message 135 is itself handled by the radio source, and
     * 136 by the delegate unless the delegate's own play type is 8.
     */
    @Override
    public void handleMessage(Message msg) {
        // 135: enter car mode, 136: leave car mode
        switch (msg.what) {
            case 135:
                enterCarMode();
                break;
            case 136:
                exitCarMode(false, true);
                break;
        }

        if (isCarModeActive()) {
            this.carModePlayer.handleMessage(msg);
        } else {
            this.delegate.handleMessage(msg);
        }
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        if (isCarModeActive()) {
            this.carModePlayer.onStartCommand(intent, flags, startId);
        } else {
            this.delegate.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Only the active side is released: in car mode the radio source's empty release runs and the
     * delegate is left untouched.
     */
    @Override
    public void release() {
        if (isCarModeActive()) {
            this.carModePlayer.release();
        } else {
            this.delegate.release();
        }
    }

    @Override
    public IDataSource getDataSourceForBitrate(int bitrate) {
        return isCarModeActive() ? carModePlayer.getDataSourceForBitrate(bitrate) : delegate.getDataSourceForBitrate(bitrate);
    }

    @Override
    public IDataSource getNextDataSourceByQuality(boolean fromUser) {
        return isCarModeActive() ? carModePlayer.getNextDataSourceByQuality(fromUser) : delegate.getNextDataSourceByQuality(fromUser);
    }

    @Override
    public IDataSource getPrevDataSourceByQuality(boolean fromUser) {
        return isCarModeActive() ? carModePlayer.getPrevDataSourceByQuality(fromUser) : delegate.getPrevDataSourceByQuality(fromUser);
    }

    /**
     * Always goes to the delegate, even in car mode, and returns the delegate's result; the radio
     * source's startPlayList, which returns itself, is never reached from here.
     */
    @Override
    public Player startPlayList(Serializable content, PlayExtraInfo extraInfo, int playMode, int position, int seekPosition, boolean autoPlay) {
        return delegate.startPlayList(content, extraInfo, playMode, position, seekPosition, autoPlay);
    }

    @Override
    public void setEndReason(Boolean endReason) {
        if (isCarModeActive()) {
            carModePlayer.setEndReason(endReason);
        } else {
            delegate.setEndReason(endReason);
        }
    }

    @Override
    public void saveSeekPosition(int position) {
        if (isCarModeActive()) {
            carModePlayer.saveSeekPosition(position);
        } else {
            delegate.saveSeekPosition(position);
        }
    }

    @Override
    public boolean isRestricted() {
        return isCarModeActive() ? carModePlayer.isRestricted() : delegate.isRestricted();
    }

    /**
     * Unlike most calls, this one and registerReceiver have no mode check and reach the delegate
     * even while car mode is active.
     */
    @Override
    public void onPlayStateChanged(PlayExtraInfo extraInfo, int newPlayerType) {
        delegate.onPlayStateChanged(extraInfo, newPlayerType);
    }

    @Override
    public void registerReceiver() {
        delegate.registerReceiver();
    }

    /**
     * In car mode state changes go to the radio source, whose handleStateChange is empty, so the
     * delegate does not see them until car mode ends.
     */
    @Override
    public void handleStateChange(int state) {
        if (isCarModeActive()) {
            this.carModePlayer.handleStateChange(state);
        } else {
            this.delegate.handleStateChange(state);
        }
    }
}
