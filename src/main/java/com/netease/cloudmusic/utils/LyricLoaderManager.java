/*
 * Loads lyrics for a song id, hands them to weakly held listeners on the main thread, and keeps
 * per-user timing offsets for lyrics. A load first resolves what is on disk: a JSON file in the
 * primary lyric directory, then one in the cache directory, then raw "<id>-<version>" files, which
 * are converted and deleted. It may overlay a ".lrc" file found beside the application's local
 * file path, and for most states it reports that result at once. It then schedules a network fetch
 * 500 ms later, whose result is written back to disk and reported again. loadingMusicId and
 * requestedMusicId, guarded by the manager's monitor, decide which deliveries still reach
 * listeners; offsets live in per-user SharedPreferences, with a second file listing songs whose
 * offset upload is still pending.
 */
package com.netease.cloudmusic.utils;

import static com.netease.cloudmusic.meta.LyricInfo.LyricInfoType.Lyric_Error;
import static com.netease.cloudmusic.meta.LyricInfo.LyricInfoType.Lyric_In_Local;
import static com.netease.cloudmusic.meta.LyricInfo.LyricInfoType.Lyric_Loaded_Or_Update;
import static com.netease.cloudmusic.meta.LyricInfo.LyricInfoType.Lyric_Local_Miss;
import static com.netease.cloudmusic.meta.LyricInfo.LyricInfoType.Lyric_No_Lyrics;
import static com.netease.cloudmusic.meta.LyricInfo.LyricInfoType.Lyric_Not_Collected;
import static com.netease.cloudmusic.meta.LyricInfo.LyricInfoType.Lyric_Version_Not_Update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.LyricAdjustmentRecorder;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.exception.ApiException2;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lazily created singleton; release() clears the static instance, so the next getInstance() builds
 * a fresh manager with new handlers.
 */
public class LyricLoaderManager {

    /**
     * Holds the single pending delayed fetch; it is cleared before each new schedule, so only the
     * latest request within 500 ms starts a task. release() sets it to null.
     */
    private Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts listener callbacks to the main looper; once release() nulls it, dispatchCallback posts
     * nothing.
     */
    private Handler postHandler = new Handler(Looper.getMainLooper());
    /**
     * Network task of the last scheduled fetch; it is replaced or cancelled only by the delayed
     * runnable and by release().
     */
    private LyricLoadTask loadTask;
    private static LyricLoaderManager dynamic_instance;
    /**
     * Selector for the primary directories (LYRIC_DIR, RAW_LYRIC_DIR); any other value, TYPE_CACHE
     * included, selects the cache directories in lyricPath and writeLyricFile.
     */
    public static int TYPE_LOCAL = 1;
    public static int TYPE_CACHE = 2;

    /**
     * Listeners of the song being loaded, held weakly so a listener that is never removed can
     * still be collected; the list is cleared whenever a different song is requested.
     */
    private final List<WeakReference<LyricLoadListener>> listeners = new ArrayList<WeakReference<LyricLoadListener>>();

    /**
     * Callbacks are posted to the main looper and run only while loadingMusicId still equals the
     * result's song id.
     */
    public interface LyricLoadListener {
        void onLoadFailed();

        void onLoaded(LyricInfo lyricInfo);
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance.
     */
    public static synchronized LyricLoaderManager getInstance() {
        if (dynamic_instance == null) {
            NeteaseMusicUtils.log("LrcLoaderManager", "new Instance");
            dynamic_instance = new LyricLoaderManager();
        }
        return dynamic_instance;
    }

    private LyricLoaderManager() {

    }

    /**
     * Raw lyric files are named "<id>-<version>"; the trailing dash lets id 12 match "12-4" but
     * not "123-4".
     */
    private static String musicIdPrefix(final long musicId) {
        return musicId + "-";
    }

    private static FilenameFilter prefixFilter(final long musicId) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(musicIdPrefix(musicId));
            }
        };
    }

    /**
     * Song whose result listeners are waiting for, or -1. It is reset to -1 after each delivered
     * callback, so a second delivery for the same song must first set it again.
     */
    private long loadingMusicId = -1;
    /**
     * Most recent song passed to loadLyric. Unlike loadingMusicId it is never reset, so a
     * background result can check whether its song is still the one wanted.
     */
    private long requestedMusicId = -1;

    /**
     * what is 0 for failure and 1 for success. The id check runs on the main thread under the
     * manager's lock: a result for song 10 posted after loadLyric(20) is dropped, because
     * loadingMusicId is then 20.
     */
    private void dispatchCallback(final int what, final LyricInfo obj) {
        if (postHandler != null) {
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LyricLoaderManager.this) {
                        NeteaseMusicUtils.log("LrcLoadedManager", ">>post Thread:" + Thread.currentThread().getId());
                        NeteaseMusicUtils.log("LrcLoadedManager", ">>loadingMusicId:" + loadingMusicId);
                        if (loadingMusicId == obj.getMusicId()) {
                            NeteaseMusicUtils.log("LrcLoadedManager", ">>post Thread:" + Thread.currentThread().getId());
                            for (WeakReference<LyricLoadListener> listeners : listeners) {
                                LyricLoadListener listener = listeners.get();
                                if (listener != null) {
                                    if (what == 0) {
                                        listener.onLoadFailed();
                                    } else if (what == 1) {
                                        listener.onLoaded(obj);
                                    }
                                }
                            }
                            // Because of this reset, a later loadLyric for the same song starts a
                            // fresh load instead of only joining the listener list.
                            loadingMusicId = -1;
                        } else {
                            NeteaseMusicUtils.log("LrcLoadedManager", ">>fail post Thread:" + Thread.currentThread().getId());
                        }

                    }
                }
            });
        }
    }

    private void notifyFailed(LyricInfo target) {
        dispatchCallback(0, target);
    }

    private void notifyLoaded(LyricInfo target) {
        NeteaseMusicUtils.log("LrcLoadedManager", ":>>noticeOnLoaded Thread:" + Thread.currentThread().getId());
        dispatchCallback(1, target);
    }

    /**
     * Runs on the caller's thread while holding the manager's lock; loadLyricInner, with its disk
     * reads and immediate notifications, also runs inside this lock, although the callbacks
     * themselves are posted.
     */
    public void loadLyric(long musicId, boolean logined, long targetUserId, LyricLoadListener listener) {
        synchronized (this) {

            // A repeat request for the song already loading only joins the listener list,
            // deduplicated by identity, and starts no new work.
            if (loadingMusicId == musicId) {
                if (listener != null) {
                    boolean has = false;
                    for (WeakReference<LyricLoadListener> l : listeners) {
                        LyricLoadListener target = l.get();
                        if (listener == target) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        listeners.add(new WeakReference(listener));
                    }
                }
                NeteaseMusicUtils.log("LrcLoadedManager", ":>>loadLyric Thread:"
                        + Thread.currentThread().getId() + ",:" + listener);
                return;
            }

            NeteaseMusicUtils.log("LrcLoadedManager", ":>>loadLyric Thread:"
                    + Thread.currentThread().getId() + ",:" + listener);

            // Listeners of the previous song are dropped here and receive nothing further.
            listeners.clear();
            loadingMusicId = musicId;
            requestedMusicId = musicId;

            if (listener != null) {
                listeners.add(new WeakReference(listener));
            }
            loadLyricInner(musicId, logined, targetUserId);
        }
    }

    /**
     * Matches by identity, so passing null removes entries whose referents were collected. When
     * the list ends up empty, the whole manager is released.
     */
    public void removeListener(LyricLoadListener listener) {
        Iterator<WeakReference<LyricLoadListener>> it = listeners.iterator();
        while (it.hasNext()) {
            if (it.next().get() == listener) {
                it.remove();
            }
        }
        releaseIfUnused();
    }

    private void releaseIfUnused() {
        if (listeners.size() == 0) {
            release();
        }
    }

    /**
     * Cancels the fetch, drops pending posts and clears the singleton. Afterwards loadLyricInner
     * returns early while dynamic_instance is null, and scheduling and dispatch are skipped
     * because the handlers are null.
     */
    private void release() {
        NeteaseMusicUtils.log("LrcLoaderManager", "checkIfRelease");
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        delayHandler.removeCallbacksAndMessages(null);
        postHandler.removeCallbacksAndMessages(null);
        delayHandler = null;
        postHandler = null;
        dynamic_instance = null;
    }

    private void loadLyricInner(final long musicId, final boolean logined, final long targetUserId) {
        if (dynamic_instance == null) {
            return;
        }
        NeteaseMusicUtils.log("LrcLoadedManager", ":>>loadLyricInner Thread:" + Thread.currentThread().getId());
        // Ids of zero or below have no server lyric: the placeholder is overlaid with a sibling
        // .lrc if one exists, reported as loaded either way, and never fetched.
        if (musicId <= 0) {  // 本地音乐拿本地LRC
            final LyricInfo noLocalLyricLyricInfo = LyricInfo.getNoLocalLyricLyricInfo(musicId);
            loadLocalLyricText(noLocalLyricLyricInfo);
            notifyLoaded(noLocalLyricLyricInfo);
        } else {
            // resolveLyric never returns null; it falls back to a placeholder when the disk holds
            // nothing usable.
            final LyricInfo info = resolveLyric(musicId);
            // A stored lyric of type Lyric_Loaded_Or_Update wins over a sibling .lrc; in any other
            // state a local file replaces the text and marks it Lyric_In_Local.
            if (info.getLyricInfoType() != Lyric_Loaded_Or_Update) {
                loadLocalLyricText(info);
            }
            // Attaches the current user's stored offset before the info is reported and before it
            // is handed to the network task.
            info.setLyricUserOffset(getOffset(musicId));

            LyricInfo.LyricInfoType type;
            // A missing type is treated as Lyric_Not_Collected for both switches below.
            if (info.getLyricInfoType() == null) {
                type = Lyric_Not_Collected;
            } else {
                type = info.getLyricInfoType();
            }

            // Offline, no fetch is scheduled for the listed types: missing or broken lyrics fail,
            // and each other listed state is delivered as loaded. Types not listed fall through to
            // the online path.
            if (NeteaseMusicUtils.isOfflineMode()) {
                switch (type) {
                    case Lyric_Local_Miss:
                    case Lyric_Error:
                        notifyFailed(info);
                        return;
                    case Lyric_Not_Collected:
                    case Lyric_No_Lyrics:
                    case Lyric_Loaded_Or_Update:
                    case Lyric_Version_Not_Update:
                    case Lyric_In_Local:
                        notifyLoaded(info);
                        return;
                    default:
                        break;
                }
            }

            // Online, Lyric_Not_Collected is shown at once and refetched only when the network is
            // available. Lyric_No_Lyrics is shown and kept when logged out or offline the network;
            // otherwise listeners wait for the fetch. Lyric_Local_Miss and Lyric_Error get no
            // immediate callback and wait for the fetch.
            switch (type) {

                case Lyric_Not_Collected:// 该歌曲没有收录
                    notifyLoaded(info);
                    if (!NeteaseMusicUtils.isNetworkAvailable()) {
                        return;
                    }
                    break;
                case Lyric_No_Lyrics:
                    if (!logined) {
                        notifyLoaded(info);
                        return;
                    }
                    if (!NeteaseMusicUtils.isNetworkAvailable()) {
                        notifyLoaded(info);
                        return;
                    }
                    break;
                case Lyric_Loaded_Or_Update: // 显示
                case Lyric_Version_Not_Update:
                case Lyric_In_Local:
                    notifyLoaded(info);
                    break;
            }
            // Clearing first coalesces rapid requests: loading song 5 and then song 6 within 500
            // ms starts only the task for song 6.
            if (dynamic_instance != null
                    && delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadTask != null) {
                            // isContextGone returns the task's song id. A running task for the
                            // same song is kept; a task for another song, or one that is no longer
                            // running, is cancelled and replaced.
                            if (loadTask.getStatus() == AsyncTask.Status.RUNNING && loadTask.isContextGone() == musicId) {// 确认当前的lrctask需要加载的条目与目前想要加载的是一样的
                                return;
                            }
                            loadTask.cancel(true);
                        }
                        // Uses the application context and the info resolved above, which the task
                        // falls back to if the fetch throws.
                        loadTask = new LyricLoadTask(NeteaseMusicApplication.getInstance(), info, logined, targetUserId);
                        loadTask.start(new Long[]{musicId});
                    }
                }, 500);
            }
        }
    }

    /**
     * Blocking call that may reach the network. It returns false for ids of zero or below; when
     * justLocal is false and the primary JSON file exists, it returns true without doing any work.
     */
    public static boolean ensureLyric(final long musicId, boolean justLocal, boolean logined, long targetUserId) {
        if (musicId <= 0) {
            return false;//本地音乐直接返回
        }
        return ensureLyricInternal(musicId, justLocal, logined, targetUserId);
    }

    private static boolean ensureLyricInternal(long musicId, boolean justLocal, boolean logined, long targetUserId) {
        if (justLocal || !hasPrimaryFile(musicId)) {

            // Reads the primary JSON, then the cache JSON, then raw files, converting raw files to
            // JSON along the way.
            LyricInfo lyricInfo = loadCachedLyric(musicId);
            if (lyricInfo == null) {
                //没有发现相关歌词，配置一个无歌词的对象
                lyricInfo = LyricInfo.getNoLocalLyricLyricInfo(musicId);
            }
            lyricInfo.setMusicId(musicId);
            // Promotes what was found, which may be the cache copy, to the primary file unless it
            // records a missing or broken lyric.
            if (!hasPrimaryFile(musicId)) {
                if (lyricInfo.getLyricInfoType() != Lyric_Local_Miss
                        && lyricInfo.getLyricInfoType() != Lyric_Error) {
                    writeLyricFile(lyricInfo, TYPE_LOCAL);
                }
            }

            // Once a primary copy exists, the cache copy is redundant and is deleted.
            boolean localLyricCache = hasPrimaryFile(musicId);
            if (localLyricCache) {
                deleteCacheFile(TYPE_CACHE, musicId);
            }

            // Example: justLocal true with a primary file of type Lyric_Loaded_Or_Update gives
            // needNet true and a refetch, while a primary file of type Lyric_No_Lyrics returns
            // true at once. With justLocal false, the network is needed only if no primary file
            // could be written, or its type is Lyric_Local_Miss or Lyric_Error.
            boolean needNet;
            if (justLocal) {
                needNet = !localLyricCache || lyricInfo.getLyricInfoType() != Lyric_No_Lyrics;
            } else {
                needNet = !localLyricCache || lyricInfo.getLyricInfoType() == Lyric_Local_Miss
                        || lyricInfo.getLyricInfoType() == Lyric_Error;
            }
            if (!needNet) {
                return true;
            }
            // local 1 makes fetchLyricFromNet write the primary file.
            lyricInfo = fetchLyricFromNet(1, lyricInfo, logined, targetUserId);
            // Success means a non-null result that is neither Lyric_Error nor Lyric_Local_Miss; an
            // ApiException2 during the fetch yields null, and so false.
            return lyricInfo != null && lyricInfo.getLyricInfoType() != Lyric_Error && lyricInfo.getLyricInfoType() != Lyric_Local_Miss;
        }
        return true;
    }

    public static void clearLyric(long musicId) {
        if (musicId <= 0) {
            return;//本地音乐直接返回
        }
        deleteLocalLyric(musicId);

    }

    /**
     * Removes the raw primary files, the primary JSON file, and the song's offset and
     * pending-upload records; copies in the cache directories are not touched.
     */
    private static void deleteLocalLyric(long musicId) {
        deleteLyricFiles(musicId);
        deleteCacheFile(TYPE_LOCAL, musicId);
        removeVersionRecords(musicId);
    }

    private static void deleteCacheFile(int fromLocal, long musicId) {
        new File(lyricPath(fromLocal, musicId)).delete();
    }

    /**
     * With no matching files, the raw directory itself is deleted, which File.delete only does
     * when the directory is empty.
     */
    private static void deleteLyricFiles(long musicId) {
        File file = new File(AppConstants.RAW_LYRIC_DIR);
        if (!file.exists()) {
            return;
        }
        File[] list = file.listFiles(prefixFilter(musicId));
        if (list == null || list.length == 0) {
            if (list != null) {
                file.delete();
            }
        } else {
            for (File file2 : list) {
                file2.delete();
            }
        }
    }

    /**
     * Drops both the stored offset and its pending-upload flag for the current user.
     */
    private static void removeVersionRecords(final long musicId) {
        removeAdjustment(musicId);
        updateNotUploadRecord(true, musicId);
    }

    private static void removeAdjustment(long musicId) {
        SharedPreferences.Editor editor = adjustPrefs().edit().remove(musicId + "");
        DeviceUtils.commitPreferences(editor);
    }

    private static void saveAdjustment(LyricInfo lyricInfo) {
        saveAdjustmentLocal(lyricInfo.getMusicId(), lyricInfo.getLyricVersion(), lyricInfo.getLyricUserOffset());
    }

    /**
     * Stored as JSON under the song id, as text, in the current user's preferences; apply() writes
     * to disk asynchronously.
     */
    private static void saveAdjustmentLocal(long musicId, int version, long offset) {
        LyricAdjustmentRecorder adjustmentRecorder = new LyricAdjustmentRecorder(offset, version);
        try {
            SharedPreferences.Editor editor = adjustPrefs().edit().putString(musicId + "", JSON.toJSONString(adjustmentRecorder));
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pending-upload file uses key presence alone. remove true deletes the key after a
     * successful upload; false adds the key with a value that is never read.
     */
    private static void updateNotUploadRecord(boolean remove, final long musicId) {
        if (remove) {
            SharedPreferences.Editor e = notUploadPrefs().edit().remove(musicId + "");
            DeviceUtils.commitPreferences(e);
        } else {
            SharedPreferences.Editor e = notUploadPrefs().edit().putBoolean(musicId + "", false);
            DeviceUtils.commitPreferences(e);
        }
    }

    /**
     * local 1 always writes the primary JSON file; any other value writes the primary file only if
     * it already exists, and the cache file otherwise. Only ApiException2 is caught, so target
     * stays null when getLyric throws it.
     */
    private static LyricInfo fetchLyricFromNet(int local, LyricInfo lyricInfo, boolean logined, long targetUserId) {
        LyricInfo target = null;
        try {
            if (!logined) {
                target = ApiClient.getInstance().getLyric(lyricInfo);
            } else {
                target = ApiClient.getInstance().getLyric(lyricInfo, SessionManager.getInstance().getProfile().getUserId());
            }
            // A version 0 reply with blank text is read as an uncollected song unless the server
            // already reported an error or no lyrics. Example: version 0, lyric "" and type
            // Lyric_Loaded_Or_Update becomes Lyric_Not_Collected.
            if (target.getLyricVersion() == 0 && StringUtils.isBlank(target.getLyric())) {
                if (target.getLyricInfoType() != Lyric_Error
                        && target.getLyricInfoType() != Lyric_No_Lyrics) {
                    target.setLyricInfoType(Lyric_Not_Collected);
                }
            }
            //保存歌词到本地缓存中
            if (target != null) {
                // Lyric_Version_Not_Update keeps the stored file and only syncs the offset;
                // Lyric_Error, Lyric_Local_Miss and any other type are neither written nor synced.
                switch (target.getLyricInfoType()) {
                    case Lyric_Not_Collected:
                    case Lyric_No_Lyrics:
                    case Lyric_Loaded_Or_Update:
                        if (local == 1) {
                            writeLyricFile(target, TYPE_LOCAL);
                        } else {
                            boolean fileExist = new File(lyricPath(TYPE_LOCAL, target.getMusicId())).exists();
                            writeLyricFile(target, fileExist ? TYPE_LOCAL : TYPE_CACHE);
                        }
                        syncAdjustment(target);// 同步歌词偏移
                        break;
                    case Lyric_Version_Not_Update:
                        syncAdjustment(target);// 同步歌词偏移
                        break;
                }
            }
        } catch (ApiException2 e) {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * True when a JSON copy exists in either directory, or when raw "<id>-" files remain in either
     * raw directory.
     */
    public boolean hasLocalLyric(final long musicId) {
        return hasAnyLocalLyric(musicId) || hasLyricFiles(musicId);
    }

    private boolean hasLyricFiles(final long musicId) {
        boolean has = false;
        File localLyricPath = new File(AppConstants.RAW_LYRIC_DIR);
        File cacheLyricPath = new File(AppConstants.RAW_LYRIC_CACHE_DIR);
        if (localLyricPath.exists() || cacheLyricPath.exists()) {
            String[] localLyricFilesList = new File(AppConstants.RAW_LYRIC_DIR).list(prefixFilter(musicId));
            String[] cacheLyricFilesList = new File(AppConstants.RAW_LYRIC_CACHE_DIR).list(prefixFilter(musicId));
            if (localLyricFilesList != null && localLyricFilesList.length > 0
                    || cacheLyricFilesList != null && cacheLyricFilesList.length > 0) {
                has = true;
            }
        }
        return has;
    }

    private boolean hasAnyLocalLyric(long musicId) {
        return hasSecondaryFile(musicId) || hasPrimaryFile(musicId);
    }

    private static boolean hasPrimaryFile(long musicId) {
        return new File(lyricPath(TYPE_LOCAL, musicId)).exists();
    }

    private boolean hasSecondaryFile(long musicId) {
        return new File(lyricPath(TYPE_CACHE, musicId)).exists();
    }

    /**
     * Returns null both when the file is missing and when parsing throws, so callers fall back to
     * their next source.
     */
    private static LyricInfo readLyricFile(int type, long musicId) {
        LyricInfo lyricInfo = null;
        try {
            String lrcPath = lyricPath(type, musicId);
            if (new File(lrcPath).exists()) {
                lyricInfo = JsonUtils.parseObjectFromFile(LyricInfo.class, lrcPath);
                return lyricInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * mkdir creates only the last level of the path. The method returns false for null input or a
     * failed save.
     */
    private static boolean writeLyricFile(LyricInfo target, int local) {
        File path = new File(local == TYPE_LOCAL ? AppConstants.LYRIC_DIR : AppConstants.LYRIC_CACHE_DIR);
        if (!path.exists()) {
            path.mkdir();
        }
        boolean success = false;
        try {
            success = target == null ? false : JsonUtils.saveObjectToFile(target, lyricPath(local, target.getMusicId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Example: lyricPath(TYPE_CACHE, 42) gives LYRIC_CACHE_DIR, a separator and "42". These JSON
     * copies are kept apart from the raw files in RAW_LYRIC_DIR.
     */
    private static String lyricPath(int local, long musicId) {
        return (local == TYPE_LOCAL ? AppConstants.LYRIC_DIR
                + File.separator + musicId
                : AppConstants.LYRIC_CACHE_DIR + File.separator + musicId ) ;
    }

    private LyricInfo resolveLyric(long musicId) {
        LyricInfo lrcInternal = loadCachedLyric(musicId);
        if (isEmptyLyric(lrcInternal)) {
            lrcInternal = LyricInfo.getNoLocalLyricLyricInfo(musicId);
        }
        return lrcInternal;
    }

    /**
     * Blank text counts as empty only with a positive version. Version 3 with blank text is
     * replaced by a placeholder, while version 0 with blank text is kept for its type.
     */
    private boolean isEmptyLyric(final LyricInfo lrcInternal) {
        return lrcInternal == null || (StringUtils.isBlank(lrcInternal.getLyric()) && lrcInternal.getLyricVersion() > 0);
    }

    /**
     * The song id is not consulted; the candidate .lrc comes from the application's local file
     * path. Example: "/m/a.mp3" tries "/m/a.lrc" and then "/m/a", while a path with no extension
     * tries only "<path>.lrc".
     */
    private LyricInfo loadLocalLyricText(final LyricInfo info) {
        //没有版本，且同名,歌词文件,到本地寻找同名文件
        NeteaseMusicUtils.log("LrcLoadedManager", "开始取本地歌词");
        String lrc = null;
        try {
            String localFilePath = NeteaseMusicApplication.getInstance().getLocalFilePath();
            if (!StringUtils.isBlank(localFilePath)) {
                File file = new File(localFilePath);
                if (file.exists()) {
                    String fileName = FileUtils.removeExtension(file.getPath());
                    if (!StringUtils.isBlank(fileName)) {
                        if (fileName.equals(file.getPath())) {
                            lrc = readFirstLocalLyric((fileName + ".lrc"));
                        } else {
                            lrc = readFirstLocalLyric((fileName + ".lrc"), fileName);
                        }
                        if (!StringUtils.isBlank(lrc)) {
                            info.setLyric(lrc);
                            info.setLyricInfoType(Lyric_In_Local);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns the first candidate that exists and is under 1,000,000 bytes, even if its text is
     * empty, and then tries no later candidates. An exception on one candidate moves on to the
     * next. Charset detection defaults to UTF-8.
     */
    private String readFirstLocalLyric(String... paths) {
        TextCharsetDetector textCharsetDetector = null;
        try {
            textCharsetDetector = new TextCharsetDetector();
            String content = null;
            for (String path : paths) {
                try {
                    File file = new File(path);
                    if (file.exists() && file.length() < 1000000) {
                        Charset charset = textCharsetDetector.detectCharset(new FileInputStream(file), Charset.forName("utf-8"));
                        NeteaseMusicUtils.log("LrcLoadedManager>>>>", "path:" + path + ", 取到本地歌词charset:" + charset);
                        content = readTextFile(path, charset.name());
                        return content;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every line gets a "\n", so "a\r\nb" becomes "a\nb\n". A detected charset whose name contains
     * "unsupport" is replaced by UTF-8. On a read error, the text gathered so far is returned.
     */
    private static String readTextFile(String path, String charset) {
        StringBuilder stringBuilder = new StringBuilder("");
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        FileInputStream fis = null;
        try {
            File f = new File(path);
            fis = new FileInputStream(f);
            streamReader = new InputStreamReader(fis, (charset.contains("unsupport")) ? "utf-8" : charset);
            bufferedReader = new BufferedReader(streamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(bufferedReader);
            StreamUtils.closeQuietly(streamReader);
            StreamUtils.closeQuietly(fis);
        }
        return stringBuilder.toString();
    }

    /**
     * Lookup order: primary JSON, cache JSON, raw primary files, raw cache files.
     */
    private static LyricInfo loadCachedLyric(long musicId) {
        LyricInfo target = readLyricFile(TYPE_LOCAL, musicId);
        if (target == null) {
            target = loadLyricFromDisk(musicId);
        }
        return target;
    }

    private static LyricInfo loadLyricFromDisk(long musicId) {
        LyricInfo target = readLyricFile(TYPE_CACHE, musicId);
        if (target == null) {
            target = loadLyricFromFiles(TYPE_LOCAL, musicId);
        }
        return target;
    }

    /**
     * Raw files found in one directory are converted to JSON in the matching directory unless they
     * record a miss or an error. Only the primary pass falls back to the cache directory, so the
     * recursion is one level deep.
     */
    private static LyricInfo loadLyricFromFiles(int local, long musicId) {
        LyricInfo target = parseLyricFiles(local, musicId);
        if (target != null
                && target.getLyricInfoType() != Lyric_Local_Miss
                && target.getLyricInfoType() != Lyric_Error) {
            writeLyricFile(target, local);
        }
        if (local == TYPE_LOCAL && target == null) {
            target = loadLyricFromFiles(TYPE_CACHE, musicId);
        }
        return target;

    }

    // Parses "<musicId>-<version>" files into a LyricInfo and deletes them
    private static LyricInfo parseLyricFiles(int local, long musicId) {
        String path;
        LyricInfo lyricInfo = null;
        if (local == TYPE_LOCAL) {
            path = AppConstants.RAW_LYRIC_DIR;
        } else {
            path = AppConstants.RAW_LYRIC_CACHE_DIR;
        }
        File file = new File(path);
        // A missing, empty or unlistable directory is deleted, and the method yields null.
        if (!file.exists() || file.listFiles() == null || file.listFiles().length == 0) {
            file.delete();
        } else {
            File[] list = new File(path).listFiles(prefixFilter(musicId));
            if (list != null && list.length != 0) {
                for (File file2 : list) {
                    // A name must split into exactly two parts: "42-7" gives version 7, while
                    // "42-7-b" or a non-numeric version gives null for that file.
                    String[] strs = file2.getName().split("-");
                    if (strs.length == 2) {
                        try {
                            lyricInfo = new LyricInfo();
                            lyricInfo.setLyricVersion(Integer.parseInt(strs[1]));
                            // Version Integer.MAX_VALUE marks a song known to have no lyrics, so
                            // its file text is not read.
                            if (lyricInfo.getLyricVersion() != Integer.MAX_VALUE) {
                                String lrc = FileUtils.readFileText(file2.getPath());
                                lyricInfo.setLyric(lrc);
                                LyricInfo.LyricInfoType type = Lyric_Loaded_Or_Update;
                                if (StringUtils.isBlank(lrc)) {
                                    type = Lyric_Local_Miss;
                                }
                                lyricInfo.setLyricInfoType(type);
                            } else {
                                lyricInfo.setLyricInfoType(Lyric_No_Lyrics);
                            }
                        } catch (Exception e) {
                            lyricInfo = null;
                        }
                    } else {
                        lyricInfo = null;
                    }
                    // Each matching file is deleted whatever its outcome, and lyricInfo is
                    // overwritten per file, so the returned value reflects the last file in
                    // listing order.
                    file2.delete();
                }
                // Removes the directory once the conversion has left it empty.
                if (!file.exists() || file.listFiles() == null || file.listFiles().length == 0) {
                    file.delete();
                }
                if (lyricInfo != null) {
                    lyricInfo.setMusicId(musicId);
                }
            }
        }
        return lyricInfo;
    }

    /**
     * Only Lyric_Version_Not_Update and Lyric_Loaded_Or_Update touch the records. An offset other
     * than -1 is saved with the new version. With -1, a stored record of an older version is
     * dropped along with its pending flag (for example, stored version 3 against version 5);
     * otherwise the record is rewritten with offset -1.
     */
    private static void syncAdjustment(LyricInfo target) {
        if (target.getLyricInfoType() == Lyric_Version_Not_Update
                || target.getLyricInfoType() == Lyric_Loaded_Or_Update) {
            // 同步offset
            if (target.getLyricUserOffset() != -1) {
                saveAdjustment(target);
            } else {
                if (getAdjustmentRecorder(target.getMusicId()).getLyricVersion() < target.getLyricVersion()) {
                    removeVersionRecords(target.getMusicId());
                } else {
                    saveAdjustment(target);
                }
            }
        }
    }

    /**
     * Saves locally first, so getOffset sees the new value at once, then uploads on a background
     * task; a failed or skipped upload leaves the song flagged as pending.
     */
    public void saveLyricAdjustment(final long musicId, final int lyricVersion, final long offset) {
        saveAdjustmentLocal(musicId, lyricVersion, offset);

        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                uploadAdjustment(musicId, lyricVersion, offset);
            }
        });
    }

    /**
     * Skips the call when offline or without network, and records that as a failure.
     */
    private void uploadAdjustment(final long musicId, final int lyricVersion, final long offset) {
        boolean succ;
        if (NeteaseMusicUtils.isNetworkAvailable() &&
                !NeteaseMusicUtils.isOfflineMode())
        {
            succ = ApiClient.getInstance().uploadLyricAdjustment(musicId, lyricVersion, offset);
        } else {
            succ = false;
        }
        updateNotUploadRecord(succ, musicId);
    }

    private long getOffset(long musicId) {
        LyricAdjustmentRecorder adjustmentRecorder = getAdjustmentRecorder(musicId);
        return adjustmentRecorder == null ? -1 : adjustmentRecorder.getOffset();
    }

    /**
     * With no stored entry this returns a default-constructed recorder rather than null; a parse
     * error is printed and also leaves that default.
     */
    private static LyricAdjustmentRecorder getAdjustmentRecorder(long musicId) {
        LyricAdjustmentRecorder adjustmentRecorder = new LyricAdjustmentRecorder();
        try {
            if (adjustPrefs().contains(musicId + "")) {
                String content = adjustPrefs().getString(musicId + "", "{}");
                adjustmentRecorder = JSON.parseObject(content, LyricAdjustmentRecorder.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adjustmentRecorder;
    }

    /**
     * Preferences are named per user id, with -1 when no profile is available, so the offsets of
     * different accounts stay separate.
     */
    private static SharedPreferences adjustPrefs() {
        long uid = -1;
        try {
            uid = SessionManager.getInstance().getProfile().getUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NeteaseMusicApplication.getInstance().getSharedPreferences(uid + "_lrc_adjust_recoder"
                , Context.MODE_PRIVATE);
    }

    private static SharedPreferences notUploadPrefs() {
        long uid = -1;
        try {
            uid = SessionManager.getInstance().getProfile().getUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NeteaseMusicApplication.getInstance().getSharedPreferences(uid + "_lrc_not_upload_recoder"
                , Context.MODE_PRIVATE);
    }

    /**
     * Retries each song flagged as pending, using the version and offset stored in the adjustment
     * file. Entries with offset -1 are skipped and stay flagged, and each entry's failure is
     * caught so the rest still run.
     */
    public void uploadPendingAdjustments() {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                Map<String, ?> notUploadRecord = null;
                try {
                    notUploadRecord = notUploadPrefs().getAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (notUploadRecord == null || notUploadRecord.size() == 0) {
                    return;
                }

                Iterator<? extends Map.Entry<String, ?>> iterator = notUploadRecord.entrySet().iterator();
                while (iterator.hasNext()) {
                    try {
                        Map.Entry<String, ?> entry = iterator.next();
                        long musicId = Long.parseLong(entry.getKey());
                        LyricAdjustmentRecorder adjustmentRecorder = getAdjustmentRecorder(musicId);
                        if (adjustmentRecorder.getOffset() != -1) {
                            uploadAdjustment(musicId, adjustmentRecorder.getLyricVersion(), adjustmentRecorder.getOffset());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Background network fetch for one song; its result reaches listeners through onLyricReady or
     * onError2, which post via dispatchCallback.
     */
    class LyricLoadTask extends NeteaseAsyncTask {

        private LyricInfo lyricInfo;
        private long musicId;
        private boolean logined;
        private long targetUserId;

        public LyricLoadTask(Context context, LyricInfo lyricInfo, boolean logined, long targetUserId) {
            super(context);
            this.lyricInfo = lyricInfo;
            this.musicId = lyricInfo.getMusicId();
            this.logined = logined;
            this.targetUserId = targetUserId;
        }

        @Override
        protected Object runInBackground(Object[] aLong) {
            return fetchLyric((Long[]) aLong);
        }

        /**
         * local 2 keeps an existing primary file current and otherwise writes to the cache
         * directory. Any Throwable falls back to the info resolved before scheduling, which
         * onLyricReady then delivers again as loaded unless its type is Lyric_Error.
         */
        protected LyricInfo fetchLyric(Long... ids) {
            LyricInfo target;
            try {
                target = fetchLyricFromNet(2, lyricInfo, logined, targetUserId);
            } catch (Throwable e) {
                target = lyricInfo != null ? lyricInfo : LyricInfo.getErrorLyricInfo(musicId);
            }
            return target;
        }

        @Override
        protected void onResult(Object result) {
            onLyricReady((LyricInfo) result);
        }

        /**
         * A null or Lyric_Error result takes the failure path instead.
         */
        protected void onLyricReady(LyricInfo target) {
            if (target != null && target.getLyricInfoType() != LyricInfo.LyricInfoType.Lyric_Error) {
                // An earlier immediate notify may already have reset loadingMusicId to -1. Setting
                // it back to this song here lets the background result pass the check in
                // dispatchCallback, unless another song has been requested since.
                if (target.getMusicId() == requestedMusicId) {
                    loadingMusicId = target.getMusicId();
                    notifyLoaded(target);
                }
            } else {
                onError2(null);
            }
        }

        @Override
        protected void onError2(Throwable ex) {
            super.onError2(ex);
            // The id is restored for the same reason, so the failure reaches listeners even after
            // an earlier delivery reset it, unless another song has been requested since.
            if (musicId == requestedMusicId) {
                loadingMusicId = (lyricInfo != null ? lyricInfo.getMusicId() : -1);
                notifyFailed(lyricInfo);
            }
        }

        /**
         * Returns the task's song id; loadLyricInner compares it with the requested id to decide
         * whether a running task can be kept.
         */
        public long isContextGone() {
            return musicId;
        }
    }
}
