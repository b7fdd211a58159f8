/*
 * Base activity that turns player messages into error and hint toasts, forwards them to an open
 * play-queue sheet, and offers static helpers that queue or start songs and programs. Handler
 * messages pass through dispatchMessage, which drops them once the activity is finishing, and then
 * through handlePlayControlMessage, which feeds the sheet and picks an error or a hint by
 * msg.what. The static helpers ask PlayService.playStateOf for a three-way answer. Null hands the
 * work to PlayStarter, and false serializes the item and sends it straight to the player through
 * sendBytesToPlayer on a background task. True does nothing when adding, and goes to PlayStarter
 * as well when playing now.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.MemoryFile;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.annotation.MainThread;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetPlaylistDialog;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlayHelper;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public abstract class PlayControlActivity extends BaseActivity {
    protected MusicInfo musicInfo;
    /**
     * Sheet set by createPlayDialog or createProgramPlayDialog; it stays null until one of them
     * runs, so each use here checks it first.
     */
    protected BottomSheetPlaylistDialog playDialog;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so messages are handled
     * there; every message goes through dispatchMessage, and onDestroy clears any still queued.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PlayControlActivity.this.dispatchMessage(msg);
        }
    };

    @Override
    protected void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        // Passes the focus state to the sheet as its random-mode flag; nothing happens until a
        // sheet has been created.
        if (playDialog != null) {
            playDialog.setRandomMode(hasFocus);
        }
    }

    /**
     * Entry point for handler messages. Messages arriving after finish() are dropped so no toast
     * or dialog appears for a closing screen.
     */
    public void dispatchMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        handlePlayControlMessage(msg);
    }

    private void handlePlayControlMessage(Message msg) {
        if (msg == null) {
            return;
        }
        // Every message except what 50 reaches the showing sheet before the cases below run, so
        // the sheet also sees 100 and 101.
        if (msg.what != 50) {
            // 如果是播放列表对话框显示状态，更新信息到对话框对象
            if (playDialog != null && playDialog.isShowing() && !isFinishing()) {
                playDialog.handleMessage(msg);
            }
        }
        switch (msg.what) {
            case 100:
                // For message 100 the error code travels in arg1.
                int errorCode = msg.arg1;
                showPlayError(errorCode);
                break;

            case 101:
                showPlayHint(msg.arg1);
                break;
            default:
                break;
        }
    }

    /**
     * Maps an error code to feedback about the song returned by getPlayingMusicInfo; codes 10 and
     * 20 show nothing when that song is null, and unknown codes are only logged.
     */
    protected void showPlayError(int errorCode) {
        PlayService.logTag(">>>>>>>error code:" + errorCode);

        MusicInfo info = getPlayingMusicInfo();
        switch (errorCode) {
            case 0:
            case 1040: {
                PlaybackDialogs.showToastRes(this, R.string.playFailed);
                break;
            }

            case 10:
                if (info != null) {
                    PlaybackDialogs.showMusicPayDialog(info, this, 0, info.canBuySingleSong(), 4);
                }
                break;

            case 20:
                if (info != null) {
                    PlaybackDialogs.showDownloadDialog(this, info);
                }
                break;

            case 30:
                String msg = null;
                if (info != null) {
                    // Names the owner only when the song belongs to another user and the owner's
                    // nickname is not blank; otherwise the text for one's own cloud song is used.
                    if (info.getCloudSongUserId() != SessionManager.getInstance().getUserId() &&
                            !StringUtils.isBlank(info.getCloudSong().getNickName())) {
                        msg = getString(R.string.privateCloudMusicCantPlayOther, info.getCloudSong().getNickName());
                    } else {
                        msg = getString(R.string.privateCloudMusicCantPlayMyself);
                    }
                }
                // When info is null msg stays null and the generic playMusicFail text is shown
                // instead.
                PlaybackDialogs.showToastText(this, msg == null ? getString(R.string.playMusicFail) : msg);
                break;

            case 40:
                PlaybackDialogs.showToastText(this, getString(R.string.resourceNotFound));
                break;

            case 50:
            case 60:
            case 70:
            case 80:
            case 1010:
                // When checkWifiPlayPrompt returns true no toast is shown for any of these codes;
                // otherwise 80 and 50 get their own text and 60, 70 and 1010 share musicCantLoad.
                if (!PlaybackDialogs.checkWifiPlayPrompt(this)) {
                    if (errorCode == 80) {
                        PlaybackDialogs.showToastRes(this, R.string.getSongUrlFailed);
                        break;
                    }
                    if (errorCode == 50) {
                        PlaybackDialogs.showToastRes(this, R.string.playMusicAllFailSkip);
                        break;
                    }
                    PlaybackDialogs.showToastRes(this, R.string.musicCantLoad);
                }
                break;

            case 1000:
                PlaybackDialogs.showToastRes(this, R.string.musicDiskCantLoad);
                break;

            case 1020: {
                PlaybackDialogs.showToastRes(this, R.string.mediaDecodeFail);
                break;
            }

            case 1030: {
                PlaybackDialogs.showToastRes(this, R.string.playFailed);
                break;
            }

            case 1050: {
                PlaybackDialogs.showToastResId(R.string.cantRequestAudioFocus);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles message 101: hints 10 and 20 each show one toast, and any other value is only
     * logged.
     */
    protected void showPlayHint(int msg) {
        PlayService.logTag(">>>>>>>hint code:" + msg);
        switch (msg) {
            case 10: {
                PlaybackDialogs.showToastResId(R.string.playMusicFailSkip);
                break;
            }
            case 20: {
                PlaybackDialogs.showToastRes(this, R.string.radioWaitingToast);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Overridable hook over getPlayingMusic; showPlayError reads the current song only through it.
     */
    protected MusicInfo getPlayingMusicInfo() {
        return getPlayingMusic();
    }

    protected boolean isServiceConnected() {
        return NeteaseMusicApplication.getInstance().isPlayServiceConnected();
    }

    /**
     * 此方法为异步方法，添加完成会弹出Toast
     */
    @MainThread
    public static void addMusicListToPlayer(Context context, ArrayList<MusicInfo> musicList, PlayExtraInfo playExtraInfo, MusicListAdapter adapter, boolean filterBuySongs) {
        // A LinkedHashMap keeps the order in which checkListDownloadable fills it, so the rebuilt
        // list keeps that order, and an entry put twice under one key appears once.
        Map<Long, MusicInfo> map = new LinkedHashMap<Long, MusicInfo>();
        if (filterBuySongs) {
            boolean noMusicValidForDownload = PlaybackDialogs.checkListDownloadable(context, musicList, map, adapter);
            // When the check reports no usable song, the method returns without adding anything or
            // showing the added toast.
            if (noMusicValidForDownload) {
                return;
            } else {
                musicList = new ArrayList<MusicInfo>(map.values());
            }
        }
        // Null defers to PlayStarter.addMusicList, false adds directly with message 270, and true
        // adds nothing.
        Boolean result = PlayService.playStateOf(2);
        if (result == null) {
            PlayStarter.addMusicList(context, musicList, playExtraInfo, 2);
        } else {
            if (!result) {
                // Each song carries the play source before serialization, so the player receives
                // the source together with the songs.
                for (MusicInfo music : musicList) {
                    music.setMusicSource(playExtraInfo);
                }
                // The toast appears right away, while the actual transfer runs later on a
                // background task.
                PlaybackDialogs.showToastResId(R.string.alreadyAddToPlayerList);
                addMusicListToPlayerQuietly(musicList);
            }
        }
    }

    /**
     * Delegates unchanged to addMusicListToPlayer, so the songs take exactly the same path.
     */
    public static void addToNextPlay(Context context, ArrayList<MusicInfo> musicList, PlayExtraInfo playExtraInfo, MusicListAdapter adapter, boolean filterBuySongs) {
        addMusicListToPlayer(context, musicList, playExtraInfo, adapter, filterBuySongs);
    }

    /**
     * 此方法为异步方法，添加完成会弹出Toast
     */
    @MainThread
    public static void addMusicToPlayer(Context context, MusicInfo musicInfo, PlayExtraInfo playExtraInfo) {
        // On false the song is queued only when tryPlayMusic also returns false; when it returns
        // true nothing more happens here.
        Boolean result = PlayService.playStateOf(2);
        if (result == null) {
            PlayStarter.addMusic(context, musicInfo, 2, playExtraInfo, true);
        } else if (!result.booleanValue() && !PlaybackDialogs.tryPlayMusic(musicInfo, context, 4)) {
            musicInfo.setMusicSource(playExtraInfo);
            PlaybackDialogs.showToastResId(R.string.alreadyAddToPlayerList);
            addMusicToPlayerQuietly(musicInfo);
        }
    }

    /**
     * Plays at once, opening the player or not as asked, and never quietly.
     */
    public static void playMusic(Context context, MusicInfo musicInfo, PlayExtraInfo playExtraInfo, boolean openPlayer) {
        playMusicNow(context, musicInfo, playExtraInfo, openPlayer, false);
    }

    public static void playSingleMusic(Context context, MusicInfo musicInfo, PlayExtraInfo playExtraInfo) {
        playMusic(context, musicInfo, playExtraInfo, true);
    }

    /** Plays the song and opens the player, under the name the song identify page calls. */
    public static void startPlay(Context context, MusicInfo musicInfo, PlayExtraInfo playExtraInfo) {
        playMusic(context, musicInfo, playExtraInfo, true);
    }

    /**
     * @param quietly don't jump to playerActivity
     */
    @MainThread
    public static void playMusicNow(Context context, MusicInfo musicInfo, PlayExtraInfo playExtraInfo, boolean openPlayer, boolean quietly) {
        // On false the song is sent directly with message 280, or the player is opened if
        // PlayService reports this id and source as already playing; null or true hands
        // everything, including openPlayer and quietly, to PlayStarter.playMusic.
        Boolean result = PlayService.playStateOf(2);
        if (result != null && !result.booleanValue()) {
            // A true result ends the call before the source is set or anything is sent.
            if (PlaybackDialogs.tryPlayMusic(musicInfo, context, 4)) {
                return;
            }
            musicInfo.setMusicSource(playExtraInfo);
            if (PlayService.isAlreadyPlaying(musicInfo.getId(), playExtraInfo)) {
                PlayerActivity.launch(context);
                return;
            } else {
                sendBytesToPlayer(musicInfo, 280, 2);
            }
        } else {
            PlayStarter.playMusic(context, musicInfo, 2, playExtraInfo, openPlayer, quietly);
            return;
        }
        // Reached only on the direct-send path, where openPlayer is not read. The player opens
        // unless quietly, and from a mini-player screen only when the source is a program source.
        if (!quietly && (PlayStarter.isProgramSource(playExtraInfo) || !(context instanceof MiniPlayerBaseActivity))) {
            PlayerActivity.launch(context);
        }
    }

    public static void playProgram(Context context, Program program, PlayExtraInfo playExtraInfo) {
        playProgramNow(context, program, playExtraInfo, false);
    }

    /**
     * @param quietly don't jump to playerActivity
     */
    public static void playProgramNow(Context context, Program program, PlayExtraInfo playExtraInfo, boolean quietly) {
        // A null program or one with an id of zero or below is ignored.
        if (program == null || program.getId() <= 0) {
            return;
        }
        // State is asked with 1 here, and the direct path also needs the program's radio and main
        // song; the source is stored on the main song.
        Boolean result = PlayService.playStateOf(1);
        if (result != null && !result.booleanValue()
                && program.getRadio() != null && program.getMainSong() != null) {
            program.getMainSong().setMusicSource(playExtraInfo);
            if (PlayService.isAlreadyPlaying(program.getId(), playExtraInfo)) {
                PlayerProgramActivity.launch(context);
                return;
            } else {
                sendBytesToPlayer(program, 280, 1);
            }
        } else {
            PlayStarter.playProgram(context, program, playExtraInfo, quietly);
            return;
        }

        // Direct-send path only: opens the program player unless quietly is set or the caller is a
        // mini-player screen.
        if (!quietly && !(context instanceof MiniPlayerBaseActivity)) {
            PlayerProgramActivity.launch(context);
        }
    }

    /**
     * Same call as playSingleMusic and startPlay: play now and open the player.
     */
    public static void playMusicAndOpenPlayer(Context context, MusicInfo musicInfo, PlayExtraInfo playExtraInfo) {
        playMusic(context, musicInfo, playExtraInfo, true);
    }


    /**
     * Both quiet add helpers send message 270 with source 2 and show no feedback themselves.
     */
    private static void addMusicToPlayerQuietly(MusicInfo musicInfo) {
        sendBytesToPlayer(musicInfo, 270, 2);
    }

    private static void addMusicListToPlayerQuietly(ArrayList<MusicInfo> musicList) {
        sendBytesToPlayer(musicList, 270, 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so none reaches dispatchMessage after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One listener shared by both sheets, turning any dismissal into onDialogDismissed.
     */
    private final DialogInterface.OnDismissListener playDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            onDialogDismissed();
        }
    };

    /**
     * The play-queue sheet was closed
     */
    public void onDialogDismissed() {
    }

    protected void createPlayDialog(MusicInfo musicInfo) {
        // Overwrites playDialog, so only the latest sheet receives forwarded messages and focus
        // changes.
        playDialog = BottomSheetPlaylistDialog.showSheet(this, musicInfo);
        playDialog.setOnDismissListener(playDialogDismissListener);
    }

    protected void createProgramPlayDialog(Program program, MusicInfo musicInfo) {
        playDialog = BottomSheetPlaylistDialog.showProgramSheet(this, program, musicInfo);
        playDialog.setOnDismissListener(playDialogDismissListener);
    }

    // Hands the serialized object to the player through a temp file or a shared memory file
    private static void sendBytesToPlayer(final Object object, final int msg, final int playSource) {
        // Serialization and IO run on NeteaseAsyncTask, off the caller's thread; failures are only
        // printed, so callers get no result.
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] body = NeteaseMusicUtils.objectToBytes(object);
                    FileOutputStream fos = null;
                    ParcelFileDescriptor descriptor = null;
                    MemoryFile messageFile = null;
                    try {
                        // When the memory-file route is flagged as failing, the bytes go to a temp
                        // file whose name comes from a random UUID hash, and only the path and
                        // length are passed, with a null descriptor.
                        if (AppPreferences.isMemfileFail()) {
                            String bodyFile = AppConstants.getTempFilePath(UUID.randomUUID().hashCode(), 2);
                            try {
                                fos = new FileOutputStream(bodyFile);
                                fos.write(body, 0, body.length);
                            } catch (IOException e) {
                                throw e;
                            } finally {
                                StreamUtils.closeQuietly(fos);
                            }
                            PlayHelper.getInstance().sendDescriptorWithParams(descriptor, body.length, msg, playSource, bodyFile);
                            // Returns early; the finally block still runs, but descriptor and
                            // messageFile are both null there.
                            return;
                        } else {
                            // Otherwise the bytes are copied into a MemoryFile of exactly
                            // body.length bytes.
                            messageFile = new MemoryFile(null, body.length);
                            messageFile.writeBytes(body, 0, 0, body.length);
                            // getFileDescriptor is a hidden MemoryFile method, so it is reached by
                            // reflection to get the region's descriptor.
                            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                            int sdkInt = android.os.Build.VERSION.SDK_INT;
                            Constructor<ParcelFileDescriptor> ctor = null;
                            FileDescriptor fd = (FileDescriptor) method.invoke(messageFile);
                            // ParcelFileDescriptor.dup exists only from API 14, so older releases
                            // wrap the descriptor with the private FileDescriptor constructor
                            // instead.
                            if (sdkInt < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                ctor = ParcelFileDescriptor.class.getDeclaredConstructor(FileDescriptor.class);
                                ctor.setAccessible(true);
                                descriptor = ctor.newInstance(fd);
                            } else {
                                descriptor = ParcelFileDescriptor.dup(fd);
                            }
                            // The receiver gets the descriptor with the length, message and
                            // source, and no file path.
                            PlayHelper.getInstance().sendDescriptorWithParams(descriptor, body.length, msg, playSource, null);
                        }
                    } catch (Exception e) {
                            e.printStackTrace();
                    } finally {
                        // The descriptor is closed only when the service runs in another process;
                        // the memory file is closed whenever it was created.
                        if (descriptor != null && PlayHelper.getInstance().isServiceInOtherProcess()) {
                            try {
                                descriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (messageFile != null) {
                            messageFile.close();
                        }
                    }
                } catch (Exception e) {
                    // Catches failures of objectToBytes, which sit outside the inner try.
                    e.printStackTrace();
                }
            }
        });
    }
}
