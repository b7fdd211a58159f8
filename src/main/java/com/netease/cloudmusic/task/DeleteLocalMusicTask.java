/*
 * Removes local music entries, either only from the in-memory cache or, with deleteFiles set, from
 * the library, the disk and the download records as well. deleteMusic does the work: it records
 * the ids it handled in deletedIds and counts files that still exist afterwards in deletedCount.
 * deleteByIds is a synchronous entry point that splits ids by sign and resolves them to
 * LocalMusicInfo before calling deleteMusic. When run as a task, the list given to execute goes
 * through deleteMusic without a refresh broadcast, and on the main thread the callback receives
 * the success flag, the ids and the count.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteLocalMusicTask extends NeteaseAsyncTask<List<LocalMusicInfo>, Void, Boolean> {
    private DeleteCallback callback;
    /**
     * When false, deleteMusic only drops cache entries and leaves files, library rows and
     * downloads alone.
     */
    private boolean deleteFiles = false;
    /**
     * Incremented only when a file still exists after the delete attempt, and never reset between
     * calls on the same instance.
     */
    private int deletedCount = 0;
    /**
     * Cleared at the start of every deleteMusic call, so after deleteByIds runs both batches it
     * holds only the ids of the last batch.
     */
    private Set<Long> deletedIds = new HashSet<>();

    public void setDeleteFiles(boolean deleteFiles) {
        this.deleteFiles = deleteFiles;
    }

    public DeleteLocalMusicTask(Context context, DeleteCallback callback) {
        super(context, R.string.loading);
        this.callback = callback;
    }

    /**
     * This constructor sets no callback, so realOnPostExecute reports nothing; DeleteMusicTask
     * uses it only to call deleteByIds synchronously.
     */
    public DeleteLocalMusicTask(Context context, boolean deleteFiles) {
        super(context);
        this.deleteFiles = deleteFiles;
    }

    public void deleteByIds(List<Long> ids) {
        List<Long> localMusicIds = new ArrayList<>();
        List<Long> onlineMusicIds = new ArrayList<>();

        // The sign decides the lookup: for ids [-5, 42], -5 goes to localMusicIds and 42 to
        // onlineMusicIds, and each list is resolved by a different LocalMusicManager method.
        for (long id : ids) {
            if (id < 0)
                localMusicIds.add(id);
            else
                onlineMusicIds.add(id);
        }

        List<LocalMusicInfo> musics;
        if (localMusicIds.size() > 0) {
            musics = LocalMusicManager.getInstance().fetchLocalMusicsByIds(localMusicIds);
            if (musics.size() > 0) {
                deleteMusic(musics, true);
            }
        }

        if (onlineMusicIds.size() > 0) {
            musics = LocalMusicManager.getInstance().findLocalMusicsByIds(onlineMusicIds);
            // If findLocalMusicsByIds returns no entries, getLocalMusicsByIds is tried as a second
            // lookup for the same ids.
            if (musics.size() == 0) {
                musics = LocalMusicManager.getInstance().getLocalMusicsByIds(onlineMusicIds);
            }
            if (musics.size() > 0) {
                deleteMusic(musics, true);
            }
        }
    }

    public void deleteMusic(List<LocalMusicInfo> musicInfos, boolean sendBroadcast) {
        deletedIds.clear();
        HashSet<Long> idsToDelete = new HashSet<>();
        for (LocalMusicInfo musicInfo : musicInfos) {
            if (!deleteFiles) {
                // Each entry is removed with its own one-element list; the true flag is passed
                // through to the cache removal unchanged.
                LocalMusicManager.getInstance().removeMusicsFromCache(
                        Arrays.<Long>asList(musicInfo.getId()), true);
            } else {
                // The second argument is true only for entries whose real match id is zero or
                // negative.
                LocalMusicManager.getInstance().deleteMusicIds(
                        Arrays.<Long>asList(musicInfo.getId()),
                        (musicInfo instanceof LocalMusicInfo)
                                && musicInfo.getRealMatchId() <= 0);

                // 删除指定文件
                File f = new File(musicInfo.getFilePath());
                f.delete();
                // The boolean that delete() returns is ignored and the file is checked again; only
                // a file that is really gone is sent to the media scanner, so the media store
                // drops it.
                if (f.exists()) {
                    deletedCount++;
                } else {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(f));
                    NeteaseMusicApplication.getInstance().sendBroadcast(intent);
                }

                String filePath = musicInfo.getFilePath();
                // For a downloaded track, its match id is queued for DownloadService, and
                // removeFilePath receives the bare file name instead of the full path.
                if (musicInfo.isDownloaded()) {
                    idsToDelete.add(musicInfo.getRealMatchId());
                    filePath = FileUtils.getFileName(filePath);
                }
                if (musicInfo.getRealMatchId() > 0) {
                    LocalMusicManager.getInstance().removeFilePath(musicInfo.getRealMatchId(), filePath);
                }
            }
            // The id is recorded whether or not the file deletion worked, and in cache-only mode
            // too.
            deletedIds.add(musicInfo.getId());
        }

        if (idsToDelete.size() > 0) {
            // Downloads are removed in one batched call after the loop, not once per track.
            DownloadService.deleteDownloads(context, idsToDelete);
        }
        // The background path passes false and deleteByIds passes true, so only the synchronous
        // path triggers the music cache refresh.
        if (sendBroadcast)
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.netease.cloudmusic.action.NEED_REFRESH_MUSIC_CACHE"));
    }

    @Override
    protected Boolean realDoInBackground(List<LocalMusicInfo>... params) {
        boolean result;
        try {
            deleteMusic(params[0], false);
            result = true;
        } catch (Throwable t) {
            t.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    protected void realOnPostExecute(Boolean result) {
        if (callback != null && result != null) {
            callback.onResult(result, deletedIds, deletedCount);
        }
    }

    public interface DeleteCallback {
        void onResult(boolean isSuccess, Set<Long> deletedIds, int count);
    }
}
