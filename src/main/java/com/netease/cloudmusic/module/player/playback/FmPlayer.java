/*
 * Personal FM over a ChannelQueue that fetches the song channel from the server in the background.
 * onSourceChanged plays the head and asks for more once no next song is left; when the queue is
 * empty it sets playWhenLoaded so the first batch to arrive starts playing. The loading flag and
 * the queue's own task field both stop a second fetch while one is in flight, and the queue hands
 * results back through onLoaded or onError. Like adds the song through AddToPlaylistTask, and
 * trash sends it to the server and skips at once.
 */
package com.netease.cloudmusic.module.player.playback;

import android.os.Message;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.module.offline.BaseMusicQueue;
import com.netease.cloudmusic.module.offline.MusicQueue;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.AddToPlaylistTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.util.List;

/**
 * Personal FM (play type 6): the server's song channel, fetched a batch at a time when fewer than
 * three songs are left. Message 390 drops the songs not yet played.
 */
public class FmPlayer extends AbstractRadioPlayList implements MusicQueue.QueueCallback {

    /**
     * True from fetch until onLoaded or onError, so overlapping onSourceChanged calls start only
     * one update.
     */
    private boolean loading;
    /** the queue ran dry: play as soon as songs arrive */
    private boolean playWhenLoaded;

    public FmPlayer(PlayService service, int playerType, boolean autoPlay) {
        super(service, playerType);
        // The queue must exist before onSourceChanged, which returns early on a null queue.
        queue = new ChannelQueue();
        if (autoPlay) {
            onSourceChanged();
        }
    }

    @Override
    protected void onSourceChanged() {
        if (queue == null) {
            return;
        }
        // Empty queue: nothing can play yet, so the start waits for onLoaded. With one song left,
        // it plays and, because getNext is null, a fetch starts for the songs after it.
        if (queue.isEmpty()) {
            playWhenLoaded = true;
            fetch();
        } else {
            playCurrent();
            if (queue.getNext() == null) {
                fetch();
            }
        }
    }

    private void fetch() {
        if (!loading) {
            loading = true;
            // This player is passed as the callback, so onLoaded or onError clears loading when
            // the fetch ends.
            queue.update(false, 0, 0, this);
        }
    }

    @Override
    public void onLoaded(List<MusicInfo> musics) {
        loading = false;
        // Only a start that found the queue empty plays on arrival; otherwise the songs just wait
        // behind the one playing.
        if (playWhenLoaded && queue != null && !queue.isEmpty()) {
            playWhenLoaded = false;
            playCurrent();
        }
    }

    @Override
    public void onError() {
        loading = false;
        // With songs still queued a failed fetch is silent; only an empty queue makes the service
        // get message 50.
        if (queue == null || queue.isEmpty()) {
            postToService(50);
        }
    }

    @Override
    public void handleAction(int state) {
    }

    @Override
    protected void onPlayStart(int playedMs, boolean autoPlayNext) {
        // The head is dropped only when there is one, then onSourceChanged plays the new head or
        // fetches.
        if (queue != null && !queue.isEmpty()) {
            queue.advance();
        }
        onSourceChanged();
    }

    @Override
    protected void collectSong(int sourceId) {
        MusicInfo music = getCurrentMusic();
        if (music != null) {
            // liked or unliked as the player's like does (PlayerController.likeSong); the star broadcast tells the screens
            new AddToPlaylistTask(NeteaseMusicApplication.getInstance(), false, null, true).doExecute(music);
        }
    }

    @Override
    protected void dislikeSong(final int sourceId) {
        final MusicInfo music = getCurrentMusic();
        if (music != null) {
            // into the trash (TrashMusicFragment lists it), as the sport FM does
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failures are caught and printed on the background thread; the song is
                        // skipped either way.
                        ApiClient.getInstance().trashSportFmSong(music.getId(), sourceId, music.getAlg(), 0, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // The skip does not wait for the server's answer.
        onPlayStart(getPlayPosition(), true);
    }

    @Override
    public void handleMessage(Message msg) {
        // Message 390 is handled here alone: returning stops it from reaching the like and trash
        // handling in the base class.
        if (msg.what == 390 && queue != null) {
            queue.keepFirst();
            return;
        }
        super.handleMessage(msg);
    }

    private class ChannelQueue extends BaseMusicQueue {

        /**
         * Non-null while a request is in flight; fetchMore returns at once while it is set, and it
         * is cleared in both result paths and on release.
         */
        private NeteaseAsyncTask<Void, Void, List<MusicInfo>> task;

        @Override
        protected void fetchMore(int targetBpm, final QueueCallback callback) {
            if (task != null) {
                return;
            }
            task = new NeteaseAsyncTask<Void, Void, List<MusicInfo>>(service.getApplicationContext()) {
                @Override
                protected List<MusicInfo> runInBackground(Void... params) {
                    return ApiClient.getInstance().getSongChannelMusics();
                }

                @Override
                protected void onResult(final List<MusicInfo> musics) {
                    // Both the result and the error go through postTask before task is cleared or
                    // the queue changed, so these run where postTask runs them and not in the
                    // async task's callback.
                    postTask(new Runnable() {
                        @Override
                        public void run() {
                            task = null;
                            // A null or empty batch counts as a failure, so callers see onError
                            // rather than onLoaded with nothing.
                            if (musics != null && !musics.isEmpty()) {
                                append(musics);
                                callback.onLoaded(musics);
                            } else {
                                callback.onError();
                            }
                        }
                    });
                }

                @Override
                protected void onError(Throwable error) {
                    postTask(new Runnable() {
                        @Override
                        public void run() {
                            task = null;
                            callback.onError();
                        }
                    });
                }
            };
            task.doExecute();
        }

        @Override
        protected boolean isSimilar(int currentBpm, int targetBpm) {
            // The channel ignores bpm: every song counts as similar.
            return true;
        }

        @Override
        protected void doRelease() {
            // Cancels an in-flight request so its result does not arrive after the queue is
            // released.
            if (task != null) {
                task.cancel(true);
                task = null;
            }
        }
    }
}
