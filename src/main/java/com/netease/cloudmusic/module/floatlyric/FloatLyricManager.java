/*
 * Drives a floating lyric window drawn over other apps through a static singleton built from
 * NeteaseMusicApplication.getInstance(). Play-state events are posted to the main looper, where
 * they decide whether to reload, pause or resume lyrics. Loads go through LyricLoaderManager and
 * return to lyricLoadCallback, which parses the result into a LyricState kept in currentLyric. A
 * one-thread scheduler then ticks every 50 ms, reads the play position and pushes the matching
 * lines to the FloatLyricWindow. The enabled and lock flags live in AppPreferences, so static
 * helpers can read or change them with or without an instance.
 */
package com.netease.cloudmusic.module.floatlyric;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.CommonLyric;
import com.netease.cloudmusic.meta.CommonLyricLine;
import com.netease.cloudmusic.meta.KaraokLine;
import com.netease.cloudmusic.meta.KaraokLyric;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.meta.LyricInfo.LyricInfoType;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.module.floatlyric.FloatLyricView.LyricDrawType;
import com.netease.cloudmusic.module.floatlyric.parser.LyricParser;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FloatLyricManager {

    private static String TAG = "--------桌面歌词------->>>>: ";

    /**
     * Created by createLyricView and cleared by removeLyricView; hasLyricView, isLyricVisible and
     * isLyricHidden all read this field, so a null window counts as neither visible nor hidden.
     */
    private FloatLyricWindow lyricWindow;
    private WindowManager windowManager;
    /**
     * Single-thread executor for the 50 ms refresh task; stopLyricRefresher shuts it down and
     * nulls it, and scheduleLyricRefresh creates a new one on demand.
     */
    public ScheduledExecutorService lyricScheduler;

    private Context context;

    /**
     * Parsed lyric for the song it was loaded for; its musicId is compared with currentMusicId to
     * decide whether a reload is needed and whether ticks may draw.
     */
    private LyricState currentLyric = null;

    /**
     * This initializer runs before the constructor body, which then assigns the field again from
     * getCurrentMusicId.
     */
    private long currentMusicId = canShowLyric() ? getCurrentMusicId() : 0;

    private static FloatLyricManager instance;
    private Handler handler;


    /**
     * Receives load results from LyricLoaderManager; it is registered per load in loadLyric and
     * removed in removeLyricView.
     */
    LyricLoaderManager.LyricLoadListener lyricLoadCallback = new LyricLoaderManager.LyricLoadListener() {

        @Override
        public void onLoaded(LyricInfo lrc) {
            NeteaseMusicUtils.log(TAG, "onLrcLoaded");
            // Results are dropped while there is no window or while the window is hidden;
            // showLyricView reloads when the window is shown again.
            if (!hasLyricView() || isLyricHidden() || lrc == null) {
                NeteaseMusicUtils.log(TAG, "onLrcLoaded return1");
                return;
            }
            long musicId = lrc.getMusicId();
            // A result whose id differs from currentMusicId belongs to another song and must not
            // replace what is shown for the current one.
            if (musicId != currentMusicId) {
                NeteaseMusicUtils.log(TAG, "onLrcLoaded return2");
                return;
            }
            switch (lrc.getLyricInfoType()) {
                case Lyric_Loaded_Or_Update:
                case Lyric_In_Local:
                    NeteaseMusicUtils.log(TAG, "Lyric_Loaded_Or_Update");
                    applyLyricInfo(lrc);
                    break;
                case Lyric_No_Lyrics://没有歌词
                // While currentLyric is local, a "no lyric" result does not overwrite it;
                // resetLyricState clears isLocal before each full reload so these states can
                // appear then.
                if (currentLyric == null || !currentLyric.isLocal) {//非本地时才显示
                    LyricDrawType type = LyricDrawType.No_Lyrics;
                    MusicInfo musicInfo = getMusicInfo();
                    // Pure-music text is chosen only when song info exists and is not an unmatched
                    // private-cloud track; otherwise the generic no-lyric text is used.
                    type.setTextResId((musicInfo == null ||  musicInfo.isPrivateCloudNotMatchMusic()) ? R.string.noLrc2 : R.string.pureMusicNoLyric);
                    lyricWindow.setLrcState(type);
                }
                    break;
                case Lyric_Not_Collected:
                    if (currentLyric == null || !currentLyric.isLocal) {//非本地时才显示
                        lyricWindow.setLrcState(LyricDrawType.Not_Collected);
                    }
                    break;
                case Lyric_Local_Miss:
                    if (currentLyric == null || !currentLyric.isLocal) {
                        lyricWindow.setLrcState(LyricDrawType.Local_Miss);
                    }
                default:
                    if (lrc.getLyricInfoType() ==  LyricInfoType.Lyric_Error
                            && (currentLyric == null || !currentLyric.isLocal)) {//非本地时才显示
                        onLoadFailed();
                    }
                    break;
            }
        }

        @Override
        public void onLoadFailed() {
            // The error state is shown only when no lyric is held for the song now playing, so a
            // failed refresh leaves an already parsed lyric on screen.
            if ((currentLyric == null || currentLyric.musicId != getCurrentMusicId()) && hasLyricView()) {
                lyricWindow.setLrcState(LyricDrawType.Lyric_Error);
            }
        }
    };

    /**
     * Last sentence index returned by findCurrentLine or findCurrentLines; those methods return
     * nothing while the index is unchanged, so the window is redrawn only when the line changes.
     */
    private int lyricIndex = 0;
    /*
     * karaok 歌词用
     */
    private long lastKaraokTime = 0L;
    /**
     * Last karaoke line handed to the window; findKaraokLines uses it to decide when the next line
     * should be appended.
     */
    private KaraokLine lastKaraokLine = new KaraokLine();
    /**
     * Volatile because it is written on the main thread and on the scheduler thread; true makes
     * findKaraokLines send a full two-line page instead of one new line.
     */
    private volatile boolean isFirstKaraokLine = true;

    private FloatLyricManager(Context context) {
        // Handler bound to the main looper, so onPlayStateChanged runs its work on the UI thread
        // whatever thread reports the event.
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.currentMusicId = getCurrentMusicId();
        windowManager = getWindowManager();
        NeteaseMusicUtils.log(TAG, "init FloatLyricManager");
    }

    /**
     * Changes the offset of the lyric now held; getAdjustedPosition adds it on the next tick, and
     * without an instance or lyric the call does nothing.
     */
    public static void applyLyricOffset(long userOffset) {
        if (isInitialized() && getInstance().currentLyric != null) {
            getInstance().currentLyric.setUserOffset(userOffset);
        }
    }

    /**
     * Synchronized so that concurrent first calls create one instance; any call to it creates the
     * manager, even when the feature is off.
     */
    public static synchronized FloatLyricManager getInstance() {
        if (instance == null) {
            instance = new FloatLyricManager(NeteaseMusicApplication.getInstance());
        }

        return instance;
    }

    public static void initIfEnabled() {
        if (FloatLyricManager.isFloatLyricEnabled()) {
            FloatLyricManager.getInstance();
        }
    }

    public static void setEnabled(boolean changeSetting) {
        // Enabling and disabling both go through destroy, so the instance is torn down either way
        // and rebuilt by a later getInstance or showFloatLyric.
        destroy(changeSetting);
    }

    /**
     * Stops the refresher before removing the window so no tick is pending against a window being
     * removed, then drops the instance so the next getInstance builds a fresh manager.
     */
    public static void destroy(boolean changeSetting) {
        NeteaseMusicUtils.log(TAG, "destroy 0");
        if (changeSetting) {
            AppPreferences.getPreferences().edit().putBoolean("showFloatLyric", false).apply();// 取消显示
        }
        if (instance != null) {
            NeteaseMusicUtils.log(TAG, "destroy 1");
            instance.stopLyricRefresher();
            instance.removeLyricView();
            instance = null;
        }
    }

    private void removeLyricView() {
        try {
            if (lyricWindow != null) {
                NeteaseMusicUtils.log(TAG, "destroy 4" + " removeView");
                // The listener is removed first so load results that arrive afterwards no longer
                // reach this manager. If removeView throws, the catch skips the later steps and
                // lyricWindow stays set.
                LyricLoaderManager.getInstance().removeListener(lyricLoadCallback);
                windowManager.removeView(lyricWindow);
                currentLyric = null;
                lyricWindow.destroy();
                lyricWindow = null;
            } else {
                NeteaseMusicUtils.log(TAG, "destroy 4" + " fail ");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void showFloatLyric() {
        NeteaseMusicUtils.log(TAG, ">>>>visual");
        if (FloatLyricManager.isFloatLyricEnabled()) {
            FloatLyricManager.getInstance().showLyricView();
        }
    }

    /**
     * Only acts on an existing window: showing resumes the lock state and hiding cancels the lock
     * notification, while the preference itself is written by the callers.
     */
    public static void setLyricShown(boolean shown) {
        if (instance != null && instance.lyricWindow != null) {
            if (shown) {
                getInstance().lyricWindow.resumeLock();
            } else {
                getInstance().lyricWindow.cancelLockNotification();
            }
        }
    }

    public static boolean isFloatLyricEnabled() {
        return AppPreferences.getPreferences().getBoolean("showFloatLyric", false);
    }


    /**
     * Always returns true; the flag is applied to the window before it is persisted.
     */
    public static boolean setFloatLyricEnabled(boolean enabled) {
        setLyricShown(enabled);
        AppPreferences.getPreferences().edit().putBoolean("showFloatLyric", enabled).apply();
        return true;
    }

    /**
     * Returns the new flag, so callers can show the new state without reading the preference
     * again.
     */
    public static boolean toggleFloatLyric() {
        boolean isFloatLyricEnabled = isFloatLyricEnabled();
        boolean newEnableFlag = !isFloatLyricEnabled;
        setLyricShown(newEnableFlag);
        AppPreferences.getPreferences().edit().putBoolean("showFloatLyric", newEnableFlag).apply();
        return newEnableFlag;
    }

    /**
     * Has two paths. A hidden window is made visible and reloaded, keeping the karaoke scroll
     * state unless isFirstKaraokLine was set while hidden. A missing window is created and fully
     * reloaded. A window that is already visible is left unchanged.
     */
    public void showLyricView() {

        NeteaseMusicUtils.log(TAG, ">>>:visualFloatLyricView");

        if (!isInitialized()) {
            NeteaseMusicUtils.log(TAG, ">>>:un init FloatLyricManager");
            return;
        }

        if (isLyricHidden()) { //隐藏 -> 显示
            NeteaseMusicUtils.log(TAG, ">>>:visual FloatLyricView");
            lyricWindow.setVisibility(View.VISIBLE);
            lyricWindow.updatePlayToggle(canShowLyric());
            loadLyric(getPlayState(), currentMusicId, isFirstKaraokLine);
        } else if (!hasLyricView() && canShowLyric()) {
            NeteaseMusicUtils.log(TAG, ">>>:init FloatLyricView");
            createLyricView();
            // createLyricView leaves lyricWindow null when adding the window fails, so this check
            // avoids loading into a missing window.
            if (hasLyricView()) {
                loadLyric(getPlayState(), currentMusicId, true);
            }
        }
    }

    private void createLyricView() {
        if (lyricWindow == null && canShowLyric()) {
            try {
                // If addView throws, the catch nulls the field, so a window that could not be
                // attached is never treated as present.
                lyricWindow = FloatLyricWindow.getInstance(context, this);
                lyricWindow.setVisibility(View.VISIBLE);
                windowManager.addView(lyricWindow, lyricWindow.getWindowLayoutParams());
                // The lock state is restored only after addView has succeeded.
                lyricWindow.restoreLockState();
            } catch (SecurityException | WindowManager.BadTokenException e) {//没有配置权限或添加窗口失败
                lyricWindow = null;
                PlaybackDialogs.showToastResId(R.string.otherFloatLyricSettingHintWhenOpenFail);
            }
        }
    }

    /**
     * Runs later on the main looper, so state is read when the Runnable runs, not when the event
     * is raised. Codes other than those in the switch are ignored.
     */
    public void onPlayStateChanged(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case -1001:
                    case 12:
                        // With a visible window, a song change triggers a full reload for the new
                        // id; otherwise only the id is tracked so the next show can tell whether
                        // the song changed.
                        if (hasLyricView() && !isLyricHidden()) { //重新加载歌词
                            currentMusicId = getCurrentMusicId();
                            loadLyric(getPlayState(), currentMusicId, true);
                            lyricWindow.onPlayStatusChanged(state);
                        } else {
                            // 下次显示时如果是同一首歌则保持之前滚动的位置
                            isFirstKaraokLine = (currentMusicId != getCurrentMusicId());
                            currentMusicId = getCurrentMusicId();
                        }
                        break;
                    case 6: // 播放暂停
                        // A pause stops the ticks and shows the pause state; it is ignored while
                        // the window is hidden or absent.
                        if (hasLyricView() && !isLyricHidden()) {
                            pauseShowLyric();
                            lyricWindow.onPlayStatusChanged(state);
                            NeteaseMusicUtils.log(TAG, ">>>:播歌暂停");
                        }
                        break;
                    case 8:// 播放继续
                        if (hasLyricView() && !isLyricHidden()) {
                            lyricWindow.onPlayStatusChanged(state);
                            NeteaseMusicUtils.log(TAG, ">>>:播歌继续");
                            // When the window exists but is not VISIBLE, showLyricView is used to
                            // bring it back instead of just resuming.
                            if (isLyricVisible()) {
                                resumeShowLyric();
                            } else {
                                showLyricView();
                            }
                        }
                        break;
                    case 100:
                        NeteaseMusicUtils.log(TAG, ">>>:播歌失败");
                        if (hasLyricView() && !isLyricHidden()) {
                            lyricWindow.onPlayStatusChanged(state);
                        }
                        break;
                }
            }
        });
    }

    public void refreshLyric() {
        loadLyric(getPlayState(), currentMusicId, true);
    }

    /**
     * The player type picks the path. Type 3 shows the Lyric_Unknow state and type 1 shows the DJ
     * state, both without loading text. Any other type reuses currentLyric when it already belongs
     * to musicId and otherwise asks LyricLoaderManager to load, with lyricLoadCallback receiving
     * the result. If there is no playing song info, no request is made.
     */
    private void loadLyric(int state, long musicId, boolean isNeedCleanLrcAndKaraokState) {

        if (isNeedCleanLrcAndKaraokState) {
            resetLyricState();
        }
        NeteaseMusicUtils.log(TAG, "开始加载歌词");
        switch (state) {
            case 3:
                lyricWindow.setLrcState(LyricDrawType.Lyric_Unknow);
                break;
            case 1:
                lyricWindow.setLrcState(LyricDrawType.DJ);
                break;
            default:
                // 如果当前歌曲的歌曲变了需要重新加载
                if (currentLyric != null && currentLyric.musicId == musicId) {
                    NeteaseMusicUtils.log(TAG, "相同歌曲id，直接显示歌词");
                    startLyricRefresher(currentLyric);
                } else {
                    NeteaseMusicUtils.log(TAG, "重新加载歌词");
                    MusicInfo musicInfo = getMusicInfo();
                    if (musicInfo != null) {
                        LyricLoaderManager.getInstance().loadLyric(
                                musicId,
                                musicInfo.isPrivateCloudNotMatchMusic(),
                                musicInfo.getCloudSongUserId(),
                                lyricLoadCallback
                        );
                    }
                }
                break;
        }
    }

    /**
     * Stops the ticks, clears the karaoke tracking and shows the loading state. Clearing isLocal
     * lets the load callback show no-lyric or error states for this load.
     */
    private void resetLyricState() {
        stopLyricRefresher();
        resetKaraokState();
        if (lyricWindow != null) {
            lyricWindow.setLrcState(LyricDrawType.Lyric_Loading);
        }
        if (currentLyric != null) {
            currentLyric.isLocal = false;
        }
    }

    private void applyLyricInfo(LyricInfo lrc) {
        if (lrc == null) {
            return;
        }
        // Karaoke parsing is tried first; normal parsing runs only when it returns false, and if
        // both fail the window gets the error state via onLoadFailed.
        if (!parseKaraokLyric(lrc) && !parseNormalLyric(lrc)) {
            lyricLoadCallback.onLoadFailed();
        } else {
            startLyricRefresher(currentLyric);
        }
    }

    private boolean parseKaraokLyric(LyricInfo lyricInfo) {
        try {
            // Karaoke text is used only when there is no translation, the karaoke version is
            // positive and the text is not blank; otherwise this returns false so normal parsing
            // is tried.
            if (lyricInfo != null && !lyricInfo.hasTranslation()
                    && lyricInfo.getKalaokVersion() > 0
                    && !StringUtils.isBlank(lyricInfo.getKalaokLyric())) {
                KaraokLyric karaokLyric = LyricParser.parseLyric(lyricInfo.getKalaokLyric());
                if (karaokLyric != null && karaokLyric.getSortlines().size() != 0) {
                    // A title line with the song and singer name is added at index 0, built from
                    // -1, 0 and the first line's start time. It also gives the list at least two
                    // entries, which findKaraokLines needs for its two-line page.
                    KaraokLine firstLine = karaokLyric.getSortlines().get(0);
                    // 添加一行作为title
                    karaokLyric.getSortlines().add(0,
                            new KaraokLine(-1, 0, firstLine.getStartTime(), getMusicName()));
                    currentLyric = new LyricState(LyricDrawType.Karaok_Lyric,
                            lyricInfo.getMusicId(),
                            karaokLyric,
                            null,
                            lyricInfo.getLyricInfoType() == LyricInfoType.Lyric_In_Local,
                            0);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean parseNormalLyric(LyricInfo lyricInfo) {
        try {
            // Parses when the lyric text is not blank and either the version is positive or the
            // lyric came from local storage. A positive version with blank text is stored as
            // Not_Collected. Any other input, or an exception while parsing, returns false.
            if (lyricInfo != null && (lyricInfo.getLyricVersion() > 0
                    || lyricInfo.getLyricInfoType() == LyricInfoType.Lyric_In_Local )
                    && !StringUtils.isBlank(lyricInfo.getLyric())) {

                boolean isUnscroll = false;
                boolean isWithTranslation = false;

                HashMap<String, Object> lyricMap = CommonLyric.parseLrc(lyricInfo.getLyric(),
                        lyricInfo.getMusicId(),
                        false);
                ArrayList<CommonLyricLine> sentences = (ArrayList<CommonLyricLine>) lyricMap.get("sentences");

                // The translation is merged only when the user setting is on and the lyric has
                // one; the draw type below depends on this flag.
                isWithTranslation = AppPreferences.isShowLyricTranslation() && lyricInfo.hasTranslation();
                if (isWithTranslation) {
                    HashMap<String, Object> transLyricMap =
                            CommonLyric.parseLrc(lyricInfo.getTranslateLyric(), currentMusicId,
                            false);
                    List<CommonLyricLine> transLyricList =
                            (List<CommonLyricLine>) transLyricMap.get("sentences");
                    CommonLyric.mergeLyricAndTransLyric(sentences, transLyricList);

                    String lyricContributor = StringUtils.isNotBlank(lyricInfo.getTransUserName()) ?
                            NeteaseMusicApplication.getInstance().getString(R.string.lyricTransContributor)
                                    + lyricInfo.getTransUserName() : "";
                    if (StringUtils.isNotBlank(lyricContributor)) {
                        CommonLyricLine lastLine = null;
                        if (sentences != null && sentences.size() > 0) {
                            lastLine = sentences.get(sentences.size() - 1);
                        }
                        if (lastLine != null) {
                            // The contributor line is timed 1 and 2 ms after the last line's end;
                            // for example a last end of 200000 gives 200001 to 200002, so it
                            // follows the last lyric.
                            sentences.add(new CommonLyricLine(lyricContributor,
                                    lastLine.getEndTime() + 1, lastLine.getEndTime() + 2));
                        }
                    }

                }

                isUnscroll = (Boolean) lyricMap.get("isUnscroll");


                //这里手动修改一下标题行
                if (sentences != null && sentences.size() > 0) {
                    CommonLyricLine titleLine = sentences.get(0);
                    // The first sentence's text is replaced by the song and singer name, so the
                    // list starts with a title line as karaoke lyrics do.
                    titleLine.setContent(getMusicName());
                }

                currentLyric = new LyricState(
                        isUnscroll ? LyricDrawType.Normal_Unscoll_Lyric : (isWithTranslation ?
                                LyricDrawType.Normal_Lyric_With_Translation : LyricDrawType.Normal_Lyric),
                        lyricInfo.getMusicId(),
                        null, sentences,
                        lyricInfo.getLyricInfoType() == LyricInfoType.Lyric_In_Local,
                        lyricInfo.getLyricUserOffset()
                );
                return true;
            } else if (lyricInfo.getLyricVersion() > 0 && StringUtils.isBlank(lyricInfo.getLyric())) {
                currentLyric = new LyricState(LyricDrawType.Not_Collected,
                        lyricInfo.getMusicId(), null, null,
                        lyricInfo.getLyricInfoType() == LyricInfoType.Lyric_In_Local,
                        lyricInfo.getLyricUserOffset());
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only the three scrolling draw types get a refresh task. Unscrolled and Not_Collected lyrics
     * are drawn once. Any other displayState leaves the window unchanged.
     */
    private void startLyricRefresher(final LyricState lyricState) {
        NeteaseMusicUtils.log(TAG, "startShowLyric");
        switch (lyricState.displayState) {
            case Karaok_Lyric:
            case Normal_Lyric:
            case Normal_Lyric_With_Translation:
                lyricWindow.setLrcState(lyricState.displayState);
                scheduleLyricRefresh(lyricState.displayState);
                break;
            case Normal_Unscoll_Lyric:
            case Not_Collected:
                lyricWindow.setLrcState(lyricState.displayState);
                break;
        }
    }

    /**
     * The task starts at once and repeats every 50 ms on the scheduler thread until
     * stopLyricRefresher shuts the executor down.
     */
    private void scheduleLyricRefresh(final LyricDrawType drawType) {
        if (lyricScheduler == null) {
            lyricScheduler = new ScheduledThreadPoolExecutor(1);
        }
        lyricScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Ticks do nothing while the window is not visible or the held lyric is for
                // another song id; they resume drawing once both hold again.
                if (!isLyricVisible() || !isLyricForCurrentMusic()) {
                    return;
                }

                MusicInfo musicInfo = getMusicInfo();
                if (currentLyric == null || musicInfo == null ||
                        (musicInfo.getId() != currentLyric.musicId && musicInfo.getFilterMusicId() != currentLyric.musicId)) {
                    return;
                }

                // Karaoke timing uses the raw position from PlayService.getPlayPosition. The
                // other two modes use getAdjustedPosition, so only they follow the user offset.
                if (drawType == LyricDrawType.Karaok_Lyric) {
                    lyricWindow.updateKaraokLines(findKaraokLines(
                            currentLyric.karaokLyric.getSortlines(), PlayService.getPlayPosition()));
                } else if (drawType == LyricDrawType.Normal_Lyric) {
                    lyricWindow.updateLyricLines(findCurrentLines(currentLyric.normalSentences, getAdjustedPosition()));
                } else if (drawType == LyricDrawType.Normal_Lyric_With_Translation) {
                    lyricWindow.updateLyricLine(findCurrentLine(currentLyric.normalSentences, getAdjustedPosition()));
                }
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops ticks before showing the pause state, so no tick overwrites it.
     */
    public void pauseShowLyric() {
        NeteaseMusicUtils.log(TAG, "pauseShowLyric");
        stopLyricRefresher();
        lyricWindow.setLrcState(LyricDrawType.Lyric_Pause);
    }

    private void resumeShowLyric() {
        NeteaseMusicUtils.log(TAG, "resumeShowLyric");
        lyricWindow.setLrcState(LyricDrawType.Lyric_Resume);
        // Passes false so karaoke tracking and currentLyric are kept; for the same song id
        // loadLyric just restarts the refresher without a new load.
        loadLyric(getPlayState(), currentMusicId, false);
    }

    private void stopLyricRefresher() {
        if (lyricScheduler != null) {
            NeteaseMusicUtils.log(TAG, "3 destory stopLyricRefresher");
            // Periodic tasks of a ScheduledThreadPoolExecutor do not run again after shutdown by
            // default, so this stops the refresh loop; nulling the field makes
            // scheduleLyricRefresh create a new executor.
            lyricScheduler.shutdown();
            lyricScheduler = null;
        }
    }

    /**
     * Restoring isFirstKaraokLine to true makes the next findKaraokLines call send a full two-line
     * page.
     */
    private void resetKaraokState() {
        lyricIndex = 0;
        lastKaraokTime = 0L;
        lastKaraokLine = new KaraokLine();
        isFirstKaraokLine = true;
    }


    /**
     * Returns the line at the current index only when it differs from lyricIndex, or when
     * lyricIndex is still 0. On an unchanged index or a negative result from getNowSentenceIndex
     * it returns null.
     */
    private CommonLyricLine findCurrentLine(List<CommonLyricLine> sentencesList, long currentPosition) {
        int index = CommonLyric.getNowSentenceIndex(currentPosition, sentencesList);
        CommonLyricLine lyricLine = null;
        if (index >= 0) {
            if (lyricIndex == 0 || lyricIndex != index) {
                lyricIndex = index;
                lyricLine = sentencesList.get(index);
            }
        }
        return lyricLine;
    }

    /**
     * Returns the current line and the next, with an "end..." line after the last sentence; for
     * example with 10 sentences and index 9 the pair is sentence 9 and "end...". It returns null
     * while the index is unchanged or negative.
     */
    private ArrayList<CommonLyricLine> findCurrentLines(List<CommonLyricLine> list, long time) {
        CommonLyricLine temp = null;
        ArrayList<CommonLyricLine> lines = new ArrayList<>(2);
        int index = CommonLyric.getNowSentenceIndex(time, list);

        if (index >= 0 && (lyricIndex == 0 || lyricIndex != index)) {
            lyricIndex = index;
            temp = list.get(index);
            lines.add(temp);
            if (index + 1 < list.size()) {
                temp = list.get(index + 1);
            } else {
                temp = new CommonLyricLine("end...");
            }
            lines.add(temp);
        } else {
            return null;
        }
        return lines;
    }

    /**
     * Returns two lines on the first call after a reset, then at most one newly reached line per
     * tick, or an empty list. It also updates lastKaraokTime, lastKaraokLine and
     * isFirstKaraokLine, so results depend on earlier calls.
     */
    private ArrayList<KaraokLine> findKaraokLines(List<KaraokLine> lines, long time) {
        int bandIndex = 0;
        int size = 0;
        ArrayList<KaraokLine> list = new ArrayList<>(2);
        if (lines == null) {
            return list;
        }
        try {
            size = lines.size();
            // Ticks are 50 ms apart, so a position that moved backward or jumped by 1000 ms or
            // more points to a seek or restart. For example a last time of 5000 and a new time of
            // 6000 resets, while 5050 does not.
            if (lastKaraokTime > time || time - 1000L >= lastKaraokTime) {
                //如果滑动歌词滚动时间，和歌词播放时间差1s，则认为滑动了进度条或重新开始播放，重新刷新使用参数
                resetKaraokState();
            }
            // binarySearch needs lines sorted by the ordering KaraokLine's comparison defines; a
            // miss returns -(insertion point) - 1.
            int i = Collections.binarySearch(lines, new KaraokLine((int) time));
            if (i < 0) {
                // 未命中时换算为插入位置
                i = -i - 1;
            }

            // Inside the list, the line before the insertion point is chosen when it is still
            // playing at time, otherwise the line at the insertion point.
            if (i > 0 && i <= size - 1) {// 防止出错
                if (lines.get(i - 1).isInTime(time)) {
                    bandIndex = i - 1;
                } else {
                    bandIndex = i;
                }

            } else if (i == 0) {
                bandIndex = i;
            } else if (i == size) {// 到了歌词末尾
                if (isFirstKaraokLine) {
                    bandIndex = i - 2;
                } else {
                    bandIndex = i - 1;
                }
            } else {
                bandIndex = i;
            }
            // Clamped to size - 2 so bandIndex + 1 is in range; with size 5, a bandIndex of 4
            // becomes 3.
            if (bandIndex >= lines.size() - 1) {//防止数组越界
                bandIndex = lines.size() - 2;
            }
            if (isFirstKaraokLine) {
                list.add(lines.get(bandIndex));
                list.add(lines.get(bandIndex + 1));
                lastKaraokLine = list.get(1);
            } else {
                // Appends the following line only if it was not sent already, the last sent line
                // is playing or over, and the line before bandIndex has ended. When bandIndex is
                // 0, lines.get(-1) throws and the catch returns the empty list.
                if (!lastKaraokLine.equals(lines.get(bandIndex + 1))
                        && (lastKaraokLine.isInTime(time)
                        || time >= lastKaraokLine.getEndTime())
                        && lines.get(bandIndex - 1).getEndTime() <= time) {
                    lastKaraokLine = lines.get(bandIndex + 1);
                    list.add(lastKaraokLine);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            NeteaseMusicUtils.log(TAG, "kalaok歌词解析出错:" + e.toString());
            // The time is still recorded on error, so the next tick's jump test compares against
            // this position.
            lastKaraokTime = time;
            return list;
        }
        lastKaraokTime = time;
        // Cleared only on success; after an exception the next call still sends a full page.
        isFirstKaraokLine = false;
        if (list != null && list.size() > 0) {
            for (KaraokLine o : list) {
                NeteaseMusicUtils.log(TAG, "歌词解析>>>>:" + (o.getSortNo() + ": " + o.getContent()));
            }
        }
        return list;
    }

    public int getPlayState() {
        // PlayService's player type is what loadLyric switches on; 1 and 3 take the non-text
        // paths.
        return PlayService.getPlayerType();
    }

    public boolean canShowLyric() {
        return !PlayService.isPlayerIdle();
    }

    public long getCurrentMusicId() {
        MusicInfo musicInfo = getMusicInfo();
        // Returns the filter id, not getId, so this is the value compared with
        // currentLyric.musicId; 0 when nothing is playing.
        return musicInfo == null ? 0 : musicInfo.getFilterMusicId();
    }


    public String getMusicName() {
        MusicInfo musicInfo = getMusicInfo();
        return musicInfo == null ? "" : musicInfo.getMusicAndSingerName();
    }


    public MusicInfo getMusicInfo() {
        return PlayService.getPlayingMusic();
    }

    /**
     * Any exception from updateViewLayout, including a window that was never attached, is printed
     * and ignored.
     */
    public void updateLayoutParams(WindowManager.LayoutParams lp) {
        try {
            windowManager.updateViewLayout(lyricWindow, lp);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean isLyricForCurrentMusic() {
        return currentLyric != null && currentLyric.musicId == currentMusicId;
    }

    public boolean isLyricVisible() {
        return hasLyricView() && lyricWindow.getVisibility() == View.VISIBLE;
    }

    public boolean isLyricHidden() {
        // GONE counts as hidden but INVISIBLE does not, so a window in INVISIBLE state is neither
        // visible nor hidden to these checks.
        return hasLyricView() && lyricWindow.getVisibility() == View.GONE;
    }

    public boolean hasLyricView() {
        return lyricWindow != null;
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Without a window only the stored lock flag changes; restoreLockState applies it when the
     * window is next created.
     */
    public void unlockLyric() {
        if (lyricWindow != null) {
            lyricWindow.unlock();
        } else {
            AppPreferences.getPreferences().edit().putBoolean("floatLyricLock", false).apply();
        }
    }

    public void lockLyric() {
        if (lyricWindow != null) {
            lyricWindow.lock();
        } else {
            AppPreferences.getPreferences().edit().putBoolean("floatLyricLock", true).apply();
        }
    }

    public static boolean isLyricLocked() {
        return AppPreferences.getPreferences().getBoolean("floatLyricLock", false);
    }

    public static boolean isLyricShowing() {
        // Checks the instance first so this test does not create one through getInstance.
        return isInitialized() && isFloatLyricEnabled() && getInstance().isLyricVisible();
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Adds the held lyric's user offset to the raw position; for example 30000 ms with an offset
     * of -500 gives 29500. Without an instance or a lyric the raw position is returned.
     */
    public static long getAdjustedPosition() {
        long position = PlayService.getPlayPosition();
        return isInitialized() ?
               position +(instance.currentLyric == null ? 0 : instance.currentLyric.userOffset) :
               position;
    }

    /**
     * Uses Settings.canDrawOverlays from API 23, an app-op check from API 19 and true below that.
     * Any exception leaves the result false, which then goes to the device-based fallback below.
     */
    public static boolean canDrawOverlays(Context context) {
        boolean result = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = Settings.canDrawOverlays(context);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                result = checkOp(context, 24);
            } else {
                result = true;
            }
        } catch (Throwable ignore) {
        }

        if (!result) {
            boolean api23X = DeviceUtils.isXiaomiFamily();
            boolean api23M = DeviceUtils.isFlyme() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            boolean api19_24 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1);
            // API 19-24 上检测失败时，除小米和 Flyme 外视为有权限
            result = api19_24 && !api23X && !api23M;
        }
        return result;
    }
    protected static boolean checkOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                // invokeAppOpsMethod returns -1 on failure, which is not MODE_ALLOWED, so a failed
                // reflective call counts as not allowed; a missing package name throws and is
                // caught below.
                Integer result = (Integer) invokeAppOpsMethod(manager, "checkOp", op, Binder.getCallingUid(), getAppPackageName(context));
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                Log.e("CheckMIUI", e.toString());
            }
        } else {
            Log.e("CheckMIUI", "Below API 19 cannot invoke!");
        }
        return false;
    }
    public static String getAppPackageName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

        return packageInfo.packageName;
    }
    /**
     * getDeclaredMethod finds only a method declared on the runtime class itself with an (int,
     * int, String) signature. Any lookup or invoke failure is printed and the initial -1 is
     * returned.
     */
    public static Object invokeAppOpsMethod(AppOpsManager AppOpsManager, String methodName, int op, int uid, String packageName) {
        Object result = -1;
        Class c = AppOpsManager.getClass();
        try {
            Class[] classType = new Class[]{Integer.TYPE, Integer.TYPE, String.class};
            Object[] objects = new Object[]{op, uid, packageName};
            result = c.getDeclaredMethod(methodName, classType).invoke(AppOpsManager, objects);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }



    public interface LyricStateListener {

        void onLyricUpdate();
    }

    /**
     * Holds one parsed lyric. karaokLyric is set for Karaok_Lyric and normalSentences for the
     * normal types, with the other left null; Not_Collected holds neither.
     */
    public static class LyricState {
        public LyricState(LyricDrawType displayState, long musicId, KaraokLyric karaokLyric,
                          ArrayList<CommonLyricLine> normalSentences, boolean isLocal, long userOffset) {
            this.displayState = displayState;
            this.musicId = musicId;
            this.karaokLyric = karaokLyric;
            this.normalSentences = normalSentences;
            this.isLocal = isLocal;
            this.userOffset = userOffset;
        }

        public LyricDrawType displayState;
        public long musicId;
        public KaraokLyric karaokLyric;
        public ArrayList<CommonLyricLine> normalSentences;
        /**
         * Cleared by resetLyricState before a full reload; while true, the load callback keeps
         * no-lyric and error results from replacing this lyric.
         */
        public boolean isLocal = false;//本地歌词或者本地缓存的
        /**
         * Milliseconds added to the play position by getAdjustedPosition for the normal lyric
         * types; applyLyricOffset changes it on the held instance.
         */
        public long userOffset = 0;

        public void setUserOffset(long userOffset) {
            this.userOffset = userOffset;
        }
    }
}
