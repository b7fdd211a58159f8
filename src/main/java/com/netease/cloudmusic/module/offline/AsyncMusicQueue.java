/*
 * Fills the BPM-driven play queue from the network. fetchMore starts a background LoadTask that
 * asks ApiClient for songs at the target BPM. The result is appended to the shared queue and
 * reported to the callback through the play service's postToPlayer. At most one load is held at a
 * time, and doRelease cancels it.
 */
package com.netease.cloudmusic.module.offline;

import android.os.AsyncTask;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.util.List;

public class AsyncMusicQueue extends BaseMusicQueue {

    private PlayService playService;
    private LoadTask loadTask;

    public AsyncMusicQueue(PlayService playService) {
        this.playService = playService;
    }

    @Override
    protected void fetchMore(int targetBpm, QueueCallback callback) {
        // A request that arrives while a load is pending or running is dropped, along with its
        // callback. A new task is made only when none exists or the last one has finished.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadTask(targetBpm, callback);
            loadTask.doExecute(new Void[0]);
        }
    }

    @Override
    protected void doRelease() {
        if (loadTask != null) {
            // Cancelling with interruption and clearing the field lets the next fetchMore start a
            // fresh task.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    protected boolean isSimilar(int currentBpm, int targetBpm) {
        // Two BPMs count as similar when both are at or below 110, both are at or above 180, or
        // they share a tens band. For example, 123 and 128 give 12 and 12, so true, while 129 and
        // 131 give 12 and 13, so false.
        if ((currentBpm <= 110 && targetBpm <= 110) || (currentBpm >= 180) && targetBpm >= 180) {
            return true;
        }
        return currentBpm / 10 == targetBpm / 10;
    }

    private class LoadTask extends NeteaseAsyncTask<Void, Void, List<MusicInfo>> {

        private int bpm;
        private QueueCallback callback;

        public LoadTask(int bpm, QueueCallback callback) {
            super(playService.getApplicationContext());
            this.bpm = bpm;
            this.callback = callback;
        }

        @Override
        protected List<MusicInfo> runInBackground(Void... params) {
            return loadSongs(params);
        }

        protected List<MusicInfo> loadSongs(Void... params) {
            return ApiClient.getInstance().getSongsByBpm(bpm);
        }

        protected void deliver(final List<MusicInfo> songs) {
            playService.postToPlayer(new Runnable() {
                @Override
                public void run() {
                    // The append happens before the callback, so the callback already sees the new
                    // songs in the queue.
                    append(songs);
                    callback.onLoaded(songs);
                }
            });
        }

        @Override
        protected void onError(Throwable throwable) {
            super.onError(throwable);
            playService.postToPlayer(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            });
        }

        @Override
        protected void onResult(List<MusicInfo> result) {
            deliver(result);
        }
    }
}
