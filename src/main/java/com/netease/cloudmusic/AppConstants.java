package com.netease.cloudmusic;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's constants and folders. initDirectories sets the folders for the storage in use (by default external storage/netease/cloudmusic).
 */
public class AppConstants {
    public static final String CHANNEL = "coolpad";
    public static String channel = CHANNEL;
    public static final String ANALYTICS_KEY = "cloudmusic_coolpad";
    public static final String SCHEME = "orpheus";
    public static final String URL_SCHEME = SCHEME;
    public static final String URI_SCHEME = SCHEME;
    public static final String APP_SCHEME = SCHEME;
    public static final String DEVICE_MODEL = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();

    public static final String ACTION_DATA_CHANGED = "com.netease.cloudmusic.action.DATA_CHANGED";
    // A user followed or unfollowed (type 1, action 1, the profile) comes in the data-changed broadcast that
    // NeteaseMusicUtils.sendMessage sends (FollowUserTask's), which the feeds' and the post page's receivers take under these names
    public static final String ACTION_FOLLOW_CHANGED = ACTION_DATA_CHANGED;
    public static final String ACTION_USER_FOLLOW_CHANGED = ACTION_DATA_CHANGED;
    public static final String SUBCOUNT_CHANGE = "com.netease.cloudmusic.action.SUBCOUNT_CHANGE";

    /** The separator of several values kept in one string */
    public static final String LIST_SEPARATOR = "\n";
    public static final String ID_SEPARATOR = ",";

    public static final int INTRODUCE_VERSION = 1;
    public static final int MAX_SHARE_LRC_HINT_COUNT = 3;
    public static final int DEFAULT_MV_QUALITY = 480;
    /** The least cache limit, in MB */
    public static final long MIN_CACHE_LIMIT = 100;
    public static long minCacheLimit = MIN_CACHE_LIMIT;
    /** The play cache's limit, in bytes */
    public static long musicCacheLimit = 200L * 1024 * 1024;
    public static long musicCacheSize = musicCacheLimit;

    public static final int ALBUM_COVER_WIDTH = 500;
    public static final int ALBUM_COVER_HEIGHT = 500;
    public static final int ALBUM_IMAGE_SIZE = 640;
    public static final int IMAGE_WIDTH = 500;
    public static final int IMAGE_HEIGHT = 500;
    public static final int THUMBNAIL_WIDTH = 200;
    public static final int THUMBNAIL_HEIGHT = 200;
    public static final int REMOTE_ARTWORK_WIDTH = 320;
    public static final int REMOTE_ARTWORK_HEIGHT = 320;
    public static final int NOTIFICATION_COVER_SIZE = 200;
    public static final int WIDGET_COVER_SIZE = 200;
    public static final int WIDGET_LARGE_COVER_SIZE = 400;
    /** The largest image passed between processes (a Binder transaction stays within 1M) */
    public static final int ARTWORK_BYTE_LIMIT = 512 * 1024;
    public static final int WIDGET_BITMAP_MAX_BYTES = 512 * 1024;

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int screenWidth;
    public static int previewWidth;
    public static int previewHeight;

    public static final String SAVE_DIR_NAME = "netease" + File.separator + "cloudmusic";
    public static final String RINGTONE_NAME_PREFIX = "ringtone_";

    public static String STORAGE_PATH;
    public static String BASE_DIR;
    public static String APP_ROOT_DIR;
    public static String ROOT_DIR;
    public static String APP_DIR;
    public static String STORAGE_DIR;
    public static String PRIVATE_STORAGE_PATH;
    public static String MUSIC_DIR;
    public static String MUSIC_DIRECTORY;
    public static String MUSIC_DOWNLOAD_DIR;
    public static String DOWNLOAD_DIR;
    public static String LYRIC_DIR;
    public static String RAW_LYRIC_DIR;
    public static String IMAGE_DIR;
    public static String CACHE_DIR;
    public static String MUSIC_CACHE_DIR;
    public static String AUDIO_CACHE_DIR;
    public static String LYRIC_CACHE_DIR;
    public static String LRC_CACHE_DIR;
    public static String RAW_LYRIC_CACHE_DIR;
    public static String IMAGE_CACHE_DIR;
    public static String MUSIC_TAG_CACHE_DIR;
    public static String TEMP_CACHE_DIR;
    public static String TEMP_DIR;
    public static String IMAGE_TEMP_FILE_BASE;
    public static String BLUR_DIR;
    public static String SHARE_IMAGE_DIR;
    public static String PLAY_HISTORY_DIR;
    public static String OFFLINE_MUSIC_DIR;
    public static String LOG_DIR;
    public static String CRASH_DIR;
    public static String STACKTRACE_DIR;
    public static String STATISTIC_DIR;
    public static String UPDATE_DIR;
    public static String UPLOAD_DIR;
    public static String RINGTONE_DIR;
    public static String RINGTONE_FILE_PREFIX;
    public static String coverCacheDir;
    public static String fileCacheDir;
    public static String imageCacheDir;
    public static String songCacheDir;

    /** The pay dialogs' texts, keyed by dialog type */
    public static final Map<String, String> PAY_DIALOG_TEXTS = new HashMap<String, String>();
    /** The text of the drawer's store entry */
    public static final Map<String, String> ENTRY_STRINGS = new HashMap<String, String>();

    public interface ConstantKeys {
        String USER_ID = "userId";
        String USER_AGENT = "userAgent";
        String ALBUM_SUBSCRIBE = "albumSubscribe";
        String ADD_TO_PLAYLIST_SESSION_KEY = "addToPlayListSession";
    }

    public interface Keys {
        String IDENTIFY_NEED_UPDATE = "identifyNeedUpdate";
    }

    public interface UrlParams {
        String PATH = "path";
    }

    public interface AccountState {
        int NORMAL = 0;
        int CELLPHONE_LOGIN = 1;
        int ANONYMOUS = 2;
    }

    static {
        initDirectories(null);
    }

    /**
     * Sets each folder for the download folder in the settings (preference musicDownloadDirectory) and the current storage, and makes them.
     */
    public static synchronized void initDirectories(Context context) {
        Context app = context != null ? context.getApplicationContext() : runningApplication();
        File external = Environment.getExternalStorageDirectory();
        String root = external != null ? external.getAbsolutePath() : (app != null ? app.getFilesDir().getAbsolutePath() : "/sdcard");
        STORAGE_PATH = root;
        BASE_DIR = root + File.separator + SAVE_DIR_NAME;
        APP_ROOT_DIR = BASE_DIR;
        ROOT_DIR = BASE_DIR;
        APP_DIR = BASE_DIR;
        STORAGE_DIR = BASE_DIR;
        String download = null;
        if (app != null) {
            download = AppPreferences.getPreferences().getString("musicDownloadDirectory", null);
            File privateDir = app.getExternalFilesDir(null);
            PRIVATE_STORAGE_PATH = privateDir != null ? privateDir.getParent() : app.getFilesDir().getParent();
            PLAY_HISTORY_DIR = app.getFilesDir().getAbsolutePath() + File.separator + "PlayHistory";
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            SCREEN_WIDTH = Math.min(dm.widthPixels, dm.heightPixels);
            SCREEN_HEIGHT = Math.max(dm.widthPixels, dm.heightPixels);
            screenWidth = dm.widthPixels;
            previewWidth = dm.widthPixels / 2;
            previewHeight = dm.heightPixels / 2;
            fillTexts(app);
        } else {
            PRIVATE_STORAGE_PATH = BASE_DIR;
            PLAY_HISTORY_DIR = BASE_DIR + File.separator + "PlayHistory";
        }
        // The setting holds a storage root; the app's folder on it is where SettingActivity moves the files.
        String downloadBase = StringUtils.isNotBlank(download) ? toStoragePath(download) : BASE_DIR;
        MUSIC_DIR = getMusicSubDir(downloadBase);
        MUSIC_DIRECTORY = MUSIC_DIR;
        MUSIC_DOWNLOAD_DIR = MUSIC_DIR;
        DOWNLOAD_DIR = MUSIC_DIR;
        LYRIC_DIR = getLyricSubDir(downloadBase);
        RAW_LYRIC_DIR = LYRIC_DIR + File.separator + "Raw";
        IMAGE_DIR = getImageSubDir(downloadBase);
        CACHE_DIR = getCacheSubDir(downloadBase);
        MUSIC_CACHE_DIR = CACHE_DIR + File.separator + "Music1";
        AUDIO_CACHE_DIR = MUSIC_CACHE_DIR;
        LYRIC_CACHE_DIR = CACHE_DIR + File.separator + "Lyric";
        LRC_CACHE_DIR = LYRIC_CACHE_DIR;
        RAW_LYRIC_CACHE_DIR = LYRIC_CACHE_DIR + File.separator + "Raw";
        IMAGE_CACHE_DIR = CACHE_DIR + File.separator + "ImageCache";
        MUSIC_TAG_CACHE_DIR = CACHE_DIR + File.separator + "MusicTag";
        TEMP_CACHE_DIR = CACHE_DIR + File.separator + "Temp";
        TEMP_DIR = TEMP_CACHE_DIR;
        IMAGE_TEMP_FILE_BASE = TEMP_DIR;
        BLUR_DIR = CACHE_DIR + File.separator + "Blur";
        SHARE_IMAGE_DIR = CACHE_DIR + File.separator + "Share";
        coverCacheDir = CACHE_DIR + File.separator + "Cover";
        fileCacheDir = CACHE_DIR + File.separator + "File";
        imageCacheDir = IMAGE_DIR;
        songCacheDir = CACHE_DIR + File.separator + "Song";
        OFFLINE_MUSIC_DIR = BASE_DIR + File.separator + "Offline";
        LOG_DIR = BASE_DIR + File.separator + "Log";
        CRASH_DIR = BASE_DIR + File.separator + "Crash";
        STACKTRACE_DIR = CRASH_DIR;
        STATISTIC_DIR = BASE_DIR + File.separator + "Statistic";
        UPDATE_DIR = BASE_DIR + File.separator + "Update";
        UPLOAD_DIR = BASE_DIR + File.separator + "Upload";
        RINGTONE_DIR = BASE_DIR + File.separator + "Ringtone";
        RINGTONE_FILE_PREFIX = RINGTONE_DIR + File.separator + RINGTONE_NAME_PREFIX;
        if (app != null) {
            for (String dir : new String[]{MUSIC_DIR, LYRIC_DIR, RAW_LYRIC_DIR, IMAGE_DIR, MUSIC_CACHE_DIR, LYRIC_CACHE_DIR,
                    RAW_LYRIC_CACHE_DIR, IMAGE_CACHE_DIR, MUSIC_TAG_CACHE_DIR, TEMP_DIR, BLUR_DIR, SHARE_IMAGE_DIR, coverCacheDir,
                    fileCacheDir, songCacheDir, OFFLINE_MUSIC_DIR, LOG_DIR, CRASH_DIR, STATISTIC_DIR, UPDATE_DIR, UPLOAD_DIR,
                    RINGTONE_DIR, PLAY_HISTORY_DIR}) {
                new File(dir).mkdirs();
            }
        }
    }

    /** When the class loads, the app may not be created yet (or not be this app's Application) */
    private static Context runningApplication() {
        try {
            return NeteaseMusicApplication.getInstance();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void fillTexts(Context context) {
        String[] keys = {"", "album", "albumbutton", "buyVipPro", "buyVipProButton", "downloadOnly", "downloadOnlyButton",
                "downloadOnlyLink", "superQuality", "superQualitybutton", "unknow", "unknowbutton", "upgradeVipPro",
                "upgradeVipProButton", "vip"};
        String[] texts = context.getResources().getStringArray(R.array.payDialogTexts);
        for (int i = 0; i < keys.length && i < texts.length; i++) {
            PAY_DIALOG_TEXTS.put(keys[i], texts[i]);
        }
        ENTRY_STRINGS.put("entryVip", context.getString(R.string.entryVip));
        ENTRY_STRINGS.put("entryNotVip", context.getString(R.string.entryNotVip));
    }

    /** Sets the folders again after the download folder changed */
    public static void reloadDirectories(Activity activity) {
        initDirectories(activity);
    }

    public static void applyStorageChange(Activity activity) {
        initDirectories(activity);
    }

    /** This app's folder under the storage root */
    public static String toStoragePath(String storageRoot) {
        return normalizePath(storageRoot) + File.separator + SAVE_DIR_NAME;
    }

    public static String normalizePath(String path) {
        String p = path;
        while (p.length() > 1 && p.endsWith(File.separator)) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public static String getMusicSubDir(String base) {
        return base + File.separator + "Music";
    }

    public static String getLyricSubDir(String base) {
        return base + File.separator + "Download" + File.separator + "Lyric";
    }

    public static String getImageSubDir(String base) {
        return base + File.separator + "Download" + File.separator + "Image";
    }

    public static String getCacheSubDir(String base) {
        return base + File.separator + "Cache";
    }

    /** This app's folders on a storage, which a local music scan skips */
    public static String getDataDirPath(String storagePath) {
        return storagePath + File.separator + SAVE_DIR_NAME;
    }

    public static String getCacheDirPath(String storagePath) {
        return getCacheSubDir(getDataDirPath(storagePath));
    }

    public static String getCacheDirPath() {
        return CACHE_DIR;
    }

    public static String getDownloadDirPath(String storagePath) {
        return getMusicSubDir(getDataDirPath(storagePath));
    }

    public static Set<String> getIgnoredPaths() {
        Set<String> paths = new HashSet<String>();
        paths.add(CACHE_DIR);
        paths.add(LYRIC_DIR);
        paths.add(IMAGE_DIR);
        paths.add(OFFLINE_MUSIC_DIR);
        return paths;
    }

    /** The folders scanned by default: the download folder and the system's music folder */
    public static Set<String> getDefaultScanFolders() {
        Set<String> folders = new LinkedHashSet<String>();
        folders.add(MUSIC_DIR);
        folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        return folders;
    }

    /** The folders of a sync scan: those the user set, else the default ones */
    public static Set<String> getSyncFolders() {
        Set<String> custom = AppPreferences.getCustomScanFolders();
        return custom != null && !custom.isEmpty() ? custom : getDefaultScanFolders();
    }

    // -------- file paths

    public static String buildFileName(String singer, String name, String extension) {
        return NeteaseMusicUtils.replaceSpecialChars(singer + " - " + name) + "." + extension;
    }

    public static String getMusicFilePath(String singer, String name) {
        return MUSIC_DIR + File.separator + buildFileName(singer, name, "mp3");
    }

    /** A file in the download folder; with an id above 0 the name carries the id and bitrate, so that files of one name don't overwrite each other */
    public static String resolvePath(String fileName, long id, int bitrate) {
        if (id > 0) {
            int dot = fileName.lastIndexOf('.');
            String base = dot > 0 ? fileName.substring(0, dot) : fileName;
            String ext = dot > 0 ? fileName.substring(dot) : "";
            fileName = base + "_" + id + "_" + bitrate + ext;
        }
        return MUSIC_DIR + File.separator + fileName;
    }

    public static String getMusicFilePath(String fileName, long id, int bitrate) {
        return resolvePath(fileName, id, bitrate);
    }

    public static String resolveFilePath(String fileName, int id, int bitrate) {
        return resolvePath(fileName, id, bitrate);
    }

    public static String buildMusicKey(String fileName, int id, int bitrate) {
        return resolvePath(fileName, id, bitrate);
    }

    /** A downloaded file as the play source; with no path it is looked up in the download folder by id and bitrate */
    public static String buildSourcePath(String filePath, long id, int bitrate) {
        return StringUtils.isNotBlank(filePath) ? filePath : getCachePath(id, bitrate);
    }

    public static String formatLocalPath(String filePath) {
        return filePath.startsWith("file://") ? filePath.substring(7) : filePath;
    }

    public static String getCachePath(long id, int bitrate) {
        return MUSIC_CACHE_DIR + File.separator + NeteaseMusicUtils.getMusicCacheFilePrefix(id, bitrate);
    }

    /** Where a recorded program waits for its upload (UploadTask reads it there, UploadManager deletes it when cancelled) */
    public static String getProgramFilePath(String radioName, String programName) {
        return UPLOAD_DIR + File.separator + NeteaseMusicUtils.replaceSpecialChars(radioName + " - " + programName) + ".mp3";
    }

    public static String getImageFilePath(String url) {
        return IMAGE_DIR + File.separator + NeteaseMusicUtils.md5(url) + ".jpg";
    }

    public static String buildMatchPath(long matchId) {
        return songCacheDir + File.separator + matchId;
    }

    /** The play cache: the data file, the index file and the info file */
    public static String getMusicCachePath(long id, int bitrate, String md5) {
        return MUSIC_CACHE_DIR + File.separator + NeteaseMusicUtils.getCacheFileName(id, bitrate, md5);
    }

    public static String getPlayCachePath(long id, int bitrate, String md5) {
        return getMusicCachePath(id, bitrate, md5);
    }

    public static String getCacheFilePath(long id, int bitrate, String md5) {
        return getMusicCachePath(id, bitrate, md5);
    }

    public static String getDataFilePath(long id, int bitrate, String md5) {
        return getMusicCachePath(id, bitrate, md5);
    }

    public static String getMusicCacheIndexPath(long id, int bitrate, String md5) {
        return getMusicCachePath(id, bitrate, md5) + ".idx";
    }

    public static String getMetaFilePath(long id, int bitrate, String md5) {
        return getMusicCachePath(id, bitrate, md5) + ".info";
    }

    /** The check value of cache info: the md5 of the parts joined */
    public static String computeMetaMd5(long musicId, int version, long fileSize, int duration, String parts, int bitrate, String fileMd5) {
        return NeteaseMusicUtils.md5(musicId + "_" + version + "_" + fileSize + "_" + duration + "_" + parts + "_" + bitrate + "_" + fileMd5);
    }

    /** A cache info file needs musicId, bitrate and md5 */
    public static boolean isValidMeta(JSONObject meta) {
        return meta != null && meta.has("musicId") && meta.has("bitrate") && meta.has("md5");
    }

    /** A temporary file; type tells what it is for */
    public static String getTempFilePath(int id, int type) {
        new File(TEMP_DIR).mkdirs();
        return TEMP_DIR + File.separator + type + "_" + id + ".tmp";
    }

    public static String getUpgradeFilePath(String cachePath, int id) {
        return cachePath + "_" + id;
    }

    // -------- cache limits

    public static void setCacheLimit(long limitMb) {
        setMusicCacheSize(limitMb);
    }

    public static void setMusicCacheLimit(long limitMb) {
        setMusicCacheSize(limitMb);
    }

    public static void setMusicCacheSize(long limitMb) {
        musicCacheLimit = limitMb * 1024 * 1024;
        musicCacheSize = musicCacheLimit;
    }

    public static long getUserId() {
        return SessionManager.getInstance().getUserId();
    }
}
