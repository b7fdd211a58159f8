/*
 * Base activity that hosts a bottom mini player bar and wraps each subclass layout in a shared
 * container. setContentView binds the bar's views, which then take their state from onResume and
 * from service messages handled in dispatchMessage. Those messages update the song text, progress,
 * the play/pause icon and the cover. They also report source and play id changes through
 * updatePlaybackInfo to hooks a subclass can override. Bar visibility is shared among
 * miniBarSuppressed, a counted MiniBarLock and every registered PagerListView, and a local
 * receiver registered from onCreate to onDestroy passes push messages to onPushMessage.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.theme.ui.MiniPlayerAlbumImage;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 带底部miniPlayBar的界面基类，负责miniPlayBar的初始化、主题、显示状态和播放消息处理
 */
public abstract class MiniPlayerBaseActivity extends PlayControlActivity {

    protected ViewGroup miniPlayBar;
    private ImageView albumCover;
    private CustomThemeTextView songNameText;
    private CustomThemeTextView artistAlbumText;
    private ProgressBar progressBar;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView playlistButton;
    private MiniPlayerAlbumImage albumImage;
    private ViewGroup musicContainer;

    /**
     * Time in milliseconds of the last pause tap. For one second after it, updateProgress ignores
     * "playing" reports, so a late progress tick cannot turn the icon back to pause.
     */
    private long lastSeekTime;
    /**
     * Created lazily by setMiniBarLock. While it is locked, a player reset (message 310) leaves
     * the bar suppressed.
     */
    private MiniBarLock playLock;
    /**
     * When true, onResume, addPagerListView and message 51 leave the bar's visibility alone.
     * setMiniBarVisible sets it to the opposite of the visibility it applies.
     */
    private boolean miniBarSuppressed;
    /**
     * Lists whose mini-player stub follows the bar's visibility. Being a set, adding the same list
     * twice keeps one entry.
     */
    private HashSet<PagerListView> pagerListViews = new HashSet<PagerListView>();

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The message is read from the session store, not from the intent, so the action acts
            // only as a trigger and no stored entry means no callback.
            if (intent.getAction().equals("com.netease.cloudmusic.action.PUSH_MSG_ARRIVED")) {
                PushMessage msg = (PushMessage) SessionManager.getInstance().get("pushNewAll");
                if (msg != null) {
                    // The total and the follow count are computed only for the log line.
                    int count = msg.getMsg() + msg.getComment() + msg.getNotice() + msg.getAt();
                    int csCount = msg.getFollow();
                    Log.i("MusicActivityBase", MiniPlayerBaseActivity.this + ":onReceive msg count is " + count + " follow count" + csCount);
                    onPushMessage(msg);
                }
            }

        }
    };

    /**
     * 设置播放的歌名和歌手名
     */
    private void setSongInfo(String songName, String songSinger, String album) {
        songNameText.setText(songName);
        artistAlbumText.setText(songSinger);
    }

    /**
     * 设置播放进度条
     */
    private void updateProgress(int value, int max, boolean isPlaying) {
        // Clamps so a position past the duration shows a full bar: value 305000 with max 300000
        // becomes 300000.
        if (value > max)
            value = max;
        // setMax is called only when the duration differs from the one already shown.
        if (progressBar.getMax() != max) {
            progressBar.setMax(max);
        }

        progressBar.setProgress(value);

        // A paused report always applies. A playing report applies only when more than 1000 ms
        // have passed since the last pause tap, so at 500 ms after tapping pause the icon stays on
        // play.
        if (!isPlaying || System.currentTimeMillis() - lastSeekTime > 1000) {
            setPlayingState(isPlaying);
        }
    }

    /**
     * 根据PlayState来设置播放按钮的样式
     */
    private void setPlayingState(boolean playing) {
        setPlayButtonIcon(playing, false);
    }

    /**
     * The button's tag caches the state last shown, so the drawable is replaced only when the
     * state flips, the tag is unset, or forceApply asks for it.
     */
    private void setPlayButtonIcon(boolean playing, boolean forceApply) {
        ThemeResourceManager theme = NeteaseMusicApplication.getInstance().getThemeManager();
        if (playing) {
            if (forceApply || playButton.getTag() == null || !(Boolean) playButton.getTag())
                playButton.setImageDrawable(theme.getDrawable(R.drawable.playbar_btn_pause));
        } else {
            if (!playing) {
                if (forceApply || playButton.getTag() == null || (Boolean) playButton.getTag())
                    playButton.setImageDrawable(theme.getDrawable(R.drawable.playbar_btn_play));
            }
        }
        // The tag is rewritten on every call. The click handler and applyTheme read it back as the
        // current state.
        playButton.setTag(playing);
    }


    /**
     * Syncs the new list's stub with current playback unless the bar is suppressed, then registers
     * the list for later visibility changes.
     */
    public void addPagerListView(PagerListView pagerListView) {
        if (!miniBarSuppressed)
            pagerListView.setMiniPlayerStubVisible(hasPlayback());
        pagerListViews.add(pagerListView);
    }

    public void removePagerListView(PagerListView pagerListView) {
        pagerListViews.remove(pagerListView);
    }

    /**
     * Returns {sourceId, sourceType, playId}. Without extra info, player type 1 uses the current
     * program's radio id with source type 2, and every other type gives 0 and 0.
     */
    private long[] getPlaySourceInfo(PlayExtraInfo playExtraInfo) {
        int type = getPlayerType();
        long sourceId = playExtraInfo != null ? playExtraInfo.getSourceId() :
                (type != 1 ? 0 : getCurrentProgram().getRadioId());
        long sourceType = playExtraInfo != null ? playExtraInfo.getSourceType() :
                (type != 1 ? 0 : 2);
        return new long[]{sourceId, sourceType, getCurrentPlayId()};
    }

    /**
     * Only source types 1, 11, 12 and 19 pass their ids on. Any other type, including the
     * Integer.MIN_VALUE sent by resetPlaybackState, reports 0, 0.
     */
    protected void updatePlaybackInfo(long sourceId, int sourceType, long playId) {
        if (sourceType != 1 &&
                sourceType != 12 &&
                sourceType != 19 &&
                sourceType != 11) {
            onPlaybackIdsChanged(0L, 0L);
        } else {
            onPlaybackIdsChanged(sourceId, playId);
        }
    }

    @Deprecated
    /**
     * @deprecated 用sourceId，playId作为id来判断播放的是否是同一首歌
     */
    protected void onPlaybackIdsChanged(long sourceId, long playId) {
        // The default forwards to onPlayingMusicChanged; an override that does not call super
        // stops that call.
        onPlayingMusicChanged(sourceId, playId);
    }

    /**
     * The source or the song that plays has changed
     */
    protected void onPlayingMusicChanged(long sourceId, long musicId) {
    }

    /**
     * Must run once the content view contains the minPlayerBar layout. It looks up the bar's
     * views, wires their click handlers and ends with applyTheme, which needs all of them bound.
     */
    private void bindViews() {
        albumImage = (MiniPlayerAlbumImage) findViewById(R.id.musicAlbum);
        albumCover = (ImageView) findViewById(R.id.albumCover);
        miniPlayBar = (ViewGroup) findViewById(R.id.minPlayerBar);
        miniPlayBar.findViewById(R.id.musicRealPlayBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In car mode a tap opens the vehicle player without logging. Otherwise it opens
                // the full player and logs the click.
                if (PlayService.isCarMode())
                    PlayerVehicleActivity.start(MiniPlayerBaseActivity.this);
                else {
                    PlayerActivity.launch(MiniPlayerBaseActivity.this);
                    logMiniBarClick("other");
                }
            }
        });

        songNameText = (CustomThemeTextView) miniPlayBar.findViewById(R.id.musicName);
        songNameText.requestFocus();
        artistAlbumText = (CustomThemeTextView) miniPlayBar.findViewById(R.id.artistNameAndAlbumName);
        progressBar = (ProgressBar) miniPlayBar.findViewById(R.id.minPlaySeekBar);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.playbar_progress));
        progressBar.getProgressDrawable().setBounds(0, 0, progressBar.getWidth(), progressBar.getHeight());
        playButton = (ImageView) miniPlayBar.findViewById(R.id.minPlayBtn);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the state shown and is set before any click, because applyTheme
                // sets it during binding. The icon is switched at once, without waiting for the
                // service.
                if (!Boolean.valueOf(playButton.getTag().toString())) {
                    sendMessageToService(1, 0, 0, null);
                    setPlayingState(true);
                    logMiniBarClick("play");
                } else {
                    sendMessageToService(6, 0, 0, null);
                    setPlayingState(false);
                    // Recording the tap time stops updateProgress from restoring the pause icon
                    // during the next second.
                    lastSeekTime = System.currentTimeMillis();
                    logMiniBarClick("pause");
                }
            }
        });
        nextButton = (ImageView) miniPlayBar.findViewById(R.id.minNextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends command 4 without touching the icon; the next message 51 or 50 refreshes
                // the bar.
                sendMessageToService(4, 0, 0, null);
                logMiniBarClick("next");

            }
        });

        playlistButton = (ImageView) miniPlayBar.findViewById(R.id.minPlaylistBtn);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged on every tap, but a dialog opens only while there is
                // playback.
                LogWriter.logEvent("n211");
                if (hasPlayback()) {

                    logMiniBarClick("playlist");
                    // isProgramPlayer() answers whether the player type is 1, the program player.
                    if (PlayService.isProgramPlayer()) {
                        createProgramPlayDialog(getCurrentProgram(), getCurrentMusic());
                    } else
                        createPlayDialog(getCurrentMusic());
                }
            }
        });
        applyTheme();
    }


    /**
     * With a current program, the source is "djradio" with the program id. Otherwise it is "song"
     * with the cached musicInfo id, or 0 when there is none.
     */
    private void logMiniBarClick(String name) {
        Program program = getCurrentProgram();
        LogWriter.logWithArgs("click", "type", "minibar", "source",
                program != null ? "djradio" : "song", "name", name, "id", program != null ? program.getId() : ((musicInfo != null ? musicInfo.getId() : 0)));
    }

    /**
     * true表示电台模式，类型7显示运动电台的提示
     */
    private void setRadioMode(boolean radioMode, int playerType) {

        // Radio mode swaps the song name for a prompt and hides the subtitle, the progress bar and
        // the three buttons. Normal mode shows them again; the song name is rewritten by the
        // caller.
        if (radioMode) {
            if (playerType == 7) {
                songNameText.setText(getResources().getString(R.string.backIntoSportRadio));
            } else {
                songNameText.setText(getResources().getString(R.string.backIntoVehicleRadio));
            }

            artistAlbumText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            playlistButton.setVisibility(View.GONE);
        } else {
            artistAlbumText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            playlistButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            playlistButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据封面，加载小标\u2022转轮\u2022转轮图片
     */
    private void loadAlbumCover(String key, String url) {
        albumImage.loadAlbumCover(key, url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the cached musicInfo before anything reads it, such as the click logger and
        // the pay dialog of message 100.
        musicInfo = getCurrentMusic();

        boolean hasPlayback = hasPlayback();
        if (hasPlayback) {
            getWindow().setWindowAnimations(0);
            int type = getPlayerType();
            // Player type 7 and car mode show a return-to-radio prompt instead of song
            // details and controls.
            if (type == 7 || PlayService.isCarMode()) {
                setRadioMode(true, type);
            } else {
                MusicInfo musicInfo = getCurrentMusic();
                setRadioMode(false, type);
                setSongInfo(musicInfo.getMusicNameAndTransNames(null, false).toString(), musicInfo.getSingerNameAliasIfExist(type),
                        musicInfo.getAlbumName());
                // Progress is seeded from the service so the bar is right before the next progress
                // message arrives. An idle player counts as paused.
                updateProgress(PlayService.getPlayPosition(), musicInfo.getDuration(), !PlayService.isPlayerIdle());
                setPlaylistButtonVisibility(getPlayerType());
            }
            // 处理封面
            loadAlbumCover(NeteaseMusicApplication.getInstance().getInnerAlbumImage2(), ImageUrlUtils.getThumbnailUrlNoQuality(getCoverUrl(), getResources().getDimensionPixelSize(R.dimen.albumMiddleSize), getResources().getDimensionPixelSize(R.dimen.albumMiddleSize)));

            // The id report runs on the handler 200 ms later, after onResume has returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePlaybackInfo(getPlaybackSourceId(), getPlaybackType(), getCurrentPlayId());
                }
            }, 200);
        } else {
            // Without playback the hooks receive ids 0, 0.
            resetPlaybackState();
        }
        // A suppressed bar is left as it is; otherwise it follows playback.
        if (!miniBarSuppressed)
            updateMiniBarVisibility(hasPlayback);

        // The stored push message is replayed on every resume, in addition to the broadcast path.
        PushMessage msg = (PushMessage) SessionManager.getInstance().get("pushNewAll");
        if (msg != null) {
            onPushMessage(msg);
        }

        // A pending song pair is shown once as a vehicle-mode confirmation, only while the player
        // is not idle. It is then cleared so a later resume does not show it again.
        Pair<String, String> songPair = NeteaseMusicApplication.getInstance().getSongPair();
        if (songPair != null && !PlayService.isPlayerIdle()) {
            PlaybackDialogs.showVehicleModeConfirm(MiniPlayerBaseActivity.this, songPair.first, songPair.second);
            NeteaseMusicApplication.getInstance().clearSongPair();
        }
    }


    /**
     * Player type 6 hides the playlist button and any other type shows it. The null check allows a
     * call before bindViews.
     */
    private void setPlaylistButtonVisibility(int type) {

        if(playlistButton != null)
            playlistButton.setVisibility(type == 6 ? View.GONE : View.VISIBLE);

    }

    /**
     * The parent's handling runs first, then the bar is updated according to the message code.
     * Codes not listed change nothing here.
     */
    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
            case 6:
                setPlayingState(false);
                break;
            case 12:
                // obj is a MusicInfo whose album image is loaded with a null key.
                if (msg.obj != null) {
                    loadAlbumCover(null, ImageUrlUtils.getThumbnailUrlNoQuality(((MusicInfo) msg.obj).getAlbum().getImage(), getResources().getDimensionPixelSize(R.dimen.albumMiddleSize), getResources().getDimensionPixelSize(R.dimen.albumMiddleSize)));
                }
                break;
            // obj is an Object[] holding the position at index 1, the duration at index 2 and the
            // playing flag at index 4. arg2 is passed on to notifyMusicChanged.
            case 51: {
                musicInfo = getCurrentMusic();
                if (hasPlayback()) {
                    int type = getPlayerType();

                    if (type == 7 || PlayService.isCarMode()) {
                        setRadioMode(true, type);
                    } else {
                        MusicInfo musicInfo = getCurrentMusic();
                        setRadioMode(false, type);
                        setSongInfo(musicInfo.getMusicNameAndTransNames(null, false).toString(), musicInfo.getSingerNameAliasIfExist(type),
                                musicInfo.getAlbumName());
                        updateProgress((Integer) ((Object[]) msg.obj)[1], (Integer) ((Object[]) msg.obj)[2],
                                (Boolean) ((Object[]) msg.obj)[4]);
                        setPlaylistButtonVisibility(getPlayerType());
                    }
                    // 处理封面
                    loadAlbumCover(getCoverKey(), ImageUrlUtils.getThumbnailUrlNoQuality(getCoverUrl(), getResources().getDimensionPixelSize(R.dimen.albumMiddleSize), getResources().getDimensionPixelSize(R.dimen.albumMiddleSize)));
                }
                // A new song shows a hidden bar unless it is suppressed; hasPlayerBar can still
                // keep it hidden.
                if (!miniBarSuppressed && !isMiniBarVisible())
                    updateMiniBarVisibility(true);

                // Source ids are reported even when there is no playback.
                long[] sourceInfo = getPlaySourceInfo(getPlayExtraInfo());
                updatePlaybackInfo(sourceInfo[0], (int) sourceInfo[1], sourceInfo[2]);
                notifyMusicChanged(musicInfo, msg.arg2);
                break;
            }
            case 100:
                // obj is compared with resource strings to choose the pay dialog, the download
                // dialog, or a toast with obj's text (the generic failure text when obj is null).
                if (getResources().getString(R.string.payVip).equals(msg.obj)) {
                    PlaybackDialogs.showMusicPayDialog(musicInfo, this, 0, musicInfo.canBuySingleSong(), 4);
                } else if (getResources().getString(R.string.musicCanDownloadAndCanNotPlay).equals(msg.obj)) {
                    PlaybackDialogs.showDownloadDialog(this, musicInfo);
                } else {
                    PlaybackDialogs.showToastText(this, msg.obj != null ? msg.obj.toString() : getResources().getString(R.string.playMusicFail));
                }

                // Every outcome resets progress to 0 of 100 and shows the play icon.
                updateProgress(0, 100, false);
                break;
            case 50:
                // arg1 is the position, arg2 the duration and obj the playing flag as a Boolean.
                updateProgress(msg.arg1, msg.arg2, (Boolean) msg.obj);
                break;
            case 3:
                // Same reset as a failure, then the subclass hook.
                updateProgress(0, 100, false);
                onPlayerStopped();
                break;
            case 130:
                PlaybackDialogs.checkWifiPlayPrompt(this);
                break;
            case 310:
                // Hiding through updateMiniBarVisibility clears suppression. If a lock is held,
                // suppression is set back so the bar stays hidden until the lock is released.
                updateMiniBarVisibility(false);
                if (playLock != null && playLock.isLocked())
                    miniBarSuppressed = true;
                resetPlaybackState();
                onPlayerReset();
                break;
            case 400:
                // obj is a list of at least two strings. The stored pair is cleared here, but the
                // dialog shows only when AppPreferences.isStateOne accepts the second string.
                if (msg.obj != null && !PlayService.isPlayerIdle()) {
                    NeteaseMusicApplication.getInstance().clearSongPair();
                    ArrayList<String> songInfo = (ArrayList<String>) msg.obj;
                    if (AppPreferences.isStateOne(songInfo.get(1))) {
                        PlaybackDialogs.showVehicleModeConfirm(MiniPlayerBaseActivity.this, songInfo.get(0), songInfo.get(1));
                    }
                }
                break;
        }
    }

    /**
     * The service reported another song (51); playerType is the service's player type, 8 for the car-mode radio
     */
    public void notifyMusicChanged(MusicInfo musicInfo, int playerType) {
    }

    /**
     * What a subclass does once playback stopped (3)
     */
    protected void onPlayerStopped() {
    }

    /**
     * What a subclass does once the player was cleared (310)
     */
    public void onPlayerReset() {
    }

    /**
     * Integer.MIN_VALUE as a source type matches no accepted type, so the hooks receive 0, 0.
     */
    private void resetPlaybackState() {
        updatePlaybackInfo(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored push message is replayed through the handler 1500 ms after creation.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                PushMessage msg = (PushMessage) SessionManager.getInstance().get("pushNewAll");
                if (msg != null) {
                    int count = msg.getMsg() + msg.getComment() + msg.getNotice() + msg.getAt();
                    int csCount = msg.getFollow();
                    Log.i("MusicActivityBase", "onReceive msg count is " + count + " follow count" + csCount);
                    onPushMessage(msg);
                }
            }
        }, 1500);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                pushReceiver,
                new IntentFilter("com.netease.cloudmusic.action.PUSH_MSG_ARRIVED"));
    }

    private void applyTheme() {
        // Reapplies the icon for the state in the tag with forceApply, since a new theme changes
        // the drawables even when the state stays the same.
        setPlayButtonIcon(playButton.getTag() != null && Boolean.valueOf(playButton.getTag().toString()), true);
        ThemeResourceManager theme = NeteaseMusicApplication.getInstance().getThemeManager();

        // 底部播放条
        miniPlayBar.setPadding(0, 0, 0, 0);
        // Night mode takes the night selector from the app resources; every other theme takes it
        // from the theme manager.
        miniPlayBar.setBackgroundDrawable(theme.isNightMode() ? getResources().getDrawable(R.drawable.playbar_bg_selector_night) : theme.getDrawable(
                R.drawable.playbar_bg_selector));
        // 轮盘
        albumCover.setImageDrawable(theme.getDrawable(R.drawable.playbar_albumcover));

        // 文字歌名
        songNameText.setTextColorOriginal(theme.getColor(R.color.playbarTextColor));

        // 文字歌手
        artistAlbumText.setTextColorOriginal(theme.getColor(R.color.playbarSubTextColor));

        // 下一个
        nextButton.setImageDrawable(theme.getDrawable(R.drawable.playbar_btn_next));

        // 列表
        playlistButton.setImageDrawable(theme.getDrawable(R.drawable.playbar_btn_playlist));

        // 播放进度条
        Drawable progress = theme.getDrawable(R.drawable.playbar_progress);
        // Only preset themes tint the progress drawable: the night color in night mode, the theme
        // color otherwise.
        if (theme.isPresetTheme()) {
            ThemeUtils.tintDrawable(progress, theme.isNightMode() ? getResources().getColor(R.color.nightY1) : theme.getThemeColor());
        }
        progressBar.setProgressDrawable(progress);
        progressBar.getProgressDrawable().setBounds(0, 0, progressBar.getWidth(), progressBar.getHeight());

        //修改显示在底部的图片边距
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) albumImage.getLayoutParams();
        // Both horizontal margins take the theme's album padding for the bar.
        params.leftMargin = params.rightMargin = theme.getDimensionPixelSize(R.dimen.playBarAlbumPadding);
        albumCover.setLayoutParams(params);

    }

    /**
     * After the theme is reapplied, stubs are shown again if the bar is visible. A hidden bar
     * leaves them untouched.
     */
    public void onThemeChanged() {
        applyTheme();
        if (isMiniBarVisible()) {
            for (PagerListView pagerListView : pagerListViews) {
                pagerListView.setMiniPlayerStubVisible(true);
            }
        }
    }

    public void onPushMessage(PushMessage pushMessage) {
    }

    /**
     * Counted lock. locked becomes true on the first lock and false only when the count returns to
     * zero: lock, lock, unlock leaves it locked. All its methods are synchronized.
     */
    class MiniBarLock {
        private boolean locked;
        private int lockCount;

        public synchronized boolean isLocked() {
            return locked;
        }

        public synchronized void lock() {
            if (lockCount++ == 0)
                locked = true;
        }

        public synchronized void unlock() {
            // Each unlock must pair with an earlier lock for the count to come back to zero.
            if (--lockCount == 0)
                locked = false;
        }
    }


    /**
     * false时加锁并隐藏minibar，true时解锁，锁全部释放后按播放状态恢复minibar
     */
    public void setMiniBarLock(boolean value) {
        // Main thread only; a call from any other thread throws a RuntimeException.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must run in mainLooper");
        }

        if (playLock == null) {
            playLock = new MiniBarLock();
        }

        // Releasing restores the bar from playback only once the last lock is gone.
        // setMiniBarVisible may set suppression, and the next line then clears it, so after a full
        // release it is always false.
        if (value) {
            playLock.unlock();
            if (!playLock.isLocked()) {
                setMiniBarVisible(hasPlayback());
                miniBarSuppressed = false;
            }
        } else {
            // Each acquisition hides the bar and marks it suppressed.
            playLock.lock();
            miniBarSuppressed = true;
            setMiniBarVisible(false);
        }
    }

    public boolean isMiniBarVisible() {
        return miniPlayBar.getVisibility() == View.VISIBLE;
    }

    /**
     * 更新minibar状态，如果主动设置为false，那么miniBarSuppressed为false
     */
    public void updateMiniBarVisibility(boolean showMiniBar) {
        // Hiding here clears suppression, unlike setMiniBarVisible(false), so later resumes and
        // new songs may show the bar again.
        setMiniBarVisible(showMiniBar);
        if (!showMiniBar)
            miniBarSuppressed = false;
    }

    public void setMiniBarVisible(boolean visible) {
        // The bar shows only when it is asked to and hasPlayerBar agrees. Suppression follows the
        // result, and every registered list is told the final state.
        visible = visible && hasPlayerBar();
        if (visible) {
            miniPlayBar.setVisibility(View.VISIBLE);
            miniBarSuppressed = false;
        } else {
            miniPlayBar.setVisibility(View.GONE);
            miniBarSuppressed = true;
        }
        notifyPagerListViews(visible);
    }

    private void notifyPagerListViews(boolean visible) {
        for (PagerListView pagerListView : pagerListViews) {
            // Null entries in the set are skipped.
            if (pagerListView != null)
                pagerListView.setMiniPlayerStubVisible(visible);
        }
    }

    /**
     * Returns null while the bar is hidden.
     */
    public ViewGroup getVisibleMiniBar() {
        return isMiniBarVisible() ? miniPlayBar : null;
    }


    /**
     * Title visibility requests are ignored in this class.
     */
    @Override
    protected void setTitleVisible(boolean visible) {

    }

    @Override
    protected void setContentWithToolbar(int resId) {
        setContentWithToolbar(getLayoutInflater().inflate(resId, null));
    }

    /**
     * Inflates activity_music_base and prefers a toolbar found inside the given view, falling back
     * to the layout's stub. The view is then added at index 1 of musicContainer.
     */
    @Override
    protected void setContentWithToolbar(View view) {
        super.setContentView(getLayoutInflater().inflate(R.layout.activity_music_base, null));
        toolbarView = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbarView == null) {
            ViewStub toolbarStub = (ViewStub) findViewById(R.id.toolbarStub);
            toolbarView = (Toolbar) toolbarStub.inflate();
        }
        setSupportActionBar(toolbarView);
        addToContainer(view, 1);
    }

    @Override
    public void setContentView(int resId) {
        // With a toolbar, the layout is used directly and must contain the bar views itself.
        // Otherwise it goes into activity_music's container at index 0. bindViews runs in both
        // cases.
        if (hasToolbar()) {
            super.setContentView(resId);
        } else {
            super.setContentView(getLayoutInflater().inflate(R.layout.activity_music, null));
            inflateIntoContainer(resId, 0);
        }
        bindViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (hasToolbar()) {
            super.setContentView(view, params);
        } else {
            super.setContentView(getLayoutInflater().inflate(R.layout.activity_music, null));
            addToContainer(view, 0);
        }
        bindViews();
    }

    private void inflateIntoContainer(int resId, int index) {
        View view = getLayoutInflater().inflate(resId, null);
        addToContainer(view, index);
    }

    /**
     * Looks up the container on each call, so it needs the wrapper layout already set; when it is
     * missing this throws. The added view fills the container.
     */
    private void addToContainer(View view, int index) {
        musicContainer = (ViewGroup) findViewById(R.id.musicContainer);
        if (musicContainer == null)
            throw new RuntimeException("must call super.onCreate first before invoke setContentView");
        musicContainer.addView(view, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }
}
