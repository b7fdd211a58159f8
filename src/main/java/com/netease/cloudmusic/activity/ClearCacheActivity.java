/*
 * Measures, clears and limits the app's on-disk caches. onCreate shows the stored cache limit,
 * wires buttons to a limit dialog and to confirmation dialogs, and starts CalculateCacheTask. That
 * task runs cleanCache in measure mode and writes the sizes into two TextViews, whose tags hold
 * the last byte count so the click handlers can tell when there is nothing to clear. Clearing goes
 * through ClearCacheTask, which calls the same cleanCache with flag bits selecting groups of
 * directories and deleting instead of summing, then resets the views and sends broadcasts. Because
 * both modes share one walk, what is counted is what a clear would delete, except the Fresco disk
 * cache, which is counted from its reported size and cleared through its own call.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClearCacheActivity extends BaseActivity {

    /**
     * Its tag holds the music cache byte count as a long, which the clear button and the limit
     * dialog parse back.
     */
    private TextView musicCacheView;
    private TextView imageLrcCacheView;
    private TextView cacheCeilView;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clearcache);
        setTitle(R.string.headerTitleClearCache);

        musicCacheView = (TextView) findViewById(R.id.musicCacheNum);
        imageLrcCacheView = (TextView) findViewById(R.id.imageAndLrcCacheNum);
        cacheCeilView = (TextView) findViewById(R.id.cacheCeilNum);

        // Tags start at 0, so pressing a clear button before measuring finishes shows the no-cache
        // toast.
        musicCacheView.setTag(0);
        imageLrcCacheView.setTag(0);

        // Free storage converted to megabytes, for example 5,368,709,120 bytes / 1024 / 1024 =
        // 5120. It is read once here, so the dialog sees the value from when the screen opened.
        final long cacheMb = NeteaseMusicUtils.getAvailableStorageSize() / 1024 / 1024;

        showCacheCeil(AppPreferences.getCacheLimit());

        findViewById(R.id.cacheUpperLimitChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11165");
                // When free space is below AppConstants.minCacheLimit, only a toast is shown and
                // no dialog opens.
                if (cacheMb < AppConstants.minCacheLimit) {
                    PlaybackDialogs.showToastRes(ClearCacheActivity.this, R.string.noEnoughCache);
                } else {
                    DialogHelper.showCacheLimitDialog(ClearCacheActivity.this, AppPreferences.getCacheLimit(), cacheMb, new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                            super.onPositive(dialog);
                            EditText cacheNumEt = (EditText) dialog.getCustomView().findViewById(R.id.inputNum);
                            try {
                                // Empty or non-numeric input throws NumberFormatException, caught
                                // below, which leaves both the stored and the runtime limit
                                // unchanged.
                                long input = Long.parseLong(cacheNumEt.getText().toString());
                                AppPreferences.setCacheLimit(input);
                                // The runtime limit is updated before the next lines so the capped
                                // display below uses the new value.
                                AppConstants.setMusicCacheLimit(input);
                                showCacheCeil(input);
                                long musicCacheFiles = Long.parseLong(musicCacheView.getTag().toString());
                                // The music figure shown is the smaller of the new limit and the
                                // last measured size held in the tag.
                                showMusicCacheSize(Math.min(AppConstants.musicCacheLimit, musicCacheFiles));
                                // Sent with the activity's sendBroadcast, a global broadcast
                                // rather than a LocalBroadcastManager one.
                                sendBroadcast(new Intent("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE_REDUNDANT_FILES"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    });
                }
            }
        });
        findViewById(R.id.clearMusicCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11162");
                // A null tag skips this check; a tag of 0 means the cache measured empty or has
                // not been measured yet.
                if (musicCacheView.getTag() != null && Long.parseLong(musicCacheView.getTag().toString()) == 0) {
                    PlaybackDialogs.showToastRes(ClearCacheActivity.this, R.string.noCache);
                    return;
                }
                DialogHelper.showMessageDialog(ClearCacheActivity.this, R.string.delete_music_cache_q, R.string.delete_music_cache_q_Btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ClearCacheTask(ClearCacheActivity.this, ClearCacheTask.CLEAR_FLAG_MUSIC, true, musicCacheView, imageLrcCacheView).doExecute();
                    }
                });
            }
        });
        findViewById(R.id.clearImageAndLrcCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11161");
                if (imageLrcCacheView.getTag() != null && Long.parseLong(imageLrcCacheView.getTag().toString()) == 0) {
                    PlaybackDialogs.showToastRes(ClearCacheActivity.this, R.string.noCache);
                    return;
                }
                DialogHelper.showMessageDialog(ClearCacheActivity.this, R.string.delete_imagelrc_cache_q, R.string.delete_music_cache_q_Btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Besides the image and lyric bit, 0x100 selects the third group (audio,
                        // tag, task and temp caches), matching the figure in this view, which
                        // applyCacheSizes builds from slots 0 and 2.
                        new ClearCacheTask(ClearCacheActivity.this, ClearCacheTask.CLEAR_FLAG_LRC_AND_IMAGE | 0x100, true, musicCacheView, imageLrcCacheView).doExecute();
                    }
                });
            }
        });

        final SwitchCompat autoClearCacheCB = (SwitchCompat) findViewById(R.id.autoClearCacheCB);
        // Defaults to off when the autoClearCache preference has never been saved.
        autoClearCacheCB.setChecked(AppPreferences.getPreferences().getBoolean("autoClearCache", false));
        autoClearCacheCB.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogWriter.logEvent("f11166");
                // Saves the switch's new state on every toggle.
                DeviceUtils.commitPreferences(
                        AppPreferences.getPreferences().edit()
                                .putBoolean("autoClearCache", autoClearCacheCB.isChecked())
                );
            }
        });

        findViewById(R.id.autoClearCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the whole row forwards to the switch, so the change listener above
                // still runs and saves the preference.
                autoClearCacheCB.performClick();
            }
        });

        // Measuring runs as a NeteaseAsyncTask with a loading message; results reach the views in
        // CalculateCacheTask.realOnPostExecute.
        new CalculateCacheTask(this).doExecute();
    }

    private void showCacheCeil(long ceilSize) {
        // Appends M to the raw number, for example 500 becomes "500M".
        cacheCeilView.setText(String.format("%sM", String.valueOf(ceilSize)));
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, ClearCacheActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(starter);
    }

    /**
     * Flags are 0, but every group's condition also accepts measure, so all three groups are
     * counted.
     */
    private long[] measureCacheSizes() {
        return cleanCache(0, true);
    }

    /**
     * The array returned by cleanCache is null in delete mode, so nothing is returned.
     */
    private static void clearCache(int flags) {
        cleanCache(flags, false);
    }

    /**
     * In measure mode it returns three sums: slot 0 for images and lyrics, slot 1 for music, slot
     * 2 for the rest; in delete mode it returns null. Each group runs when its flag bit is set or
     * when measuring, and files are either deleted or added to a slot, never both.
     */
    private static long[] cleanCache(int flags, boolean measure) {
        long[] cacheSizes = null;
        if (measure) {
            cacheSizes = new long[3];
        }
        if ((flags & ClearCacheTask.CLEAR_FLAG_LRC_AND_IMAGE) != 0 || measure) {
            if (measure) {
                // Slot 0 starts from Fresco's reported disk cache size, and the directory walks
                // below add to it.
                cacheSizes[0] = FrescoImageHelper.getDiskCacheSize();
            } else {
                FrescoImageHelper.clearDiskCaches2();
            }
            try {
                // Builds keep-sets from local music (real match ids plus album and blurred cover
                // cache paths) and adds the download manager's image paths. Any exception in this
                // block skips the rest of IMAGE_DIR and LYRIC_DIR, but the later directories are
                // still processed.
                List<LocalMusicInfo> musicInfos = LocalMusicManager.getInstance().queryLocalMusics((Boolean) null, (Set) null);
                Set<Long> matchIds = new HashSet<Long>();
                Set<String> caches = new HashSet<String>();
                for (LocalMusicInfo musicInfo : musicInfos) {
                    matchIds.add(musicInfo.getRealMatchId());
                    caches.add(ImageUrlUtils.getCachePathByUrl(musicInfo.getAlbum().getImage()));
                    caches.add(ImageUrlUtils.getCachePathByUrl(musicInfo.getAlbum().getBlurImage()));
                }
                caches.addAll(NeteaseMusicApplication.getInstance().getDownloadManager().getImageCachePaths());
                File imageFiles = new File(AppConstants.IMAGE_DIR);
                // listFiles returns null when the path is not a directory or cannot be read, hence
                // the null check.
                File[] images = imageFiles.listFiles();
                if (images != null) {
                    for (File image : images) {
                        // Only image files whose path is in neither keep-set are deleted or
                        // counted.
                        if (!caches.contains(image.getPath())) {
                            if (!measure) {
                                image.delete();
                            } else {
                                cacheSizes[0] += image.length();
                            }
                        }
                    }
                }
                File lrcFiles = new File(AppConstants.LYRIC_DIR);
                File[] lrcFilesArray = lrcFiles.listFiles();
                if (lrcFilesArray != null) {
                    for (File lrc : lrcFilesArray) {
                        try {
                            // Lyric files are named by numeric id. For example "12345" is kept
                            // only if a local song has real match id 12345, and "0" is always
                            // removed. A name that does not parse throws and the file is kept.
                            long lrcFileId = Long.parseLong(lrc.getName());
                            if (lrcFileId == 0 || !matchIds.contains(lrcFileId)) {
                                if (!measure) {
                                    lrc.delete();
                                } else {
                                    cacheSizes[0] += lrc.length();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            File imageCacheFiles = new File(AppConstants.IMAGE_CACHE_DIR);
            // Only plain files are removed here; subdirectories and their contents are left alone.
            if (imageCacheFiles.exists() && imageCacheFiles.isDirectory()) {
                File[] imageFiles = imageCacheFiles.listFiles();
                if (imageFiles != null) {
                    for (File imageFile : imageFiles) {
                        if (!imageFile.isDirectory()) {
                            if (!measure) {
                                imageFile.delete();
                            } else {
                                cacheSizes[0] += imageFile.length();
                            }
                        }
                    }
                }
            }
            File lrcCacheFolder = new File(AppConstants.LRC_CACHE_DIR);
            if (lrcCacheFolder.exists() && lrcCacheFolder.isDirectory()) {
                File[] lrcFiles = lrcCacheFolder.listFiles();
                if (lrcFiles != null) {
                    for (File oldLrcFile : lrcFiles) {
                        if (!oldLrcFile.isDirectory()) {
                            if (!measure) {
                                oldLrcFile.delete();
                            } else {
                                cacheSizes[0] += oldLrcFile.length();
                            }
                        }
                    }
                }
            }
        }
        if ((flags & ClearCacheTask.CLEAR_FLAG_MUSIC) != 0 || measure) {
            File musicCacheFolder = new File(AppConstants.MUSIC_CACHE_DIR);
            if (musicCacheFolder.exists() && musicCacheFolder.isDirectory()) {
                File[] musicFiles = musicCacheFolder.listFiles();
                if (musicFiles != null) {
                    // Playback state and the current song are read once before the loop, so every
                    // file is judged against the same snapshot.
                    boolean playbackActive = PlayService.isPlaybackActive();
                    MusicInfo currentMusic = NeteaseMusicApplication.getInstance().getCurrentMusic();
                    // A current song with a match id of 0 or less is treated as none, so no music
                    // file is protected.
                    if (currentMusic != null && currentMusic.getMatchedMusicId() <= 0) {
                        currentMusic = null;
                    }
                    // A file survives only if playback is active, a current song with a positive
                    // match id exists, and the name starts with the prefix built from that id and
                    // its current bit rate. When playback is paused, every file goes.
                    for (File oldMusicFile : musicFiles) {
                        // keep the cache file of the music that is playing now
                        if (currentMusic == null
                                || !playbackActive
                                || !oldMusicFile.getName().startsWith(NeteaseMusicUtils.getMusicCacheFilePrefix(currentMusic.getMatchedMusicId(), currentMusic.getCurrentBitRate()))) {
                            if (!measure) {
                                oldMusicFile.delete();
                            } else {
                                cacheSizes[1] += oldMusicFile.length();
                            }
                        }
                    }
                }
            }
        }
        if ((flags & 0x100) != 0 || measure) {
            // While DownloadService reports a download in progress, the audio cache is skipped in
            // both modes, so it is neither deleted nor counted.
            if (!DownloadService.isDownloading()) {
                File audioCacheFolder = new File(AppConstants.AUDIO_CACHE_DIR);
                if (audioCacheFolder.exists() && audioCacheFolder.isDirectory()) {
                    File[] audioFiles = audioCacheFolder.listFiles();
                    if (audioFiles != null) {
                        for (File audioFile : audioFiles) {
                            // 60 * 60 * 24 * 7 * 1000 = 604,800,000 ms, seven days, which fits in
                            // an int; only files last modified earlier than that are removed.
                            if (!audioFile.isDirectory() && audioFile.lastModified() + 60 * 60 * 24 * 7 * 1000 < System.currentTimeMillis()) {
                                if (!measure) {
                                    audioFile.delete();
                                } else {
                                    cacheSizes[2] += audioFile.length();
                                }
                            }
                        }
                    }
                }
            }
            File musicTagCache = new File(AppConstants.MUSIC_TAG_CACHE_DIR);
            if (musicTagCache.exists() && musicTagCache.isDirectory()) {
                File[] musicTagFiles = musicTagCache.listFiles();
                if (musicTagFiles != null) {
                    for (File musicTagFile : musicTagFiles) {
                        if (!musicTagFile.isDirectory()) {
                            if (!measure) {
                                musicTagFile.delete();
                            } else {
                                cacheSizes[2] += musicTagFile.length();
                            }
                        }
                    }
                }
            }
            File neteaseCacheFolder = new File(NeteaseMusicUtils.getCacheRootPath());
            // Every entry under the cache root except the folder named like the current cache path
            // is removed recursively or sized with getFileSize.
            final String selfName = new File(NeteaseMusicUtils.getCurrentCachePath()).getName();
            File[] taskCaches = neteaseCacheFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.equals(selfName);
                }
            });
            if (taskCaches != null) {
                for (File taskCache : taskCaches) {
                    if (!measure) {
                        NeteaseMusicUtils.deleteFile(taskCache, true);
                    } else {
                        cacheSizes[2] += NeteaseMusicUtils.getFileSize(taskCache, 0);
                    }
                }
            }

            File tempCacheFolder = new File(AppConstants.TEMP_CACHE_DIR);
            // No existence check is needed here; a missing folder makes listFiles return null,
            // which skips the loop.
            File[] imageCaches = tempCacheFolder.listFiles();
            if (imageCaches != null) {
                for (File imageCache : imageCaches) {
                    if (!imageCache.isDirectory()) {
                        if (!measure) {
                            imageCache.delete();
                        } else {
                            cacheSizes[2] += imageCache.length();
                        }
                    }
                }
            }
        }
        return cacheSizes;
    }

    /**
     * 0 gives "0KB"; under 1024 bytes gives a one-decimal KB fraction, for example 512 gives
     * "0.5KB". Larger values use formatFileSize. String.format uses the default locale, so the
     * decimal separator can vary.
     */
    private static String formatSize(long cacheSize) {
        if (cacheSize == 0) {
            return "0KB";
        } else if (cacheSize < 1024) {
            return String.format("%.1fKB", cacheSize * 1.0 / 1024);
        } else {
            return NeteaseMusicUtils.formatFileSize(cacheSize, false);
        }
    }

    /**
     * Overwrites slot 1 in the passed array with the capped value before showing it.
     */
    private void applyCacheSizes(long[] cacheSizes) {
        // 显示音乐缓存大小
        cacheSizes[1] = Math.min(AppConstants.musicCacheLimit, cacheSizes[1]);
        showMusicCacheSize(cacheSizes[1]);

        // 显示封面、歌词缓存大小
        final long cacheSize = cacheSizes[0] + cacheSizes[2] > 0 ? cacheSizes[0] + cacheSizes[2] : 0;
        imageLrcCacheView.setText(formatSize(cacheSize));
        imageLrcCacheView.setTag(cacheSize);
    }

    /**
     * Text and tag are set together so the tag always holds the raw count the click handlers
     * parse.
     */
    private void showMusicCacheSize(long musicCacheSize) {
        musicCacheView.setText(formatSize(musicCacheSize));
        musicCacheView.setTag(musicCacheSize);
    }

    /**
     * Inner rather than static, so it can call the activity's measure and apply methods; the views
     * are updated only after the background work finishes.
     */
    class CalculateCacheTask extends NeteaseAsyncTask<Void, Void, long[]> {
        public CalculateCacheTask(Context context) {
            super(context, R.string.loading);
        }

        @Override
        protected long[] realDoInBackground(Void... param) {
            return measureCacheSizes();
        }

        @Override
        protected void realOnPostExecute(long[] result) {
            applyCacheSizes(result);
        }
    }

    /**
     * Flag bits: CLEAR_FLAG_MUSIC is 1, CLEAR_FLAG_LRC_AND_IMAGE is 16, and 0x100 (256) selects
     * the third group in cleanCache. Either view may be null; only non-null ones are reset.
     */
    public static class ClearCacheTask extends NeteaseAsyncTask<Void, Void, Void> {
        public static final int CLEAR_FLAG_LRC_AND_IMAGE = 1 << 4;
        public static final int CLEAR_FLAG_MUSIC = 1;
        private int clearFlags;
        private boolean showProgress;
        private TextView musicCacheView;
        private TextView imageCacheView;

        public ClearCacheTask(Context context, int flags,
                              boolean showProgress, TextView musicCacheView,
                              TextView imageCacheView) {
            // A progress message is passed only when showProgress is true; otherwise null is
            // passed.
            super(context, showProgress ? context.getString(R.string.cacheClearing) : null);
            this.clearFlags = flags;
            this.showProgress = showProgress;
            this.musicCacheView = musicCacheView;
            this.imageCacheView = imageCacheView;
        }

        @Override
        protected Void realDoInBackground(Void... voids) {
            ClearCacheActivity.clearCache(clearFlags);
            return null;
        }

        @Override
        protected void realOnPostExecute(Void aVoid) {
            if (showProgress) {
                PlaybackDialogs.showToastRes(context, R.string.cacheClearDown);
            }
            // After music is cleared, its view reads 0KB with a tag of 0 so the next press shows
            // the no-cache toast; a CLEAR_MUSIC_CACHE broadcast is then sent.
            if ((clearFlags & CLEAR_FLAG_MUSIC) != 0) {
                if (musicCacheView != null) {
                    musicCacheView.setText(formatSize(0));
                    musicCacheView.setTag(0);
                }
                context.sendBroadcast(new Intent("com.netease.cloudmusic.action.CLEAR_MUSIC_CACHE"));
            }
            // The image bit also clears Fresco's memory caches here, after the disk clear has
            // finished. The 0x100 bit alone resets no view.
            if ((clearFlags & CLEAR_FLAG_LRC_AND_IMAGE) != 0) {
                FrescoImageHelper.clearMemoryCaches2();
                if (imageCacheView != null) {
                    imageCacheView.setText(formatSize(0));
                    imageCacheView.setTag(0);
                }
            }
        }

    }
}
