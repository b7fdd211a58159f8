/*
 * Runs the player as an Android service whose own HandlerThread owns a PlayerHandler, so commands
 * are handled there one at a time. Commands arrive as startService actions, AIDL calls through the
 * binder, or Playback, HttpDataSource and DlnaController callbacks. The queue (playerManager) and
 * the output (playback) are statics. The static queries read them directly when called in the
 * service's own process and otherwise ask PlayHelper, which goes through the binder. Results flow
 * back out through sendCallbackMessage to the notification receiver and the one registered
 * PlayControlCallback. onCreate must run first, because it sets the pid, the thread and the
 * handlers that the rest relies on.
 */
package com.netease.cloudmusic.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.aidl.PlayController;
import com.netease.cloudmusic.aidl.PlayControlCallback;
import com.netease.cloudmusic.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.RadioPlayRecordDao;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.DlnaDevice;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.module.floatlyric.FloatLyricManager;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.module.player.cache.MusicCacheStore;
import com.netease.cloudmusic.module.player.datasource.FileDataSource;
import com.netease.cloudmusic.module.player.datasource.HttpDataSource;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.module.player.dlna.DlnaPlayback;
import com.netease.cloudmusic.module.player.dlna.LocalPlayback;
import com.netease.cloudmusic.module.player.dlna.Playback;
import com.netease.cloudmusic.module.player.dlna2.DlnaController;
import com.netease.cloudmusic.module.player.dlna2.PlayerNotificationReceiver;
import com.netease.cloudmusic.module.player.dlna2.SongUrlInfoCache;
import com.netease.cloudmusic.module.player.playback.BasePlayer;
import com.netease.cloudmusic.module.player.playback.CarModeProxy;
import com.netease.cloudmusic.module.player.playback.Player;
import com.netease.cloudmusic.module.player.playback.ProgramPlayList;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlayHelper;
import com.netease.cloudmusic.utils.ResourcePlayHelper;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.MusicProxyServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayService extends Service implements Playback.Callback, HttpDataSource.Listener,
        DlnaController.Listener {
    /**
     * Set in onCreate and compared by isCurrentProcess with the caller's pid. In a process where
     * the service never started it stays 0, which no real pid matches, so every static query there
     * goes to PlayHelper.
     */
    private static int servicePid;
    private PlayerHandler playerHandler;
    /**
     * Set by the sleep-timer runnable when play should end after the current song. onCompletion
     * then stops instead of advancing, and clearAutoCloseFlag resets it on every pause, stop, next
     * or previous.
     */
    private static boolean autoCloseFlag = false;
    /**
     * Current queue and player. It is null until setPlayResource builds one and again after
     * onDestroy. It is static so the static queries and the binder can read it, and getManagerType
     * reports 3 while it is null.
     */
    private static Player playerManager;
    /**
     * Type the service last set up. It starts at 3, the value getManagerType gives with no player.
     * setPlayResource overwrites it before the new player is built, so during construction it
     * already names the new type.
     */
    private int playType = 3;
    private int playMode = 0;
    /**
     * Built in onCreate with the no-argument Handler constructor, so it posts to the looper of the
     * thread that ran onCreate. postToUi drops tasks while it is still null.
     */
    private Handler uiHandler = null;
    /**
     * Shares the player looper but carries only sleep-timer runnables. AUTOCLOSE_SETTING can
     * therefore cancel every pending timer with removeCallbacksAndMessages(null) without touching
     * queued player messages.
     */
    private Handler autoCloseHandler;
    private HandlerThread playerThread;
    /**
     * The single listener registered through the binder; a later registerListener replaces it
     * rather than adding a second one.
     */
    private PlayControlCallback callback;
    private PlayerNotificationReceiver mediaControl;
    /**
     * Output currently in use, either a LocalPlayback or a DlnaPlayback. switchPlayback replaces
     * it, and static queries such as isPlayerIdleCheck treat null as idle.
     */
    private static Playback playback;
    /**
     * True between handler messages 49 and 48. While it is false, sendCallbackMessage forwards
     * only codes 8, 6, 3, 51 and 400 to the AIDL callback.
     */
    private boolean active;
    /**
     * Set by message 49 when arg1 is 1 and cleared by 48. It gates the lyric offset message 53 and
     * the extra play info that notifyMusicChanged sends.
     */
    private boolean progressEnabled;
    /**
     * Starts from PlayerNotificationReceiver.hasPlayerWidget and is updated by message 63.
     * Together with active it decides whether the once-a-second progress loop (message 62) keeps
     * running.
     */
    private boolean progressActive;
    /**
     * Set by message 47 from the text of its obj. onMusicInfo sends 47 back to listeners only
     * while it is true.
     */
    private boolean autoPlayEnabled;
    private DlnaController dlnaManager = new DlnaController();

    /**
     * Taken in onCreate. CLEAR_SONGURLINFO_CACHE clears it on the player thread, and a null check
     * there covers a clear that arrives before onCreate set it.
     */
    private SongUrlInfoCache songUrlCache;

    /**
     * Same as startPlayService; starting an already running service only delivers a fresh
     * onStartCommand with no action.
     */
    public static void start(Context context) {
        startPlayService(context);
    }

    public static void startPlayService(Context context) {
        context.startService(new Intent(context, PlayService.class));
    }

    public int getPlayMode() {
        return this.playMode;
    }

    public boolean isSingleLoopMode() {
        return playMode == NeteaseMusicUtils.PLAY_MODE_SINGLE;
    }

    /**
     * True only inside the process where onCreate ran; most public static queries below branch on
     * it to pick local statics or PlayHelper's remote call.
     */
    private static boolean isCurrentProcess() {
        return servicePid == android.os.Process.myPid();
    }

    /**
     * Returns null when no player exists (type 3). Otherwise it returns true in car mode or when
     * the current type differs from what. Example: with a program player (type 1), what 1 gives
     * false and what 2 gives true.
     */
    public static Boolean playStateOf(int what) {
        int type = getPlayerType();
        return type == 3 ? null : Boolean.valueOf(isCarMode() || type != what);
    }

    private static boolean isSongType() {
        return getManagerType() == 2;
    }

    /**
     * Follows the pattern of most public static queries here: local statics in the service
     * process, the matching PlayHelper call elsewhere. The binder method of the same name serves
     * the local half to other processes.
     */
    public static boolean isNoSourceOrSongPlayer() {
        return isCurrentProcess() ? isNoSourceOrSongType() : PlayHelper.getInstance().isRemoteNoSourceOrSongPlayer();
    }

    private static boolean isNoSourceOrSongType() {
        return (isNoSource() || isSongType());
    }

    /**
     * Songs can be queued to play next only when no program or FM is playing (types 3 and 2).
     */
    public static boolean canAddToNextPlay() {
        int type = getPlayerType();
        return type == 3 || type == 2;
    }

    public static int getPlayerType() {
        return isCurrentProcess() ? getManagerType() : PlayHelper.getInstance().getPlayerType();
    }

    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    /**
     * Reads the type from the manager itself, not from the playType field. 3 stands for no manager
     * at all.
     */
    private static int getManagerType() {
        return playerManager == null ? 3 : playerManager.getPlayType();
    }

    public static int getPlayState() {
        return getPlaybackState();
    }

    public static int getPlaybackState() {
        return isCurrentProcess() ? computePlaybackState() : PlayHelper.getInstance()
                .getRemotePlaybackState();
    }

    /**
     * Returns 3 while the local playback reports playing. The binder's getPlaybackState hands this
     * same value to other processes.
     */
    private static int computePlaybackState() {
        return hasActivePlayer() ? 3 : (getPlayingMusic() != null && !isPlayerIdleCheck()) ? 6 : 1;
    }

    public static boolean isProgramPlayer() {
        return isCurrentProcess() ? isProgramType() : PlayHelper.getInstance().isProgramPlayer();
    }

    private static boolean isProgramType() {
        return getPlayerType() == 1;
    }

    /**
     * Car mode means message 138 has wrapped playerManager in a CarModeProxy; message 137 unwraps
     * it again.
     */
    public static boolean isCarMode() {
        return isCurrentProcess() ? playerManager != null && playerManager instanceof CarModeProxy
                : PlayHelper.getInstance().isCarMode();
    }

    private static boolean isCarRadioType() {
        return getPlayerType() == 8;
    }

    public static boolean isSportFmPlayer() {
        return isCurrentProcess() ? isSportFmType() : PlayHelper.getInstance().isSportFmPlayer();
    }

    private static boolean isSportFmType() {
        return getPlayerType() == 7;
    }

    public static boolean isFmPlayer() {
        return isCurrentProcess() ? isFmType() : PlayHelper.getInstance()
                .isFmPlayer();
    }

    private static boolean isFmType() {
        return getPlayerType() == 6;
    }

    /**
     * No current music and nothing playing; the binder exposes it and isNoSourceOrSongType builds
     * on it.
     */
    private static boolean isNoSource() {
        return getPlayingMusic() == null && isPlayerIdleCheck();
    }

    public static boolean isPaused() {
        return isPlayerIdle();
    }

    public static boolean isPlayerIdle() {
        return isCurrentProcess() ? isPlayerIdleCheck() : PlayHelper.getInstance()
                .isRemotePlayerIdle();
    }

    /**
     * A null playback counts as idle, so the local checks answer before onCreate has created one.
     */
    private static boolean isPlayerIdleCheck() {
        return playback == null || !playback.isPlaying();
    }

    public static boolean isStopAfterCurrent() {
        return isPlayFlagSet();
    }

    /**
     * In other processes this asks PlayHelper. In the service it reads autoCloseFlag, which is
     * only true after the sleep timer fired during play with stop-after-complete turned on.
     */
    public static boolean isPlayFlagSet() {
        return isCurrentProcess() ? isAutoCloseSet() : PlayHelper.getInstance().isRemoteAutoCloseSet();
    }

    private static boolean isAutoCloseSet() {
        return autoCloseFlag;
    }

    public static boolean isPlayingOrBuffering() {
        return isPlaybackActive();
    }

    public static boolean isPlaybackActive() {
        return isCurrentProcess() ? hasActivePlayer() : PlayHelper.getInstance().hasRemoteActivePlayer();
    }

    public static boolean hasActivePlayer() {
        return !isPlayerIdleCheck();
    }

    public static boolean isRemotePlayer() {
        return isCurrentProcess() ? isDlnaPlayback() : PlayHelper.getInstance()
                .isRemoteDlnaPlayback();
    }

    private static boolean isDlnaPlayback() {
        return playback instanceof DlnaPlayback;
    }

    /**
     * While a DLNA device plays, the phone's volume keys change the device's volume.
     */
    public static boolean isVolumeControlEnabled() {
        return isRemotePlayer();
    }

    /**
     * Message 200 moves the DLNA volume one step (5) up or down.
     */
    public static void adjustVolume(boolean up) {
        NeteaseMusicApplication.getInstance().sendMessageToService(200, up ? 1 : 0, 0, null);
    }

    /**
     * Locally delegates to BasePlayer's static cache check; the binder exposes the same check for
     * other processes.
     */
    public static boolean hasCachedMusic(long id) {
        return isCurrentProcess() ? isCachedTrack(id) : PlayHelper.getInstance().hasCachedMusic(id);
    }

    private static boolean isCachedTrack(long id) {
        return BasePlayer.isCachedTrack(id);
    }

    /**
     * Reads the manager's current music, or null while no manager exists.
     */
    public static MusicInfo getPlayingMusic() {
        return isCurrentProcess() ? (playerManager != null ? playerManager.getCurrentMusic() : null)
                : PlayHelper.getInstance().getCurrentMusic();
    }

    public static boolean isPlayingProgram() {
        return getPlayingProgram() != null;
    }

    public static MusicInfo getCurrentMusicInfo() {
        return getPlayingMusic();
    }

    /**
     * Type 3 yields 0. Type 1 uses the playing program's id, and any other type, including 8, uses
     * the current music's id. A missing program or music also gives 0.
     */
    public static long getPlayingId() {
        long id = 0;
        int type = getPlayerType();
        if (type != 3) {
            if (type == 1) {
                Program program = getPlayingProgram();
                id = program == null ? 0 : program.getId();
            } else {
                MusicInfo info = getPlayingMusic();
                id = info == null ? 0 : info.getId();
            }
        }
        return id;
    }

    /**
     * Only types 1 and 8 carry programs. Type 1 needs a ProgramPlayList manager and reads its
     * playing program, and type 8 casts the manager's current object to Program. Every other type
     * returns null; remotely PlayHelper answers instead.
     */
    public static Program getPlayingProgram() {
        Program result = null;
        if (isCurrentProcess()) {
            final int type = getPlayerType();
            result = type == 1 && playerManager instanceof ProgramPlayList ? ((ProgramPlayList) playerManager)
                    .getPlayingProgram() : type == 8 && playerManager != null ? (Program) playerManager
                    .getCurrentObject() : null;
        } else {
            result = PlayHelper.getInstance().getCurrentProgram();
        }
        return result;
    }

    public static boolean isAlreadyPlaying(long currentId, PlayExtraInfo extraInfo) {
        return isSameSourceAndSong(currentId, extraInfo);
    }

    public static boolean isSamePlayingSource(long currentId, PlayExtraInfo extraInfo) {
        return isSameSourceAndSong(currentId, extraInfo);
    }

    /**
     * True only when both extras exist, the given id equals getPlayingId, and both the source id
     * and the source type match. If either extra is null the answer is false, even for the same
     * song.
     */
    public static boolean isSameSourceAndSong(long currentId, PlayExtraInfo extraInfo) {
        boolean isTheSameSourceAndSameSongCompareThePlayingMusic = false;
        PlayExtraInfo playingPlayExtraInfo = PlayService.getPlayExtraInfo();
        if (extraInfo != null && playingPlayExtraInfo != null) {
            logTag("isTheSameSourceAndSameSongCompareThePlayingMusic: playingPlayExtraInfo:"
                    + playingPlayExtraInfo.getSourceId() + " playExtraInfo:" + extraInfo.getSourceId());
            if (currentId == PlayService.getPlayingId()
                    && (extraInfo.getSourceId() == playingPlayExtraInfo.getSourceId())
                    && (extraInfo.getSourceType() == playingPlayExtraInfo.getSourceType())) {
                isTheSameSourceAndSameSongCompareThePlayingMusic = true;
            }
        }
        return isTheSameSourceAndSameSongCompareThePlayingMusic;
    }

    /**
     * Null or empty input gives an empty list, never null, so getSimpleMusicList always returns a
     * list.
     */
    private static ArrayList<SimpleMusicInfo> convertToSimpleList(
            List<MusicInfo> infos) {
        final ArrayList<SimpleMusicInfo> list = new ArrayList<>();
        if (infos != null && !infos.isEmpty()) {
            for (final MusicInfo info : infos) {
                list.add(new SimpleMusicInfo(info));
            }
        }
        return list;
    }

    /** getPlayingList: the name the playlist sheet calls getPlayList by. */
    public static ArrayList<SimpleMusicInfo> getPlayingList() {
        return getPlayList();
    }

    /**
     * The remote list is returned as is when it already is an ArrayList, otherwise it is copied
     * into one so callers get the declared type.
     */
    public static ArrayList<SimpleMusicInfo> getPlayList() {
        ArrayList<SimpleMusicInfo> list = null;
        if (isCurrentProcess()) {
            list = getSimpleMusicList();
        } else {
            final List<SimpleMusicInfo> infos = PlayHelper.getInstance()
                    .getRemotePlaylist();
            list = infos instanceof ArrayList ? ((ArrayList<SimpleMusicInfo>) infos)
                    : new ArrayList<SimpleMusicInfo>(infos);
        }
        return list;
    }

    /**
     * With no manager this returns a new empty list instead of null; the binder's getPlayList
     * serves it to other processes.
     */
    private static ArrayList<SimpleMusicInfo> getSimpleMusicList() {
        return playerManager == null ? new ArrayList<SimpleMusicInfo>()
                : convertToSimpleList(playerManager.getMusicList());
    }

    public static int getPlayingIndex() {
        return isCurrentProcess() ? getPlayerIndex() : PlayHelper.getInstance()
                .getLocalPosition();
    }

    /**
     * Falls back to index 0 while no manager exists.
     */
    public static int getPlayerIndex() {
        return playerManager != null ? playerManager.getCurrentIndex() : 0;
    }

    public static boolean isRadioSame(long id) {
        return isCurrentProcess() ? isRadioIdMatch(id) : PlayHelper.getInstance().isCurrentRadio(
                id);
    }

    /**
     * Compares the radio id of the playing program; getPlayingProgram is called twice, and with no
     * program the answer is false.
     */
    private static boolean isRadioIdMatch(long id) {
        return getPlayingProgram() != null && getPlayingProgram().getRadioId() == id;
    }

    public static boolean isProgramSame(long id) {
        return isCurrentProcess() ? isProgramIdMatch(id) : PlayHelper.getInstance()
                .isCurrentProgram(id);
    }

    private static boolean isProgramIdMatch(long id) {
        return getPlayingProgram() != null && getPlayingProgram().getId() == id;
    }

    public static int getCurrentPosition() {
        return getPlayPosition();
    }

    public static boolean isStopAfterComplete() {
        return AppPreferences.isStopPlayAfterComplete();
    }

    /**
     * Remotely this goes through PlayHelper.getPlayPosition, while getServicePlaybackPosition
     * below uses getRemotePlaybackPosition; locally both read the playback directly.
     */
    public static int getPlayPosition() {
        return isCurrentProcess() ? getPlaybackPosition() : PlayHelper.getInstance()
                .getPlayPosition();
    }

    public static int getServicePlaybackPosition() {
        return isCurrentProcess() ? getPlaybackPosition() : PlayHelper.getInstance()
                .getRemotePlaybackPosition();
    }

    /**
     * Dereferences playback without a null check, so it needs onCreate to have created one; the
     * binder's getCurrentPosition calls it too.
     */
    private static int getPlaybackPosition() {
        return playback.getCurrentPosition();
    }

    public static int getAudioSessionId() {
        return isCurrentProcess() ? getPlaybackAudioSessionId() : PlayHelper.getInstance()
                .getRemoteAudioSessionId();
    }

    /**
     * Only a LocalPlayback has an audio session; a DLNA output reports 0.
     */
    private static int getPlaybackAudioSessionId() {
        return playback instanceof LocalPlayback ? ((LocalPlayback) playback).getAudioSessionId()
                : 0;
    }

    public static String toImageKey(String imgUrl) {
        return getAlbumThumbnail(imgUrl);
    }

    public static String getCoverImageUrl(String imgUrl) {
        return getAlbumThumbnail(imgUrl);
    }

    public static String getLowResUrl(String imgUrl) {
        return getAlbumThumbnail(imgUrl);
    }

    /**
     * Asks ImageUrlUtils for a square thumbnail at half of ALBUM_IMAGE_SIZE; for example a size of
     * 400 gives a 200 by 200 request. The three wrappers above all end here.
     */
    public static String getAlbumThumbnail(String imgUrl) {
        final int size = AppConstants.ALBUM_IMAGE_SIZE / 2;
        return ImageUrlUtils.getThumbnailUrlNoQuality(imgUrl, size, size);
    }

    /**
     * Packs the device list, the connected device, the volume and the maximum volume into message
     * 160. Handler message 170 sends the same shape on request.
     */
    @Override
    public void onDevicesFound(List<DlnaDevice> devices) {
        sendCallbackMessage(160, 0, 0, new Object[]{devices,
                dlnaManager.getCurrentDevice(), Integer.valueOf(dlnaManager.getVolume()),
                Integer.valueOf(dlnaManager.getMaxVolume())});
    }

    public Handler getLocalHandler() {
        return playerHandler;
    }

    /**
     * On the player thread the message is handled inline, so it runs before anything already
     * queued. From other threads it is enqueued, and it is dropped silently once onDestroy has
     * quit the thread.
     */
    public void dispatchMessage(Message msg) {
        if (Thread.currentThread().getId() == playerThread.getId()) {
            playerHandler.handleMessage(msg);
        } else if (playerThread.isAlive()) {
            playerHandler.sendMessage(msg);
        }
    }

    public void postToUi(Runnable task) {
        if (uiHandler != null) {
            uiHandler.post(task);
        }
    }

    /**
     * Runs inline on the player thread, otherwise posts. Unlike dispatchMessage it does not check
     * whether the thread is still alive.
     */
    public void postToPlayer(Runnable task) {
        if (Thread.currentThread().getId() == playerThread.getId()) {
            task.run();
        } else {
            playerHandler.post(task);
        }
    }

    public void postDelayedToPlayer(Runnable r,int delayMillis) {
        playerHandler.postDelayed(r, delayMillis);
    }

    public void removePlayerCallback(Runnable runnable) {
        playerHandler.removeCallbacks(runnable);
    }

    public void sendHandlerMessage(int what, int arg1, int arg2, Object obj) {
        playerHandler.sendMessage(playerHandler.obtainMessage(what, arg1, arg2, obj));
    }

    public void sendDelayedMessage(int what, int delay) {
        playerHandler.sendEmptyMessageDelayed(what, delay);
    }

    /**
     * Stops the current output, swaps in a fresh LocalPlayback without resuming (resumePlaying is
     * false), then tells listeners with 220. All of it runs on the player thread.
     */
    @Override
    public void onDone() {
        postToPlayer(new Runnable() {
            @Override
            public void run() {
                stopPlay();
                switchPlayback(new LocalPlayback(PlayService.this), false, 0, 6);
                sendCallbackMessage(220, 0, 0, null);
            }
        });
    }

    /**
     * Chooses what follows a finished track. The manager's own stop-after-completion wins, then
     * the sleep-timer flag. Otherwise playNextAuto advances without forcing, so in single-loop
     * mode the manager may repeat the song and no 4 is sent.
     */
    @Override
    public void onCompletion() {
        DebugLogger.log("PlayService", "onCompletion1");
        postToPlayer(new Runnable() {
            @Override
            public void run() {
                if (playerManager != null) {
                    DebugLogger.log("PlayService", "onCompletion2");
                    if (playerManager.isStopAfterCompletion()) {
                        stopPlay();
                    } else {
                        DebugLogger.log("PlayService", "onCompletion3");
                        if (!isAutoCloseSet()) {
                            playNextAuto();
                        } else {
                            stopPlay();
                        }
                    }
                }
            }
        });
    }

    /**
     * A pause requested by the playback itself also cancels a pending stop-after-song request.
     */
    @Override
    public void onPauseRequested() {
        postToPlayer(new Runnable() {
            @Override
            public void run() {
                clearAutoCloseFlag();
            }
        });
    }

    /**
     * State 2 reports 6 and stops the progress loop, 3 reports 8 and starts it, and 1 reports 3
     * and stops it; each also forwards the state to the manager and cancels auto quality. States 6
     * and Integer.MIN_VALUE notify nothing and schedule resetProgressTask 300 ms later. Any of the
     * three handled states cancels that task, so a quick recovery drops the reset.
     */
    @Override
    public void onStateChanged2(final int state) {
        postToPlayer(new Runnable() {
            @Override
            public void run() {
                if (playerManager != null) {
                    if (state == 2) {
                        sendCallbackMessage(6, 0, 0, null);
                        playerManager.onPlayStateChanged(state);
                        playerHandler.removeMessages(62);
                        cancelAutoQuality();
                        playerHandler.removeCallbacks(resetProgressTask);
                    } else if (state == 3) {
                        sendCallbackMessage(8, 0, 0, null);
                        playerManager.onPlayStateChanged(state);
                        playerHandler.sendEmptyMessage(62);
                        cancelAutoQuality();
                        playerHandler.removeCallbacks(resetProgressTask);
                    } else if (state == 1) {
                        sendCallbackMessage(3, 0, 0, null);
                        playerManager.onPlayStateChanged(state);
                        playerHandler.removeMessages(62);
                        cancelAutoQuality();
                        playerHandler.removeCallbacks(resetProgressTask);
                    } else if (state == 6 || state == Integer.MIN_VALUE) {
                        playerHandler.postDelayed(resetProgressTask, 300);
                    }
                }
            }
        });
    }

    /**
     * Sends 11 with -1 first. For a non-zero id it then arms autoQualityTask 5 s later, unless
     * lastPlayId holds the negated current id. Example: after the task handled song 42, lastPlayId
     * is -42, so song 42 buffering again does not arm it a second time.
     */
    private void scheduleAutoQuality(final long id) {
        sendCallbackMessage(11, -1, 0, null);
        if (id != 0) {
            if (!NeteaseMusicUtils.isAutoQualityEnabled() || !NetworkUtils.isWifiConnected()) {
                logTag("NOT AUTO PlayQuality");
            }
            cancelAutoQuality();
            if (lastPlayId != (-getCurrentId())) {
                lastPlayId = id;
                playerHandler.postDelayed(autoQualityTask, 5000);
            }
        }
    }

    private void cancelAutoQuality() {
        playerHandler.removeCallbacks(autoQualityTask);
    }

    /**
     * Hands the error to message 100 with the id boxed as Long; handler case 100 ignores it unless
     * the id is 0 or the playing song's.
     */
    @Override
    public void onError(int errorCode, long id) {
        dispatchMessage(playerHandler
                .obtainMessage(100, errorCode, 0, Long.valueOf(id)));
    }

    public void sendAction(int errorCode, long id) {
        onError(errorCode, id);
    }

    /**
     * Message 101 only relays the hint to listeners with the same code.
     */
    public void sendPlayHint(final int hint) {
        dispatchMessage(playerHandler.obtainMessage(101, hint, 0,
                null));
    }

    /**
     * The notification receiver gets -1001 first. Listeners then get 51 with the playback's
     * current position, and lastPlayTime is stored in whole seconds.
     */
    @Override
    public void onMusicStart(final MusicInfo musicInfo) {
        postToPlayer(new Runnable() {
            @Override
            public void run() {
                mediaControl.sendPlayerAction(-1001, 0, 0, (Object) null);
                notifyMusicChanged(musicInfo, playback.getCurrentPosition());
                lastPlayTime = System.currentTimeMillis() / 1000;
            }
        });
    }

    /**
     * Acts only when the downloaded part belongs to the current song at its current bitrate and a
     * data source exists. It converts the byte count to milliseconds in seekOffset, the playable
     * length so far, and resends the lyric message with that value.
     */
    @Override
    public void onPartAdded(final long lastValue, final long musicId, final int bitrate,
            long fileLength) {
        postToPlayer(new Runnable() {
            @Override
            public void run() {
                if (playerManager != null) {
                    final MusicInfo info = playerManager.getCurrentMusic();
                    if (info != null && musicId == info.getMatchedMusicId()
                            && bitrate == info.getCurrentBitRate() && playback.getDataSource() != null) {
                        seekOffset = MusicCacheStore.bytesToMillis(playback
                                .getDataSource().getMusicInfo(), lastValue);
                        notifyLyricChange(info.getId());
                    }
                }
            }
        });
    }

    /**
     * DLNA state changes go straight to listeners as 190, with the maximum volume in arg2.
     */
    @Override
    public void onStateChanged(int state) {
        sendCallbackMessage(190, state, dlnaManager.getMaxVolume(),
                null);
    }

    /**
     * A progress report carrying an error reason is handled exactly like onError.
     */
    @Override
    public void onProgress(long musicId, int errorReason) {
        onError(errorReason, musicId);
    }

    /**
     * Skipped for program players (playType 1) and type 8. Otherwise the info goes to
     * LocalMusicManager.cacheMusic, and 47 with arg 1 is sent only when that returns true and
     * autoPlayEnabled is set.
     */
    @Override
    public void onMusicInfo(final MusicInfo musicInfo) {
        if (playType != 1 && getPlayerType() != 8) {
            if (LocalMusicManager.getInstance().cacheMusic(musicInfo) && autoPlayEnabled) {
                sendCallbackMessage(47, 1, 0, musicInfo);
            }
        }
    }

    /**
     * Every client gets the same Stub, whose methods read this process's statics.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PlayService", "in onBind");
        return binder.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PlayService", "in onUnbind");
        return super.onUnbind(intent);
    }

    private void sendProgress(int progress, int duration, boolean playing) {
        sendCallbackMessage(50, progress, duration, Boolean.valueOf(playing));
    }

    /**
     * The notification receiver gets every message. The AIDL callback gets all of them while
     * active and otherwise only 8, 6, 3, 51 and 400. A RemoteException, such as one from a client
     * that has died, is printed and dropped, so the caller carries on.
     */
    public void sendCallbackMessage(int what, int arg1, int arg2, Serializable obj) {
        if (mediaControl != null) {
            mediaControl.sendPlayerAction(what, arg1, arg2, obj);
        }
        if (callback != null) {
            if (active || what == 8 || what == 6 || what == 3 ||
                    what == 51 || what == 400) {
                try {
                    callback.onPlayMessage(what, arg1, arg2, new PlayControllCallbackObject(obj));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends 10 with seven parallel rows: images, names, singers, album names, MV flags, matched
     * ids and inner images, each in the order previous, current, next. For playType 6 the previous
     * slot repeats the current song and a missing next becomes an empty MusicInfo. For other types
     * a missing neighbour skips the message.
     */
    public void notifyPlayInfo() {
        if (playerManager != null) {
            MusicInfo current = getCurrentMusic();
            final MusicInfo prevMusic = playType == 6 ? current : playerManager.getPreviousMusic();
            MusicInfo nextMusic = playerManager.getNextMusic();
            nextMusic = playType == 6 && nextMusic == null ? new MusicInfo() : nextMusic;
            if (prevMusic != null && nextMusic != null && current != null) {
                sendCallbackMessage(
                        10,
                        0,
                        0,
                        new Object[][]{
                                // album image
                                new String[]{
                                        prevMusic.getAlbum().getImage(),
                                        current.getAlbum().getImage(),
                                        nextMusic.getAlbum().getImage()
                                },
                                // music name
                                new String[]{
                                        prevMusic.getMusicNameAndTransNames(null, false)
                                                .toString(),
                                        current.getMusicNameAndTransNames(null, false)
                                                .toString(),
                                        nextMusic.getMusicNameAndTransNames(null, false).toString()},
                                // artist name
                                new String[]{
                                        prevMusic.getSingerName(),
                                        current.getSingerName(),
                                        nextMusic.getSingerName()},
                                // album name
                                new String[]{
                                        prevMusic.getAlbumName(),
                                        current.getAlbumName(),
                                        nextMusic.getAlbumName()},
                                // hasMV
                                new Boolean[]{
                                        prevMusic.isHasMV(),
                                        current.isHasMV(),
                                        nextMusic.isHasMV()},
                                // musicId
                                new Long[]{
                                        prevMusic.getMatchedMusicId(),
                                        current.getMatchedMusicId(),
                                        nextMusic.getMatchedMusicId()},
                                // inner album image
                                new String[]{
                                        prevMusic instanceof LocalMusicInfo ? ((LocalMusicInfo) prevMusic).getInnerAlbumImage() : "",
                                        current instanceof LocalMusicInfo ? ((LocalMusicInfo) current).getInnerAlbumImage() : "",
                                        nextMusic instanceof LocalMusicInfo ? ((LocalMusicInfo) nextMusic).getInnerAlbumImage() : ""
                                }
                        });
            }
        }
    }

    private boolean isMusicDownloaded(MusicInfo musicInfo) {
        return BasePlayer.isMusicDownloaded(musicInfo);
    }

    /**
     * Only sent while progressEnabled; arg1 carries seekOffset and obj the song id.
     */
    private void notifyLyricChange(long id) {
        if (progressEnabled) {
            sendCallbackMessage(53, seekOffset, 0, id);
        }
    }

    /**
     * Message 51 carries the index as arg1, the player type as arg2, and an array of current
     * object, position, duration, downloaded flag and playing flag. Play info, the lyric offset
     * and a buffering 11 follow only while progressEnabled.
     */
    public void notifyMusicChanged(MusicInfo info, int position) {
        if (info != null) {
            sendCallbackMessage(
                    51,
                    getPlayingIndex(),
                    // the type of the player whose item is sent: while a new player is being
                    // built, playType already names the new one
                    isCarRadioType() ? 8 : getManagerType(),
                    new Object[]{
                            getCurrentObject(),
                            position,
                            info.getDuration(),
                            isMusicDownloaded(info),
                            !isPlayerIdleCheck()
                    });
            if (progressEnabled) {
                notifyPlayInfo();
                notifyLyricChange(info.getId());
                if (playback.isBuffering()) {
                    sendCallbackMessage(11, -1, 0, null);
                }
            }
        }
    }
    
    public MusicInfo getCurrentMusic() {
        return playerManager != null ? playerManager.getCurrentMusic() : null;
    }
    
    /**
     * In car mode the proxy's current object is cast to Program; for other managers only a
     * ProgramPlayList yields one.
     */
    public Program getCurrentProgram() {
        Program program = null;
        if (playerManager != null) {
            if (playerManager instanceof CarModeProxy) {
                program = (Program) playerManager.getCurrentObject();
            } else if (playerManager instanceof ProgramPlayList) {
                program = ((ProgramPlayList) playerManager).getCurrentObject();
            }
        }
        return program;
    }
    
    public long getCurrentId() {
        MusicInfo info = getCurrentMusic();
        return info == null ? 0 : info.getId();
    }

    /**
     * Unlike the static getPlayingId, this branches on the playType field rather than the
     * manager's type; 3 gives 0 and 1 reads the program.
     */
    public long getCurrentProgramId() {
        long currentId = 0;
        if (playType != 3) {
            if (playType == 1) {
                Program program = getCurrentProgram();
                currentId = program != null ? program.getId() : 0;
            } else {
                currentId = getCurrentId();
            }
        }
        return currentId;
    }
    
    public Object getCurrentObject() {
        return playerManager == null ? null : playerManager.getCurrentObject();
    }
    
    private void seekTo(int position) {
        playback.seekTo(position);
    }

    private void playNextAuto() {
        playNextInternal(true, false);
    }

    /**
     * Clears the sleep flag, then sends 4 when notify is set, except in single-loop mode unless
     * forced. The manager chooses the next source. A null source leaves playback as it is, since
     * playDataSourceAt ignores null.
     */
    private void playNextInternal(boolean notify, boolean force) {
        Log.d("PlayService", ">>>next:" + notify + "," + force);
        clearAutoCloseFlag();
        if (playerManager != null) {
            DebugLogger.log("PlayService", ">>>>next2");
            if (notify && (playMode != NeteaseMusicUtils.PLAY_MODE_SINGLE || force)) {
                sendCallbackMessage(4, 0, 0, null);
            }
            final IDataSource dataSource = playerManager.next(force);
            playDataSource(dataSource);
        }
    }

    /**
     * Mirrors playNextInternal but asks the manager for the previous source and notifies with 5.
     */
    private void playPrevious(boolean notify, boolean force) {
        Log.d("PlayService", ">>>next:" + notify + "," + force);
        clearAutoCloseFlag();
        if (playerManager != null) {
            if (notify && (playMode != NeteaseMusicUtils.PLAY_MODE_SINGLE || force)) {
                sendCallbackMessage(5, 0, 0, null);
            }
            final IDataSource dataSource = playerManager.previous(force);
            playDataSource(dataSource);
        }
    }

    public void playAtPosition(int seek) {
        if (playerManager != null) {
            final IDataSource dataSource = playerManager.getCurrentDataSource();
            playDataSourceAt(dataSource, seek);
        }
    }

    /**
     * Asks the manager for the source at the given bitrate and plays it from seekPos;
     * autoQualityTask uses the same manager call.
     */
    public void seekPlayInfo(int seekPos, int bitrate) {
        if (playerManager != null) {
            final IDataSource dataSource = playerManager.getDataSource(bitrate);
            playDataSourceAt(dataSource, seekPos);
        }
    }

    /**
     * Plays the manager's start source from seekPos; setPlayResource uses it for new types 1 and
     * 2.
     */
    public void seekPlayInfoOther(int seekPos, int queueSeekPos) {
        if (playerManager != null) {
            final IDataSource dataSource = playerManager.getStartDataSource();
            playDataSourceAt(dataSource, seekPos);
        }
    }

    public void playCurrent() {
        playAtPosition(0);
    }

    /**
     * A paused playback resumes in place. Otherwise the current source is reopened at
     * getPlayPosition, which in this process is the playback's own position.
     */
    public void resumePlay() {
        if (playback.isPaused()) {
            playback.resume();
            Log.d("PlayService", ">>>in resume");
        } else {
            Log.d("PlayService", ">>>in play");
            playAtPosition(getPlayPosition());
        }
    }

    private void playDataSource(IDataSource dataSource) {
        playDataSourceAt(dataSource, 0);
    }

    /**
     * The seek position is set on the playback before prepareSource stores it on the manager, and
     * both happen before play. HTTP sources get the next song for preloading and this service as
     * part listener, and seekOffset restarts at 0 because nothing is cached yet. Local sources go
     * through onMusicInfo, and seekOffset is the full duration. Queued 100 errors are dropped so
     * they cannot stop the source just started.
     */
    private void playDataSourceAt(IDataSource dataSource, int seek) {
        if (dataSource != null) {
            DebugLogger.log("PlayService", ">>>>playDataSource:" + dataSource.getMusicInfo().getMusicName());
            logTag("current position playDataSource :" + seek);
            playback.setSeekPosition(seek);
            prepareSource(seek);
            if (dataSource instanceof HttpDataSource) {
                ((HttpDataSource) dataSource).setPreloadInfo(playerManager.getNextMusic());
                ((HttpDataSource) dataSource).setListener(this);
                seekOffset = 0;
                // the second online song on a carrier's mobile data without a data package: the player shows the free-flow guide
                if (NetworkUtils.isMobileConnected() && AppPreferences.countPlayMusicFlowFreeGuide() == 2) {
                    sendCallbackMessage(56, 0, 0, null);
                }
            } else {
                onMusicInfo(dataSource.getMusicInfo());
                seekOffset = dataSource.getMusicInfo().getDuration();
            }
            playerHandler.removeMessages(100);
            playback.play(dataSource);
        }
    }

    /**
     * For program players this also saves a radio play record with the program's radio id, id,
     * serial, name and the position held before the switch.
     */
    private void prepareSource(int requestPosition) {
        if (playerManager != null) {
            playerManager.setPlayPosition(requestPosition);
        }
        if (playType == 1) {
            Program program = getCurrentProgram();
            if (program != null && program.getRadio() != null) {
                RadioPlayRecordDao.getInstance().savePlayRecord(program.getRadio().getRadioId(),
                        program.getId(), program.getSerial(), getPlayPosition(), program.getName());
            }
        }
    }

    /**
     * Writes the shared auto-close state only when the flag was actually set.
     */
    private void clearAutoCloseFlag() {
        if (autoCloseFlag) {
            autoCloseFlag = false;
            NeteaseMusicUtils.setAutoCloseState(0);
        }
    }

    private void pausePlay() {
        clearAutoCloseFlag();
        playback.pause();
    }

    /**
     * stop(true) here, while onDestroy and handler case 180 call stop(false).
     */
    public void stopPlay() {
        clearAutoCloseFlag();
        playback.stop(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("PlayService", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * servicePid is set before anything can query statics, and the thread is started before its
     * looper is handed to the playback and both handlers. Message 58 is queued ahead of the
     * disc-cache init and the DLNA search, so restoring the cached queue is the thread's first
     * job.
     */
    @TargetApi(9)
    @Override
    public void onCreate() {
        stopForeground(true);
        NeteaseMusicUtils.setAutoCloseState(0);
        songUrlCache = SongUrlInfoCache.getInstance();
        progressActive = PlayerNotificationReceiver.hasPlayerWidget();
        servicePid = android.os.Process.myPid();
        uiHandler = new Handler();
        playerThread = new HandlerThread("PlayerHandlerThread");
        playerThread.start();

        // The playback gets the player looper, and this service as callback, so its callbacks can
        // be turned into player-thread work.
        playback = new LocalPlayback(this, playerThread.getLooper());
        playback.setState(0);
        playback.setCallback(this);
        autoCloseHandler = new Handler(playerThread.getLooper());
        playerHandler = new PlayerHandler(playerThread.getLooper());
        playerHandler.sendEmptyMessage(58);
        mediaControl = new PlayerNotificationReceiver(this);
        postToPlayer(new Runnable() {
            @Override
            public void run() {
                BasePlayer.initDiscCache();
            }
        });
        if (AppPreferences.isDlnaSwitchOn()) {
            playerHandler.post(new Runnable() {
                @Override
                public void run() {
                    dlnaManager.startSearch(PlayService.this, playback.getCallback(),
                            PlayService.this);
                }
            });
        }
        LocalMusicManager.initialize();
        FloatLyricManager.initIfEnabled();
        MusicProxyServer.getInstance();
    }

    public int getDownloadSpeed() {
        return HttpDataSource.getDownloadSpeed();
    }

    /**
     * The extra info is the playing music's source; null when nothing is loaded.
     */
    public static PlayExtraInfo getPlayExtraInfo() {
        PlayExtraInfo info = null;
        if (isCurrentProcess()) {
            MusicInfo musicInfo = getPlayingMusic();
            info = musicInfo != null ? musicInfo.getMusicSource() : null;
        } else {
            info = PlayHelper.getInstance().getCurrentExtraInfo();
        }
        return info;
    }

    /**
     * Maps each action to a handler code and queues it with the intent as obj. Actions handled
     * inline (lyric actions, privilege reload, URL cache clear, sleep timer) return early or leave
     * the code 0, and unknown actions are ignored. Every path returns what super.onStartCommand
     * gives.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        Log.d("PlayService",
                ">>>>onStartCommand:" + intent + ","
                        + (intent != null ? intent.getAction() : ""));
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            int message = 0;
            int arg = 0;
            if (action.equals("com.netease.cloudmusic.PLAYPREV")) {
                message = 5;
            } else if (action.equals("com.netease.cloudmusic.PLAYNEXT")) {
                message = 4;
            } else if (action.equals("com.netease.cloudmusic.TOGGLEPAUSE")) {
                message = 13;
            } else if (action.equals("com.netease.cloudmusic.PAUSE")) {
                message = 6;
            } else if (action.equals("com.netease.cloudmusic.STOPPLAY")) {
                FloatLyricManager.destroy(false);
                message = 3;
            } else if (action.equals("com.netease.cloudmusic.PLAY")) {
                message = 1;
            } else if (action.equals("com.netease.cloudmusic.DLNA_SWITCH")) {
                message = 240;
                arg = intent.getBooleanExtra("dlnaSwitch", true) ? 1 : 0;
            } else if (action.equals("com.netease.cloudmusic.DLNA_CHANGE_VOLUME_DELAY")) {
                message = 200;
                arg = intent.getBooleanExtra("dlnaVolumeChange", true) ? 1 : 0;
            } else if (action.equals("com.netease.cloudmusic.STAR")
                    || action.equals("com.netease.cloudmusic.LIKE_PROGRAM")) {
                // Star and like need the network; when it is blocked a toast has already been
                // shown and nothing is queued.
                if (checkNetworkBlocked()) {
                    return super.onStartCommand(intent, flags, startId);
                }
                message = action.equals("com.netease.cloudmusic.STAR") ? 27 : 28;
            } else if (action.equals("com.netease.cloudmusic.TRASH")) {
                message = 22;
            } else if (action.equals("com.netease.cloudmusic.CHANGEPLAYMODE")) {
                message = 9;
                // Reads the stored mode for the current type and queues the mode that follows it
                // for that type.
                arg = NeteaseMusicUtils.getPlayModeForType(getPlayerType());
                arg = NeteaseMusicUtils.getNextPlayMode(getPlayerType(), arg);
            } else if (mediaControl.isLyricAction(action)) {
                mediaControl.onIntent(intent, flags, startId);
                return super.onStartCommand(intent, flags, startId);
            } else if (action.equals("com.netease.cloudmusic.CLEAR_RADIO_LEFT_MUSICS")) {
                message = 390;
            } else if (action.equals("com.netease.cloudmusic.RELOAD_SONGPRIVILEGE")) {
                if (playerManager != null) {
                    playerManager.handleIntent(intent, flags, startId);
                }
                return super.onStartCommand(intent, flags, startId);
            } else if (action.equals("com.netease.cloudmusic.CLEAR_SONGURLINFO_CACHE")) {
                playerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (songUrlCache != null) {
                            songUrlCache.clear();
                        }
                    }
                });
                return super.onStartCommand(intent, flags, startId);
            } else if (action.equals("com.netease.cloudmusic.AUTOCLOSE_SETTING")) {
                // Any earlier timer is cancelled and the flag cleared first, so a value of 0 or
                // less only cancels. When the timer fires while playing with stop-after-complete
                // on, it only sets the flag and onCompletion stops later; otherwise it pauses at
                // once.
                autoCloseHandler.removeCallbacksAndMessages(null);
                clearAutoCloseFlag();
                long autocloseTime = intent.getLongExtra("autocloseTime", 0);
                if (autocloseTime > 0) {
                    autoCloseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("PlayService", "autoCLose time up");
                            if (AppPreferences.isStopPlayAfterComplete() && !isPlayerIdle()) {
                                autoCloseFlag = true;
                            } else {
                                NeteaseMusicUtils.setAutoCloseState(0);
                                pausePlay();
                            }
                        }
                    }, autocloseTime);
                }
            } else if (action.equals("com.netease.cloudmusic.START_PLAYSERVICE_ACTION")) {
                // Drops a queued 57 and queues 58, which restores from the cache only when nothing
                // is loaded yet.
                playerHandler.removeMessages(57);
                message = 58;
            } else {
                return super.onStartCommand(intent, flags, startId);
            }
            if (message != 0) {
                // A pending message with the same code is replaced, so repeated taps collapse into
                // the last one; 270, 280 and 290 are exempt.
                if (message != 270
                        && message != 280
                        && message != 290) {
                    playerHandler.removeMessages(message);
                }
                // The DLNA switch waits 500 ms; with the removal above, fast toggles leave only
                // the last one.
                if (message == 240) {
                    playerHandler.sendMessageDelayed(
                            playerHandler.obtainMessage(message, arg, 0, intent), 500);
                } else {
                    playerHandler.sendMessage(playerHandler.obtainMessage(message, arg, 0, intent));
                }
            }
            // Restoring or replacing the queue drops pending 270, 290 and 280 messages.
            if (message == 57 || message == 58) {
                playerHandler.removeMessages(270);
                playerHandler.removeMessages(290);
                playerHandler.removeMessages(280);
            }
            return super.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    public static void setDlnaSwitch(boolean dlnaSwitch) {
        final Intent dlnaIntent = new Intent(NeteaseMusicApplication.getInstance(), PlayService.class);
        dlnaIntent.setAction("com.netease.cloudmusic.DLNA_SWITCH");
        dlnaIntent.putExtra("dlnaSwitch", dlnaSwitch);
        NeteaseMusicApplication.getInstance().startService(dlnaIntent);
    }

    public static void setDlnaVolumeDelay(boolean dlnaVolumeDelay) {
        final Intent changeIntent = new Intent(NeteaseMusicApplication.getInstance(), PlayService.class);
        changeIntent.setAction("com.netease.cloudmusic.DLNA_CHANGE_VOLUME_DELAY");
        changeIntent.putExtra("dlnaVolumeChange", dlnaVolumeDelay);
        NeteaseMusicApplication.getInstance().startService(changeIntent);
    }

    /**
     * Every static command helper below goes through here: an explicit intent with just an action,
     * started from the application context.
     */
    private static void sendAction(final String action) {
        final Intent startIntent = new Intent(NeteaseMusicApplication.getInstance(),
                PlayService.class);
        startIntent.setAction(action);
        NeteaseMusicApplication.getInstance().startService(startIntent);
    }

    public static void playNextStatic() {
        sendAction("com.netease.cloudmusic.PLAYNEXT");
    }

    public static void playPrevStatic() {
        sendAction("com.netease.cloudmusic.PLAYPREV");
    }

    public static void togglePauseStatic() {
        sendAction("com.netease.cloudmusic.TOGGLEPAUSE");
    }

    public static void playPrev() {
        playPrevStatic();
    }

    public static void togglePlay() {
        togglePauseStatic();
    }

    public static void closeFloatLyric() {
        sendAction("com.netease.cloudmusic.CLOSEFLOATLYRIC");
    }

    /**
     * Going back is not offered for the FM and the running FM player.
     */
    public static boolean isPrevForbidden() {
        return isFmPlayer() || isSportFmPlayer();
    }

    public static void refreshVipQuality() {
        clearSongUrlCacheStatic();
    }

    public static void reloadAfterLogin() {
        reloadSongPrivilegeStatic();
    }

    public static void clearSongUrlCacheStatic() {
        sendAction("com.netease.cloudmusic.CLEAR_SONGURLINFO_CACHE");
    }

    public static void reloadSongPrivilegeStatic() {
        sendAction("com.netease.cloudmusic.RELOAD_SONGPRIVILEGE");
    }

    public static void pauseStatic() {
        sendAction("com.netease.cloudmusic.PAUSE");
    }

    public static void toggleRemoteControlStatic() {
        sendAction("com.netease.cloudmusic.TOGGLE_REMOTE_CONTROL");
    }

    public static void notificationBgControlStatic() {
        sendAction("com.netease.cloudmusic.NOTIFICATION_BG_CONTROL");
    }

    public static void showFloatLyricStatic() {
        final Intent changeFloatIntent = new Intent("com.netease.cloudmusic.SHOWCHANGEFLOATLYRIC");
        NeteaseMusicApplication.getInstance().sendBroadcast(changeFloatIntent);
    }

    public static void setAutoCloseTime(long autocloseTime) {
        final Intent autoCloseCommand = new Intent(NeteaseMusicApplication.getInstance(),
                PlayService.class);
        autoCloseCommand.setAction("com.netease.cloudmusic.AUTOCLOSE_SETTING");
        autoCloseCommand.putExtra("autocloseTime", autocloseTime);
        NeteaseMusicApplication.getInstance().startService(autoCloseCommand);
    }

    /**
     * Sends nothing unless the FM player is active.
     */
    public static void clearRadioLeftMusicsStatic() {
        if (isFmPlayer()) {
            final Intent clearRadioIntent = new Intent(NeteaseMusicApplication.getInstance(),
                    PlayService.class);
            clearRadioIntent.setAction("com.netease.cloudmusic.CLEAR_RADIO_LEFT_MUSICS");
            NeteaseMusicApplication.getInstance().startService(clearRadioIntent);
        }
    }

    /**
     * The thread quits first, so dispatchMessage drops anything sent later. Pending messages and
     * timers are removed, the DLNA search stops, and the manager is released and cleared so static
     * queries report type 3. The playback stops without the true flag used by stopPlay.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerThread != null) {
            playerThread.quit();
        }
        playerHandler.removeCallbacksAndMessages(null);
        autoCloseHandler.removeCallbacksAndMessages(null);
        mediaControl.onRelease();
        dlnaManager.stopSearch();
        if (playerManager != null) {
            playerManager.release();
            playerManager = null;
        }
        playback.stop(false);
        LocalMusicManager.releaseInstance();
        NeteaseMusicUtils.setAutoCloseState(0);
    }

    /**
     * Returns true and shows a toast for network type 1 while the wifi-only setting is on, or for
     * type 0; every other type passes.
     */
    private boolean checkNetworkBlocked() {
        boolean fail = true;
        int networkType = NeteaseMusicApplication.getInstance().getNetworkType();
        if (networkType == 1 && NeteaseMusicUtils.isWifiOnly()) {
            PlaybackDialogs.showToastRes(this, R.string.wifiOnlyToast2);
        } else if (networkType == 0) {
            PlaybackDialogs.showToastRes(this, R.string.noNetwork);
        } else {
            fail = false;
        }
        return fail;
    }

    /**
     * Code 58 restores the last queue from preferences and the cache file, and only when no
     * manager exists. Code 57 installs a new queue from the intent. Both then set playType and
     * playMode, build the manager, and queue 35 for it with arg1 1 for a new queue. Missing
     * content returns early and changes nothing.
     */
    private void setPlayResource(int action, Intent intent) {
        boolean fromNewPlayResource = action == 57;
        int position = 0;
        int seekPosition = 0;
        int newPlayType = 0;
        int newPlayMode = 0;
        Serializable content = null;
        PlayExtraInfo extra = null;
        if (action == 58) {
            if (playerManager == null) {
                logTag(">>>>>>>setPlayResource from cache");
                SharedPreferences startPref = getSharedPreferences("player_playlist_cache",
                        MODE_PRIVATE);
                // The cached type defaults to 2, and its saved mode is looked up per type.
                newPlayType = startPref.getInt("playType", 2);
                newPlayMode = NeteaseMusicUtils.getPlayModeForType(newPlayType);

                // FM types 6 and 7 need no cached content; any other type without it aborts the
                // restore.
                if (!this.isFmOrSportFmType(newPlayType)) {
                    content = (Serializable) NeteaseMusicUtils.readCachedObject(this,
                            "player_playlist_content_cache");
                    if (content == null) {
                        logTag(">>>>>>>setPlayResource from cache resource but NO CONTENT");
                        return;
                    }
                }
                // The saved string is split on spaces. A first field of 0 starts over at index 0
                // and position 0. Otherwise the second field is the seek, which is 0 for FM types,
                // and the third is the index. Two-field strings take the index from the separate
                // position int. Example: "9 45000 7" gives seek 45000 and index 7.
                String positionStr = startPref.getString("currentPosition",
                        null);
                String[] positionArgs = null;
                if (positionStr != null) {
                    positionArgs = positionStr.split(" ");
                }
                if (positionArgs != null) {
                    if (Long.parseLong(positionArgs[0]) != 0) {
                        seekPosition = this.isFmOrSportFmType(newPlayType) ? 0 : Integer
                                .parseInt(positionArgs[1]);
                        if (positionArgs.length <= 2) {
                            position = startPref.getInt("position", 0);
                            logTag(">>>>> posotion from old version");
                        } else {
                            position = Integer.parseInt(positionArgs[2]);
                        }
                    } else {
                        seekPosition = 0;
                        position = 0;
                    }
                }
            } else {
                logTag(">>>>>>>setPlayResource from cache,  sPlayerManager != null");
                return;
            }
        } else if (fromNewPlayResource) {
            logTag(">>>>>>>setPlayResource from new resource");
            if (intent == null) {
                logTag(">>>>>>>setPlayResource from new resource but NO INTENT");
                return;
            }
            // FM types may arrive without content; all other types need it and also carry the
            // extra info.
            position = intent.getIntExtra("position", 0);
            content = intent.getSerializableExtra("content");
            newPlayType = intent.getIntExtra("playType", 2);
            if (!this.isFmOrSportFmType(newPlayType)) {
                if (content == null) {
                    logTag(">>>>>>>setPlayResource from new resource but NO CONTENT");
                    return;
                }
                LogWriter.logEvent("n111");
                extra = (PlayExtraInfo) intent.getSerializableExtra("extra");
            }
            newPlayMode = intent.getIntExtra("playMode",
                    NeteaseMusicUtils.getDefaultPlayMode(newPlayType));
            seekPosition = intent.getIntExtra("targetToSeek", 0);
            // The position and new type are committed before the player exists;
            // createPlayerManager writes the old type back if building fails.
            ResourcePlayHelper.getInstance().clearAll();
            getSharedPreferences("player_playlist_cache", MODE_PRIVATE).edit()
                    .putInt("position", position)
                    .putInt("playType", newPlayType).commit();
            // Sends 9 to listeners when the mode changes, but skips the play info refresh.
            this.setPlayModeState(newPlayMode, newPlayType, false);
        }
        // The old type is kept so createPlayer sees both types and the rollback can restore it.
        int originPlayType = this.playType;
        this.playType = newPlayType;
        this.playMode = newPlayMode;
        logTag("setPlayResource: \n fromNewPlayResource: " + fromNewPlayResource + "\n playType: "
                + playType + "\n playMode: " + playMode + "\n position: " + position
                + "\n targetToSeek:" + seekPosition);
        createPlayerManager(content, extra, originPlayType, playType, playMode, position,
                seekPosition, fromNewPlayResource);
        // A new type 7 stops playback, types 1 and 2 start from the start source, and other types
        // replay the current source, all at the requested seek. A restore only primes the seek
        // position and does not start playing.
        if (fromNewPlayResource) {
            if (isPlayTypeSeven(newPlayType)) {
                stopPlay();
            } else if (newPlayType == 1 || newPlayType == 2) {
                seekPlayInfoOther(seekPosition, position);
            } else {
                playAtPosition(seekPosition);
            }
        } else {
            playback.setSeekPosition(seekPosition);
        }
        dispatchMessage(playerHandler.obtainMessage(35,
                fromNewPlayResource ? 1 : 0, 0));
    }

    private boolean isFmOrSportFmType(int newPlayType) {
        return newPlayType == 6
                || newPlayType == 7;
    }

    private boolean isPlayTypeSeven(int newPlayType) {
        return newPlayType == 7;
    }

    /**
     * The old manager is passed to BasePlayer.createPlayer. A null result throws, and a
     * RuntimeException rolls back the type for new queues before rethrowing.
     * PlayerHandler.handleMessage and the binder's runnable both catch it, so the service keeps
     * running.
     */
    private void createPlayerManager(Serializable content, PlayExtraInfo extra, int originPlayType,
            int newPlayType, int newPlayMode, int position, int seekPosition,
            boolean fromNewPlayResource) {
        try {
        playerManager = BasePlayer.createPlayer(this, content, extra,
                originPlayType, newPlayType, newPlayMode, position, seekPosition,
                fromNewPlayResource, playerManager);
        } catch (RuntimeException e) {
            if (fromNewPlayResource) {
                // The new type was saved before its player was built. The cached queue still
                // belongs to the player in place, so its type is saved back for the next restore.
                getSharedPreferences("player_playlist_cache", MODE_PRIVATE).edit()
                        .putInt("playType", originPlayType).commit();
                playType = originPlayType;
            }
            throw e;
        }
        if (playerManager == null) {
            throw new RuntimeException("init PlayerManager failed:" + newPlayType);
        }
    }

    /**
     * The old source is read before the swap. The new output is attached, then resumes the old
     * source at seek (negative clamps to 0), or the current item when there was none. Callers stop
     * the old output first (message 180, onDone).
     */
    private void switchPlayback(Playback nextPlayback, boolean resumePlaying, int seek,
            int playerState) {
        if (nextPlayback == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }
        IDataSource source = playback.getDataSource();
        nextPlayback.setCallback(this);
        playback = nextPlayback;
        if (resumePlaying) {
            if (source == null) {
                playCurrent();
            } else {
                playDataSourceAt(source, seek < 0 ? 0 : seek);
            }
        }
    }

    public boolean isUiVisible() {
        return active;
    }

    public boolean isUiHidden() {
        return !isUiVisible();
    }

    /**
     * Saves the mode per type and tells listeners with 9 only on a real change; the return value
     * reports whether one happened.
     */
    public boolean setPlayModeState(int mode, int type, boolean updateUI) {
        boolean changed = false;
        if (mode != playMode) {
            playMode = mode;
            NeteaseMusicUtils.savePlayMode(type, this.playMode);
            sendCallbackMessage(9, this.playMode, 0, null);
            if (updateUI) {
                notifyPlayInfo();
            }
            changed = true;
        }
        return changed;
    }

    /**
     * The handler argument makes these receivers run on the player thread, in order with player
     * messages.
     */
    public void registerReceiverSafe(final BroadcastReceiver receiver, final IntentFilter filter) {
        logTag(">>>>>>>>>register receiver:" + receiver.getClass().getName() + " action fliter:"
                + filter.getAction(0));
        registerReceiver(receiver, filter, null, playerHandler);
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * printed and ignored.
     */
    public void unregisterReceiverSafe(final BroadcastReceiver receiver) {
        logTag(">>>>>>>>>unregister receiver:" + receiver.getClass().getName());
        try {
            unregisterReceiver(receiver);
        } catch (final IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

    // debug logging is switched off
    public static int logTag(String log) {
        return 0;
    }

    /**
     * Looks for a process named by the package plus the playProcess string, then for a running
     * PlayService whose pid matches it. It returns false when the process list is unavailable.
     */
    public static boolean isPlayProcessRunning() {
        Context context = NeteaseMusicApplication.getInstance();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        final String playProcessName = context.getPackageName() + context.getString(R.string.playProcess);
        int size = processes.size();
        for (int i = size - 1; i >= 0; i--) {
            final ActivityManager.RunningAppProcessInfo info = processes.get(i);
            if (info.processName.equals(playProcessName)) {
                List<ActivityManager.RunningServiceInfo> runningServices = am
                        .getRunningServices(Integer.MAX_VALUE);
                if (runningServices != null) {
                    Iterator<ActivityManager.RunningServiceInfo> iterator = runningServices.iterator();
                    while (iterator.hasNext()) {
                        ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
                        if (info.pid == serviceInfo.pid
                                && PlayService.class.getName().equals(
                                        serviceInfo.service.getClassName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void sendActionWithContext(String action, Context context) {
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Runs on playerThread. handleMessage catches every Throwable so one failing command cannot
     * end the thread's loop.
     */
    class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            try {
                dispatchAction(msg);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }

        private void dispatchAction(final Message msg) {
            // skip logging for the frequent progress messages
            if (msg.what != 53
                    && msg.what != 62)
                Log.d("PlayService", "PlayerHandler," + "action:" + msg.what + "," + msg.obj + ","
                        + msg.arg1 + "," + msg.arg2);
            Intent intent = null;
            // Only startService actions carry an Intent as obj; binder messages carry other
            // objects, so intent stays null for them.
            if (msg.obj instanceof Intent) {
                intent = (Intent) msg.obj;
            }
            switch (msg.what) {
                case 1:
                    if (intent != null && intent.getAction() != null) {
                        int source = intent.getIntExtra("action_source", 0);
                        if (source == 3) {
                            LogWriter.logEvent("g161");
                        }
                    }
                    resumePlay();
                    break;
                case 2:
                    seekTo(msg.arg1);
                    break;
                case 3:
                    stopPlay();
                    break;
                case 4:
                    Log.d("PlayService", "PLAY_COMMAND.NEXT,1");
                    if (intent != null && intent.getAction() != null) {
                        int source = intent.getIntExtra("action_source", 0);
                        if (source == 1) {
                            LogWriter.logJson("click",
                                    getString(R.string.json_type_value, "playbar", "skip"));
                            LogWriter.logEvent("g163");
                        } else if (source == 2) {
                            LogWriter.logJson("click",
                                    getString(R.string.json_type_value, "widget", "skip"));
                            LogWriter.logEvent("g162");
                        } else if (source == 3) {
                            LogWriter.logEvent("g161");
                        }
                        Log.d("PlayService",
                                "PLAY_COMMAND.NEXT,2,"
                                        + intent.getIntExtra("action_source", 0));
                    }
                    // arg1 0 asks for the 4 notification. force is true, so a user skip advances
                    // even in single-loop mode.
                    playNextInternal(msg.arg1 == 0, true);
                    break;
                case 5:
                    if (intent != null && intent.getAction() != null) {
                        int source = intent.getIntExtra("action_source", 0);
                        if (source == 1) {
                            LogWriter.logJson("click",
                                    getString(R.string.json_type_value, "playbar", "skip"));
                            LogWriter.logEvent("g163");
                        } else if (source == 2) {
                            LogWriter.logJson("click",
                                    getString(R.string.json_type_value, "widget", "skip"));
                            LogWriter.logEvent("g162");
                        } else if (source == 3) {
                            LogWriter.logEvent("g161");
                        }
                    }
                    playPrevious(msg.arg1 == 0, true);
                    break;
                case 6:
                    if (intent != null && intent.getAction() != null) {
                        int source = intent.getIntExtra("action_source", 0);
                        if (source == 3) {
                            LogWriter.logEvent("g161");
                        }
                    }
                    pausePlay();
                    break;
                case 9:
                case 16:
                case 17:
                case 21:
                case 22:
                case 27:
                case 28:
                case 35:
                case 134:
                case 135:
                case 136:
                case 260:
                case 270:
                case 290:
                case 300:
                case 310:
                case 340:
                case 341:
                case 350:
                case 360:
                case 390:
                case 412:
                case 413:
                    // These codes belong to the manager and are dropped while none exists.
                    if (playerManager != null) {
                        playerManager.handleMessage(msg);
                    }
                    break;
                // Pauses when playing and resumes otherwise, logging by action_source, then tells
                // listeners with 13 either way.
                case 13:
                    if (!isPlayerIdle()) {
                        if (intent != null && intent.getAction() != null) {
                            int source = intent.getIntExtra("action_source", 0);
                            if (source == 1) {
                                LogWriter.logJson("click",
                                        getString(R.string.json_type_value, "playbar", "pause"));
                                LogWriter.logEvent("g163");
                            } else if (source == 2) {
                                LogWriter.logJson("click",
                                        getString(R.string.json_type_value, "widget", "pause"));
                                LogWriter.logEvent("g162");
                            }
                        }
                        pausePlay();
                    } else {
                        if (intent != null && intent.getAction() != null) {
                            int source = intent.getIntExtra("action_source", 0);
                            if (source == 1) {
                                LogWriter.logJson("click",
                                        getString(R.string.json_type_value, "playbar", "play"));
                                LogWriter.logEvent("g431");
                            } else if (source == 2) {
                                LogWriter.logJson("click",
                                        getString(R.string.json_type_value, "widget", "play"));
                                LogWriter.logEvent("g162");
                            }
                        }
                        resumePlay();
                    }
                    sendCallbackMessage(13, 0, 0, null);
                    break;
                case 47:
                    // Boolean.parseBoolean yields true only for the text "true" in any case; other
                    // text turns auto play off.
                    autoPlayEnabled = Boolean.parseBoolean(msg.obj.toString());
                    break;
                case 48:
                    active = false;
                    progressEnabled = false;
                    break;
                // Restarts the progress loop unless a tick is already queued, so two loops never
                // run at once.
                case 49:
                    active = true;
                    progressEnabled = msg.arg1 == 1;
                    if (!playerHandler.hasMessages(62)) {
                        playerHandler.sendEmptyMessage(62);
                    }
                    break;
                case 51:
                    if (playerManager != null) {
                        final MusicInfo musicInfo = getCurrentMusic();
                        notifyMusicChanged(musicInfo, playback.getCurrentPosition());
                    }
                    break;
                case 57:
                    setPlayResource(msg.what, intent);
                    break;
                case 58:
                    // Skipped when something already plays, so a late 58 cannot replace a queue
                    // the user set.
                    if (getPlayingMusic() == null) {
                        setPlayResource(msg.what, (Intent) null);
                    }
                    break;
                case 62:
                    // Sends progress and reschedules itself after 1000 ms while music exists,
                    // someone listens (active or progressActive) and playback is playing.
                    // Otherwise the loop ends until 49, 63 or state 3 restarts it.
                    MusicInfo info = getCurrentMusic();
                    if (info != null && (active || progressActive) && isPlaybackActive()) {
                        sendProgress(getPlayPosition(), info.getDuration(), true);
                        playerHandler.sendEmptyMessageDelayed(62, 1000);
                    }
                    break;
                case 63:
                    progressActive = msg.arg1 == 1;
                    if (progressActive && !playerHandler.hasMessages(62)) {
                        playerHandler.sendEmptyMessage(62);
                    }
                    break;
                case 100:
                    // Acts only for id 0 or the playing song. A LocalPlayback maps -1004 to 1000
                    // for file sources and 1010 otherwise, and -1005, -1006, 1 and -1007 to 1020
                    // to 1050 in order. Other codes and outputs pass the raw code on. Playback
                    // stops before listeners get 100.
                    final int errorCode = msg.arg1;
                    final long musicId = (Long) msg.obj;
                    final long playingId = getCurrentId();
                    Log.d("PlayService", "ERROR_CODE_PLAY:" + errorCode + "," + playingId + ","
                            + musicId);
                    if (musicId == 0 || playingId == musicId) {
                        int message = errorCode;
                        if (playback instanceof LocalPlayback) {
                            if (errorCode == -1004) {
                                final IDataSource dataSource = playback.getDataSource();
                                message = dataSource instanceof FileDataSource ? 1000
                                        : 1010;
                            } else if (errorCode == -1005) {
                                message = 1020;
                            } else if (errorCode == -1006) {
                                message = 1030;
                            } else if (errorCode == 1) {
                                message = 1040;
                            } else if (errorCode == -1007) {
                                message = 1050;
                            }
                        }
                        stopPlay();
                        sendCallbackMessage(100, message, 0, null);
                    }
                    break;
                case 101:
                    final int hint = msg.arg1;
                    sendCallbackMessage(101, hint, 0, null);
                    break;
                case 137:
                    // Leaves car mode, logs the exit and puts back the manager the proxy wrapped.
                    if (playerManager != null && playerManager instanceof CarModeProxy) {
                        ((CarModeProxy)playerManager).exitCarMode(true, true);
                        ((CarModeProxy)playerManager).logCarModeExit();
                        playerManager = ((CarModeProxy)playerManager).getDelegate();
                    }
                    break;
                case 138:
                    // Wraps the current manager; if nothing is playing it then plays the current
                    // item from the current position.
                    playerManager = new CarModeProxy(playerManager, PlayService.this);
                    final int position = getPlayPosition();
                    if (isPlayerIdle()) {
                        playAtPosition(position);
                    }
                    break;
                case 170:
                    sendCallbackMessage(160, 0, 0, new Object[]{
                            dlnaManager.getDevices(), dlnaManager.getCurrentDevice(),
                            Integer.valueOf(dlnaManager.getVolume()),
                            Integer.valueOf(dlnaManager.getMaxVolume())});
                    break;
                case 180:
                    // Captures position and state, stops the old output and connects the chosen
                    // device. A null device returns to local playback, and either way playback
                    // resumes at the captured position.
                    final int currentPosition = playback.getCurrentPosition();
                    final int state = playback.getState();
                    playback.stop(false);
                    final DlnaDevice device = (DlnaDevice) msg.obj;
                    dlnaManager.connect(device);
                    switchPlayback(device == null ? new LocalPlayback(PlayService.this)
                            : new DlnaPlayback(PlayService.this, dlnaManager.getManager()), true,
                            currentPosition, state);
                    break;
                case 190:
                    dlnaManager.setVolume(msg.arg1);
                    break;
                case 200:
                    // Moves the volume by 5 and clamps it to 0 through max. Example: 98 up with
                    // max 100 gives 103, clamped to 100; 3 down gives -2, clamped to 0.
                    int volume = dlnaManager.getVolume()
                            + (msg.arg1 == 1 ? 1 : -1) * 5;
                    volume = volume < 0 ? 0 : (volume > dlnaManager.getMaxVolume() ? dlnaManager
                            .getMaxVolume() : volume);
                    dlnaManager.setVolume(volume);
                    break;
                case 210:
                    sendCallbackMessage(210, dlnaManager.getVolume(),
                            dlnaManager.getMaxVolume(), null);
                    break;
                case 240:
                    // arg1 1 starts the device search with the playback's callback, any other
                    // value stops it.
                    boolean dlnaSwitch = msg.arg1 == 1;
                    if (dlnaSwitch) {
                        dlnaManager.startSearch(PlayService.this, playback.getCallback(),
                                PlayService.this);
                    } else {
                        dlnaManager.stopSearch();
                    }
                    break;
                case 250:
                    dlnaManager.disconnect();
                    break;
                case 400:
                case 410:
                    // The Bluetooth device pair (400) and a vehicle connect or disconnect (410)
                    // from PlayerNotificationReceiver go on to the app as they are.
                    sendCallbackMessage(msg.what, 0, 0, (Serializable) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs 300 ms after state 6 or Integer.MIN_VALUE unless another state cancels it. It stops the
     * progress loop and arms auto quality for the current song.
     */
    private Runnable resetProgressTask = new Runnable() {
        @Override
        public void run() {
            playerHandler.removeMessages(62);
            scheduleAutoQuality(getCurrentId());
        }
    };
    /**
     * A positive value is the song autoQualityTask waits for; after the task runs it holds that
     * song's negated id, which scheduleAutoQuality skips.
     */
    private long lastPlayId = 0;
    /**
     * Seconds since the epoch at the last onMusicStart.
     */
    private long lastPlayTime = 0;
    /**
     * Milliseconds of the current song that are available: 0 for a fresh HTTP source, grown by
     * onPartAdded, the full duration for local sources.
     */
    private int seekOffset = 0;

    /**
     * Acts only if the armed song still plays locally with a source. On wifi with auto quality on,
     * and when position + 10000 exceeds seekOffset, it reopens at bitrate 64000 from the current
     * position if the current bitrate is higher. In that branch it then marks the song handled.
     * Example: position 50000 with seekOffset 55000 gives 60000 > 55000, so it acts.
     */
    private Runnable autoQualityTask = new Runnable() {
        @Override
        public void run() {
            if (playerManager != null && lastPlayId != 0 && getCurrentId() == lastPlayId
                    && playback instanceof LocalPlayback
                    && playback.getDataSource() != null) {
                final IDataSource dataSource = playback.getDataSource();
                final MusicInfo musicInfo = dataSource.getMusicInfo();
                if (NetworkUtils.isWifiConnected() && NeteaseMusicUtils.isAutoQualityEnabled() && (getPlayPosition() + 10000) > seekOffset) {
                    int quality = 64000;
                    if (quality < musicInfo.getCurrentBitRate()) {
                        Log.d("PlayService", ">>>>done autoChangePlayQuality:" + quality);
                        playDataSourceAt(playerManager.getDataSource(quality), getPlaybackPosition());
                    }
                    lastPlayId = -getCurrentId();
                } else {
                    logTag("Change PlayQuality cancel");
                }
            }
        }
    };
    /**
     * AIDL calls arrive on binder threads. The queries read this process's statics directly, while
     * commands and file transfers are moved to the player thread.
     */
    private PlayController.Stub binder = new PlayController.Stub() {
        @Override
        public int getPlayingIndex() {
            return PlayService.getPlayerIndex();
        }

        @Override
        public int getCurrentPosition() {
            return PlayService.getPlaybackPosition();
        }

        @Override
        public boolean isSongPlayer() {
            return PlayService.isSongType();
        }

        @Override
        public boolean isNoSourceOrSongPlayer() {
            return PlayService.isNoSourceOrSongType();
        }

        @Override
        public boolean isPlayerIdle() {
            return PlayService.isPlayerIdleCheck();
        }

        @Override
        public boolean hasActivePlayer() {
            return PlayService.hasActivePlayer();
        }

        @Override
        public boolean isNoSource() {
            return PlayService.isNoSource();
        }

        @Override
        public boolean isAutoCloseSet() {
            return PlayService.isAutoCloseSet();
        }

        @Override
        public boolean isProgramPlayer() {
            return PlayService.isProgramType();
        }

        @Override
        public int getPlaybackState() {
            return PlayService.computePlaybackState();
        }

        @Override
        public List<SimpleMusicInfo> getPlayList() {
            return PlayService.getSimpleMusicList();
        }

        @Override
        public int getAudioSessionId() {
            return PlayService.getPlaybackAudioSessionId();
        }

        @Override
        public int getPlayerType() {
            return PlayService.getManagerType();
        }

        @Override
        public boolean hasCachedMusic(long musicId) {
            return PlayService.isCachedTrack(musicId);
        }

        @Override
        public boolean isSportFmPlayer() {
            return PlayService.isSportFmType();
        }

        @Override
        public boolean isFmPlayer() {
            return PlayService.isFmType();
        }

        @Override
        public boolean isDlnaPlayback() {
            return PlayService.isDlnaPlayback();
        }

        @Override
        public boolean isPlayingRadio(long radioId) {
            return PlayService.isRadioIdMatch(radioId);
        }

        @Override
        public boolean isPlayingProgram(long programId) {
            return PlayService.isProgramIdMatch(programId);
        }

        @Override
        public void registerListener(PlayControlCallback callback) {
            PlayService.this.callback = callback;
        }

        // Play (1) and pause (6) are dropped while one is already queued. The wrapped data becomes
        // the message obj, and dispatchMessage runs it inline if already on the player thread.
        @Override
        public void sendMessage(int what, int arg1, int arg2, PlayControllCallbackObject obj) {
            if ((what != 1 && what != 6)
                    || !playerHandler.hasMessages(what)) {
                dispatchMessage(playerHandler.obtainMessage(what, arg1, arg2, obj.data));
            }
        }

        // Reading one byte checks whether the descriptor works; the outcome is saved as the
        // memfile flag, and both stream and descriptor are closed either way.
        @Override
        public void testMemFile(final ParcelFileDescriptor fd) {
            postToPlayer(new Runnable() {
                @Override
                public void run() {
                    // probe the descriptor by reading a single byte
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(fd.getFileDescriptor());
                        byte[] test = new byte[1];
                        in.read(test);
                        AppPreferences.setMemfileFail(false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AppPreferences.setMemfileFail(true);
                        LogWriter.logEvent("sysaction_100");
                        LogWriter.logWithArgs("sysaction", new Object[]{"fd", fd, "eventId", "sysaction_100"});
                        DebugLogger.log("PlayService", "testMemFile fail");
                    } finally {
                        StreamUtils.closeQuietly(in);
                        StreamUtils.closeQuietly(fd);
                    }
                }
            });
        }

        // A null filePath means the bytes come through the descriptor and decide the memfile flag;
        // otherwise they are read from the file, which is deleted afterwards.
        @Override
        public void setPlayContentFileDescriptor(final ParcelFileDescriptor fd, final int length,
                final Intent intent, final String filePath) {
            postToPlayer(new Runnable() {
                @Override
                public void run() {
                    final boolean memFile = filePath == null;
                    FileInputStream in = null;
                    try {
                        in = memFile ? new FileInputStream(fd.getFileDescriptor())
                                : new FileInputStream(filePath);
                        readContent(in, length, intent);
                        if (memFile) {
                            AppPreferences.setMemfileFail(false);
                        }
                    } catch (final Throwable e) {
                        DebugLogger.log("PlayService", "setPlayContentFileDescriptor fail:" + filePath + ","
                                + length + "," + intent + "," + fd);
                        if (memFile) {
                            AppPreferences.setMemfileFail(true);
                        }
                        e.printStackTrace();
                    } finally {
                        StreamUtils.closeQuietly(in);
                        StreamUtils.closeQuietly(fd);
                        if (!memFile) {
                            new File(filePath).delete();
                        }
                    }
                }
            });
        }

        // Reads exactly len bytes in chunks of at most 8000, for example 8000, 8000, 4000 for
        // 20000. A short stream logs and returns with the queue unchanged. Otherwise the bytes are
        // deserialized into the intent's content extra and setPlayResource runs directly as a new
        // resource.
        private void readContent(FileInputStream in, int len, Intent intent) throws IOException {
            byte[] content = new byte[len];
            int offset = 0;
            int toRead = Math.min(len, 8000);
            while (true) {
                int read = in.read(content, offset, Math.min(toRead, len - offset));
                if (read == -1) {
                    break;
                }
                offset += read;
                if (offset >= len) {
                    break;
                }
            }
            if (offset < len) {
                logTag("maybe wrong read content length < len:" + offset + ","
                        + len);
                return;
            }
            intent.putExtra("content", (Serializable) NeteaseMusicUtils.deserialize(content));
            setPlayResource(57, intent);
        }

        @Override
        public void addPlayContentFileDescriptor(final ParcelFileDescriptor fd, final int length,
                final int what, final int playerType, final String filePath) {
            // Uses the same chunked read as readContent, then hands the deserialized object to the
            // manager as message what, with playerType in arg2. With no manager the descriptor is
            // closed and any file deleted unread.
            postToPlayer(new Runnable() {
                @Override
                public void run() {
                    if (playerManager != null) {
                        final boolean memFile = filePath == null;
                        byte[] content = new byte[length];
                        int offset = 0;
                        int toRead = Math.min(length, 8000);
                        FileInputStream in = null;
                        try {
                            in = memFile ? new FileInputStream(fd.getFileDescriptor())
                                    : new FileInputStream(filePath);
                            while (true) {
                                int read = in.read(content, offset, Math.min(toRead, length - offset));
                                if (read == -1) {
                                    break;
                                }
                                offset += read;
                                if (offset >= length) {
                                    break;
                                }
                            }
                            if (offset < length) {
                                logTag("maybe wrong read content length < len:" + offset + ","
                                        + length);
                                return;
                            }
                            playerManager.handleMessage(playerHandler.obtainMessage(
                                    what, 0, playerType, NeteaseMusicUtils.deserialize(content)));
                            if (memFile) {
                                AppPreferences.setMemfileFail(false);
                            }
                        } catch (final Throwable e) {
                            DebugLogger.log(
                                    "PlayService",
                                    "addPlayContentFileDescriptor fail:" + filePath + "," + length
                                            + "," + what + "," + fd + "," + playerType);
                            if (memFile) {
                                AppPreferences.setMemfileFail(true);
                            }
                            e.printStackTrace();
                        } finally {
                            StreamUtils.closeQuietly(fd);
                            StreamUtils.closeQuietly(in);
                            if (!memFile) {
                                new File(filePath).delete();
                            }
                        }
                    } else {
                        StreamUtils.closeQuietly(fd);
                        if (filePath != null) {
                            new File(filePath).delete();
                        }
                    }
                }
            });
        }

    };

}
