/*
 * Plays tracks through DlnaHelper rather than a local player, implementing Playback with an int
 * state: 3 while playing, 2 when paused, and 1 after stop or a failed play. play subscribes
 * through dlnaHelper and builds a URL for the track. On success it holds a partial wake lock and a
 * Wi-Fi lock until pause or stop. A seek requested before play is kept in seekPosition, reported
 * as the current position, and applied once play succeeds. State notifications from play, pause
 * and stop fire only when the state actually changes, while resume always notifies.
 */
package com.netease.cloudmusic.module.player.dlna;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.module.player.datasource.FileDataSource;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.MusicProxyServer;
import com.netease.cloudmusic.utils.dlna.DlnaHelper;

public class DlnaPlayback implements Playback {
    private DlnaHelper dlnaHelper;
    private volatile IDataSource dataSource;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Stays 0 until the first transition; setState writes it without notifying the callback.
     */
    private int state = 0;
    private Callback callback;
    /**
     * Pending seek in ms, where 0 means none, so a seek to exactly 0 cannot be held here.
     */
    private volatile int seekPosition;

    public DlnaPlayback(PlayService playService, DlnaHelper dlnaHelper) {
        this.dlnaHelper = dlnaHelper;
        wifiLock = ((WifiManager) playService.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "NeteaseMusicWifiLockDlna");
        PowerManager pm = (PowerManager) playService.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, NeteaseAudioPlayer.class.getName());
        wakeLock.setReferenceCounted(false);
    }

    /**
     * The isHeld checks acquire each lock at most once and release it only if held, so this may be
     * called repeatedly.
     */
    private void acquireLocks(boolean acquired) {
        if (acquired && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!acquired && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (acquired && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!acquired && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public void stop(boolean notifyListeners) {
        // On the main thread the DlnaHelper calls are handed to NeteaseAsyncTask, and elsewhere
        // they run inline; either way the state and locks below change at once, before a
        // background stop finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    dlnaHelper.unsubscribe();
                    dlnaHelper.stop();
                }
            });
        } else {
            dlnaHelper.unsubscribe();
            dlnaHelper.stop();
        }
        seekPosition = 0;
        int oldState=state;
        state = 1;
        if (notifyListeners && callback != null&&oldState!=state) {
            callback.onStateChanged2(state);
        }
        acquireLocks(false);
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        return state == 3;
    }

    @Override
    public boolean isPaused() {
        return state == 2;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // While a seek is pending, its target is reported instead of the position from dlnaHelper.
        if (seekPosition > 0) {
            return seekPosition;
        }
        return dlnaHelper.getPosition();
    }

    @Override
    public void setSeekPosition(int timeInMs) {
        seekPosition = timeInMs;
    }

    @Override
    public void play(IDataSource source) {
        int oldState= state;
        dataSource = source;
        // Stops a track that is still playing before subscribing and starting the new one.
        if (dlnaHelper.isPlaying()) {
            dlnaHelper.stop();
        }
        dlnaHelper.subscribe();
        String uri = source.getUri();
        String playUrl = "";
        // Local files go out as a MusicProxyServer proxy URL. Other sources go out as an outer song
        // URL built from the matched music id.
        if (source instanceof FileDataSource) {
            playUrl = MusicProxyServer.getInstance().getProxyUrl(uri);
        } else {
            playUrl = AccountBindingHelper.buildOuterSongUrl(source.getMusicInfo().getMatchedMusicId());
        }
        MusicInfo musicInfo = source.getMusicInfo();
        // onMusicStart fires before dlnaHelper.play, so it is sent even when play then fails.
        if (callback != null) {
            callback.onMusicStart(source.getMusicInfo());
        }
        Log.d("DlnaPlayback", ">>>begin play:" + musicInfo.getMusicName());
        if (!dlnaHelper.play(musicInfo.getId(), musicInfo.getMusicName(), musicInfo.getSingerName(),
                musicInfo.getAlbumName(), musicInfo.getAlbum().getImage(), musicInfo.getDuration(),
                playUrl)) {
            Log.e("DlnaPlayback", ">>>dlan play fail");
            // Failure sets state 1 without onStateChanged2; callers learn of it through onError(1,
            // id).
            state = 1;
            acquireLocks(false);
            if (callback != null) {
                callback.onError(1, source.getMusicInfoId());
            }
        } else {
            Log.d("DlnaPlayback", ">>>play success");
            acquireLocks(true);
            state = 3;
            if (callback != null&&oldState!=state) {
                callback.onStateChanged2(state);
            }
            // Applies a seek requested before play, then clears it so getCurrentPosition asks
            // dlnaHelper again.
            if (seekPosition > 0) {
                seekTo(seekPosition);
                seekPosition = 0;
            }
        }
    }

    @Override
    public void resume() {
        dlnaHelper.resume();
        state = 3;
        // Unlike pause, resume notifies even if already playing.
        if (callback != null) {
            callback.onStateChanged2(state);
        }
        acquireLocks(true);
    }

    @Override
    public void pause() {
        int oldState=state;
        dlnaHelper.pause();
        state = 2;
        if (callback != null&&oldState!=state) {
            callback.onStateChanged2(state);
        }
        acquireLocks(false);
    }

    @Override
    public void seekTo(int timeInMs) {
        dlnaHelper.seek(timeInMs);
    }

    @Override
    public IDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Callback getCallback() {
        return callback;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases any locks still held when the object is collected without a stop or pause.
        acquireLocks(false);
    }
}
