/*
 * Wraps a PlayController binder to the playback service in a shared instance, so callers can send
 * messages and file descriptors and query playback without handling remote errors. Each remote
 * method logs and returns a default when no controller is set; a RemoteException is printed, and a
 * DeadObjectException also asks the application to rebind the service, without retrying the call.
 * Some queries, such as current music, program, player type and play index, read the application
 * object and need no controller. getInstance with a non-null controller must run before the remote
 * methods do anything.
 */
package com.netease.cloudmusic.utils;

import android.content.Intent;
import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.aidl.PlayController;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SimpleMusicInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlayHelper {

    private final String tag = "PlayHelper";

    /**
     * Shared by both getInstance overloads; created lazily under the class lock.
     */
    private static PlayHelper instance;

    /**
     * Null until getInstance receives a non-null controller; every later non-null controller
     * replaces it.
     */
    private PlayController controller;
    /**
     * Holds the negation of the service's isPlayerIdle answer; null means no cached answer.
     */
    private Boolean cachedFlag = null;

    /**
     * The constructor is public, so instances made directly do not share the singleton's
     * controller.
     */
    public PlayHelper() {
    }

    public static PlayHelper getInstance() {
        return getInstance(null);
    }

    public synchronized static PlayHelper getInstance(PlayController playController) {
        if (instance == null) {
            instance = new PlayHelper();
        }


        // A null argument leaves the current controller as it is, so getInstance() never clears
        // it.
        if (playController != null) {
            instance.controller = playController;
        } else if (instance.controller == null) {
        }

        return instance;
    }

    /**
     * Returns nothing, so callers cannot tell whether the message was delivered. A null obj passes
     * the cast and reaches the wrapper as null.
     */
    public void sendMessage(final int what, final int arg1, final int arg2, final Object obj) {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return;
        }

        try {
            // The obj must be Serializable; any other object fails the cast, and that failure
            // is not caught here.
            controller.sendMessage(what, arg1, arg2, new PlayControllCallbackObject((Serializable) obj));

        } catch (RemoteException e) {
            e.printStackTrace();
            // DeadObjectException means the service's process has died; rebinding can supply a new
            // controller for later calls, while this call is dropped.
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }
        }
    }

    /**
     * A service in another process gets its own copy of each descriptor sent, so the sender
     * closes its one; a service in this process reads the sender's one later and closes it.
     */
    public boolean isServiceInOtherProcess() {
        // Within the same process the binder hands back the Stub object itself, while across
        // processes a proxy is returned, and instanceof tells the two apart; with no controller
        // this gives false.
        return controller != null && !(controller instanceof PlayController.Stub);
    }

    /**
     * When there is no controller or the call fails, the descriptor is not delivered and the
     * caller decides about closing it, following isServiceInOtherProcess.
     */
    public void sendDescriptor(final ParcelFileDescriptor pfd) {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return;
        }

        try {
            controller.testMemFile(pfd);
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }
        }
    }

    /**
     * Forwards the descriptor, its length, an intent and a path in one call; nothing is checked
     * here.
     */
    public void sendDescriptorWithIntent(final ParcelFileDescriptor pfd, final int length, final Intent intent, final String filePath) {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return;
        }

        try {
            controller.setPlayContentFileDescriptor(pfd, length, intent, filePath);
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }
        }
    }

    /**
     * Like sendDescriptorWithIntent, but with message and player-type codes instead of an intent.
     */
    public void sendDescriptorWithParams(final ParcelFileDescriptor pfd, final int length, int what, int playerType, final String filePath) {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return;
        }

        try {
            controller.addPlayContentFileDescriptor(pfd, length, what, playerType, filePath);
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }
        }
    }

    /**
     * False covers both a real "no" and an unreachable service.
     */
    public boolean isRemoteNoSourceOrSongPlayer() {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return false;
        }

        try {
            return controller.isNoSourceOrSongPlayer();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }

        return false;
    }

    public int getRemotePlaybackState() {
        // 0 means no controller or a failed call; the service itself answers 1, 3 or 6.
        int state = 0;

        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return state;
        }

        try {
            state = controller.getPlaybackState();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return state;
    }

    /**
     * Null clears the cache so the next isRemotePlayerIdle call asks the service; true caches "not
     * idle" and false caches "idle".
     */
    public void setCachedFlag(Boolean flag) {
        cachedFlag = flag;
    }

    /**
     * Read from the application object, so the type checks below involve no binder call.
     */
    public int getPlayerType() {
        return NeteaseMusicApplication.getInstance().getPlayerType();
    }

    /**
     * These types come from the application object, not the controller, so they work without a
     * controller.
     */
    public boolean isFmPlayer() {
        return getPlayerType() == 6;
    }

    public boolean isProgramPlayer() {
        return getPlayerType() == 1;
    }

    public boolean isSportFmPlayer() {
        return getPlayerType() == 7;
    }

    /**
     * False on no controller or on failure, the same as a real "no".
     */
    public boolean hasRemoteActivePlayer() {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return false;
        }

        try {
            return controller.hasActivePlayer();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return false;
    }

    public boolean isRemoteAutoCloseSet() {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return false;
        }

        try {
            return controller.isAutoCloseSet();

        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return false;
    }

    public boolean isRemotePlayerIdle() {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            // Unlike the other boolean queries, a missing controller or a failure reports idle;
            // this check runs before the cache, so a cached value is ignored while there is no
            // controller.
            return true;
        }

        try {
            // The first successful query is cached and reused until setCachedFlag changes it;
            // passing null forces a fresh query. If isPlayerIdle() was true, the flag becomes false
            // and this returns true.
            if (cachedFlag == null) {
                // When the remote call throws, cachedFlag stays null and the next call asks again;
                // e.g. isPlayerIdle false makes the flag true and the method return false.
                cachedFlag = !controller.isPlayerIdle();
            }

            return !cachedFlag.booleanValue();

        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return true;
    }

    /**
     * False on no controller or on failure.
     */
    public boolean isRemoteDlnaPlayback() {
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return false;
        }

        try {
            return controller.isDlnaPlayback();

        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return false;
    }

    public boolean hasCachedMusic(long musicId) {
        return (NeteaseMusicApplication.getInstance().hasCachedMusic(musicId));
    }

    /**
     * Compares against the application's current program; with no program this gives false.
     */
    public boolean isCurrentRadio(long radioId) {
        Program program = getCurrentProgram();
        if (program != null && program.getRadioId() == radioId){
            return true;
        } else {
            return false;
        }
    }

    public boolean isCurrentProgram(long programId) {
        Program program = getCurrentProgram();
        if (program != null && program.getId() == programId){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Position kept by the application object; getRemotePlaybackPosition asks the service.
     */
    public int getPlayPosition() {
        return NeteaseMusicApplication.getInstance().getPlayPosition();
    }

    public int getRemotePlaybackPosition() {
        // 0 on no controller or on failure, which looks the same as a position at the start.
        int position = 0;
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return position;
        }

        try {
            position = controller.getCurrentPosition();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return position;
    }

    public int getRemoteAudioSessionId() {
        // 0 on no controller or on failure.
        int sessionId = 0;
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return sessionId;
        }

        try {
            sessionId = controller.getAudioSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return sessionId;
    }

    public int getLocalPosition() {
        // Returns the application's play index.
        return NeteaseMusicApplication.getInstance().getPlayIndex();
    }

    public List<SimpleMusicInfo> getRemotePlaylist() {
        // A fresh empty list comes back when there is no controller or the call fails; on success
        // the service's list is returned as it is.
        List<SimpleMusicInfo> playlist = new ArrayList<SimpleMusicInfo>();
        if (controller == null) {
            DebugLogger.log(tag, "playController is null");
            return playlist;
        }

        try {
            playlist = controller.getPlayList();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                NeteaseMusicApplication.getInstance().rebindPlayService();
            }

        }
        return playlist;
    }

    /**
     * This getter and those below read the application object directly, so they neither need a
     * controller nor trigger a rebind.
     */
    public MusicInfo getCurrentMusic() {
        return NeteaseMusicApplication.getInstance().getCurrentMusic();
    }

    public PlayExtraInfo getCurrentExtraInfo() {
        return NeteaseMusicApplication.getInstance().getPlayExtraInfo();
    }

    public Program getCurrentProgram() {
        return NeteaseMusicApplication.getInstance().getCurrentProgram();
    }

    public boolean isCarMode() {
        return NeteaseMusicApplication.getInstance().isCarMode();
    }
}
