/*
 * Adds chosen local songs to a playlist on one worker thread and runs the server matching of local
 * songs. onStartCommand reads the action: "start" launches startImport, and the stop, resume and
 * toggle actions change the volatile flags and wake the worker through lock. importMusics walks
 * the songs, waits on lock while paused, and collects distinct match ids. It then adds them to the
 * server playlist and its local copy. The worker broadcasts FINISHED, stores pendingResult and
 * stops the service. onDestroy sets stopped so that a waiting worker returns.
 */
package com.netease.cloudmusic.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.task.LocalMusicMatchTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Adds chosen local songs to a playlist. Actions: "start" (extras playListId, musicPaths holding the local song ids), "stop",
 * "resume"; an empty action toggles between paused and going on. Progress goes out as the local broadcasts MATCH_MUSIC_*.
 * Started with no action, it matches the local songs that have no match id yet on the server.
 */
public class LocalMusicMatchService extends Service {

    public static final String ACTION_START = "com.netease.cloudmusic.action.MATCH_MUSIC_START";
    /**
     * Each PROCESS broadcast carries "i/total" in EXTRA_RETURN_RESULT.
     */
    public static final String ACTION_PROCESS = "com.netease.cloudmusic.action.MATCH_MUSIC_PROCESS";
    public static final String ACTION_FINISHED = "com.netease.cloudmusic.action.MATCH_MUSIC_FINISHED";
    public static final String ACTION_PAUSE = "com.netease.cloudmusic.action.MATCH_MUSIC_PAUSE";
    public static final String ACTION_RESUME = "com.netease.cloudmusic.action.MATCH_MUSIC_RESUME";

    /** An import that ended while no screen was there: {playlists added, failure kind} */
    public static volatile int[] pendingResult;

    /**
     * Monitor that importMusics waits on while paused; setPaused and onDestroy notify it.
     */
    private final Object lock = new Object();
    /**
     * Set from onStartCommand and onDestroy, read by the worker thread, hence volatile.
     */
    private volatile boolean paused;
    private volatile boolean stopped;
    private Thread worker;

    public static void start(Context context) {
        context.startService(new Intent(context, LocalMusicMatchService.class));
    }

    public static SharedPreferences getMatchStatePreferences() {
        return getPreferences("local_music_match_state");
    }

    public static SharedPreferences getMatchResultPreferences() {
        return getPreferences("local_music_match_result");
    }

    /** The match results, under the name the partner login page calls. */
    public static SharedPreferences getMatchCachePreferences() {
        return getMatchResultPreferences();
    }

    /**
     * Same file as getMatchStatePreferences, so writes under either name land in one store.
     */
    public static SharedPreferences getMatchPreferences() {
        return getMatchStatePreferences();
    }

    public static SharedPreferences getScanPreferences() {
        return getPreferences("local_music_scan");
    }

    private static SharedPreferences getPreferences(String name) {
        return com.netease.cloudmusic.NeteaseMusicApplication.getInstance().getSharedPreferences(name,
                Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A "start" that arrives while an import is still alive is ignored, and so is one with no
        // musicPaths; playListId falls back to 0.
        if ("start".equals(action)) {
            long playListId = intent.getLongExtra("playListId", 0);
            @SuppressWarnings("unchecked")
            List<Long> ids = (List<Long>) intent.getSerializableExtra("musicPaths");
            if (ids != null && (worker == null || !worker.isAlive())) {
                startImport(playListId, new ArrayList<Long>(ids));
            }
        } else if ("stop".equals(action)) {
            // setPaused(false) wakes a worker waiting in importMusics so it sees stopped; a worker
            // that is not paused sees stopped at its next loop check.
            stopped = true;
            setPaused(false);
        } else if ("resume".equals(action)) {
            setPaused(false);
        } else if (action != null && action.length() == 0) {
            // The empty string is a different case from a null action.
            setPaused(!paused);
        } else if (action == null) {
            // A null intent also lands here.
            matchLocalMusics();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // cut-off import is not resumed.
        return START_NOT_STICKY;
    }

    private void matchLocalMusics() {
        LocalMusicMatchTask task = new LocalMusicMatchTask(this, null);
        task.setMatchCallback(new LocalMusicMatchTask.MatchCallback() {
            @Override
            public void onMatch(boolean updated, Context context) {
                // LOCAL_MUSIC_INIT_DONE goes out only when the callback reports a change.
                if (updated) {
                    broadcast(new Intent("com.netease.cloudmusic.action.LOCAL_MUSIC_INIT_DONE"));
                }
            }
        });
        task.doExecute(LocalMusicManager.getInstance().queryLocalMusics(false, null));
    }

    private void setPaused(boolean pause) {
        // Without a live worker, or with the state already set, nothing changes and no PAUSE or
        // RESUME broadcast goes out.
        if (worker == null || !worker.isAlive() || paused == pause) {
            return;
        }
        // Writing paused and notifying under lock means the worker, which tests paused under the
        // same lock, cannot miss the wake-up.
        synchronized (lock) {
            paused = pause;
            lock.notifyAll();
        }
        broadcast(new Intent(pause ? ACTION_PAUSE : ACTION_RESUME));
    }

    private void startImport(final long playListId, final ArrayList<Long> localIds) {
        // Resetting the flags clears a stop left over from an earlier import, which would
        // otherwise end the new one at once.
        stopped = false;
        paused = false;
        worker = new Thread("LocalMusicMatchService") {
            @Override
            public void run() {
                int added = importMusics(playListId, localIds);
                Intent finished = new Intent(ACTION_FINISHED);
                // Example: added = 3 gives sucPlayListCount 1, sucMusicCountAddedToPlaylist 3,
                // failType 0 and pendingResult {1, 0}; added = 0 gives 0, 0, 0 and {0, 0}.
                finished.putExtra("sucPlayListCount", added > 0 ? 1 : 0);
                finished.putExtra("sucMusicCountAddedToPlaylist", added);
                finished.putExtra("failType", 0);
                pendingResult = new int[]{added > 0 ? 1 : 0, 0};
                broadcast(finished);
                stopSelf();
            }
        };
        // START is sent before the thread starts, so receivers get it before any PROCESS.
        broadcast(new Intent(ACTION_START));
        worker.start();
    }

    /**
     * Adds song by song, only those matched to a cloud id; returns the count added
     */
    int importMusics(long playListId, Collection<Long> localIds) {
        List<LocalMusicInfo> musics = LocalMusicManager.getInstance().queryLocalMusicsByIds(localIds);
        ArrayList<Long> trackIds = new ArrayList<Long>();
        int total = musics.size();
        // A stop ends the loop early; songs not yet reached are not looked at.
        for (int i = 0; i < total && !stopped; i++) {
            synchronized (lock) {
                // The while re-checks after each wake-up, so a spurious wake-up does not resume;
                // stopped also ends the wait.
                while (paused && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return trackIds.size();
                    }
                }
            }
            long matchId = musics.get(i).getMatchId();
            // Skips songs without a match (id 0 or below) and repeats while keeping first-seen
            // order. Example: match ids 7, 0, 7, 9 give [7, 9]. contains is a linear scan.
            if (matchId > 0 && !trackIds.contains(matchId)) {
                trackIds.add(matchId);
            }
            Intent progress = new Intent(ACTION_PROCESS);
            // Sent for every song, matched or not; after the third of ten it reads "3/10".
            progress.putExtra(Intent.EXTRA_RETURN_RESULT, (i + 1) + "/" + total);
            broadcast(progress);
        }
        // With nothing matched, no server call is made.
        if (trackIds.isEmpty()) {
            return 0;
        }
        // as 收藏到歌单 adds them (AddToPlayListActivity.AddMusicTask): to the server's playlist, then to its copy here
        LinkedHashSet<Long> streamIds = new LinkedHashSet<Long>();
        try {
            PlayList playList = ApiClient.getInstance().getPlaylistDetail(playListId);
            // The playlist is fetched first because its music count (below 1 passes true) and
            // whether it is the star playlist feed the add calls. The result counted is what
            // streamIds holds afterwards.
            Map<String, String> map = ApiClient.getInstance().addMusicToPlayList(true, trackIds, null, playListId, streamIds, playList.getMusicCount() < 1, false);
            // The local copy changes only when "state" parses above 0. A missing or non-numeric
            // state throws NumberFormatException, which the catch turns into 0.
            if (Integer.parseInt(map.get("state")) > 0) {
                AddToPlayListActivity.addMusicIdsToPlayList(playListId, streamIds, playList.isMyStarPL(), true, map.get("coverImgUrl"));
            }
        } catch (RuntimeException e) {
            return 0;
        }
        // This can differ from trackIds.size(); it is streamIds that is counted.
        return streamIds.size();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Wakes a worker waiting on lock so it sees stopped and leaves its loop; the thread is not
        // joined.
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is used only through startService.
        return null;
    }
}
