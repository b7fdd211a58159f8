/*
 * A single instance owns one worker thread per run. The thread builds its song list once in start,
 * then waits on lock while paused, and stops early if cancelled. setPaused both wakes the worker
 * and mirrors the pause flag to prefs, so a later process can offer to continue. When the loop
 * ends, finish stores the totals and the result flag in prefs before broadcasting them, which lets
 * showResult replay them later.
 */
package com.netease.cloudmusic.service.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LyricLoaderManager;
import com.netease.cloudmusic.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the missing lyrics and album covers of the matched local songs, one song at a time on a worker thread.
 * The run can be paused (by the user or when the network is lost) and continued, also after the
 * process restarts (the state is kept in prefs). The screens follow it through the local broadcasts
 * GET_IMAGE_LYRIC_ACTION (GET_IMAGE_LYRIC_TYPE: the command) and GET_IMAGE_LYRIC_PROGRESS_ACTION.
 */
public class ImageLyricManager {

    /**
     * Commands received from the service, which are also sent back out as the GET_IMAGE_LYRIC_TYPE
     * extra of the broadcasts.
     */
    public enum ImageLyricCommand {
        GET_IL_START, GET_IL_RESUME, GET_IL_CONTINUE, GET_IL_CONTINUE_FROM_INTERUPT, GET_IL_RESULT,
        GET_IL_PAUSE_FROM_INTERUPT, GET_IL_NETWORK_PAUSE, GET_IL_CONTROL_PAUSE, GET_IL_CANCEL, GET_IL_COMPLETE
    }

    public static final String ACTION = "GET_IMAGE_LYRIC_ACTION";
    public static final String ACTION_PROGRESS = "GET_IMAGE_LYRIC_PROGRESS_ACTION";

    private static ImageLyricManager instance;

    private final Context context;
    /**
     * Monitor shared by setPaused and the worker loop; pause changes are made under it so the
     * notifyAll cannot be missed.
     */
    private final Object lock = new Object();
    private Thread worker;
    private volatile boolean paused;
    private volatile boolean cancelled;
    /**
     * Counters for the current run; total is fixed in start, while complete and success only grow
     * on the worker thread.
     */
    private int total;
    private int complete;
    private int success;

    private ImageLyricManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ImageLyricManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLyricManager(context);
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return NeteaseMusicApplication.getInstance().getSharedPreferences("local_music_image_lyric", Context.MODE_PRIVATE);
    }

    /** A run is going on (not paused). */
    public static boolean isRunning() {
        ImageLyricManager manager = instance;
        // Reads the static instance without locking; a paused worker that is still alive counts as
        // not running.
        return manager != null && manager.worker != null && manager.worker.isAlive() && !manager.paused;
    }

    /** A run was paused, or stopped by the end of the process, and can be continued. */
    public static boolean isPaused() {
        return prefs().getBoolean("paused", false);
    }

    /** A run ended and its result has not been shown yet. */
    public static boolean hasResult() {
        return prefs().getBoolean("result", false);
    }

    public void handleCommand(ImageLyricCommand command) {
        switch (command) {
            case GET_IL_START:
                start();
                break;
            case GET_IL_CONTROL_PAUSE:
            case GET_IL_NETWORK_PAUSE:
                // User pauses and network pauses behave the same way here; only the broadcast
                // command differs.
                setPaused(true);
                broadcast(command);
                break;
            case GET_IL_CONTINUE:
            case GET_IL_CONTINUE_FROM_INTERUPT:
                // If no worker is alive, for example after the process restarted while prefs still
                // say paused, a new run starts and rebuilds its list from scratch.
                if (worker == null || !worker.isAlive()) {
                    start();
                } else {
                    setPaused(false);
                }
                broadcast(command);
                break;
            case GET_IL_CANCEL:
                // cancelled is set before the pause is cleared, so the woken worker sees it and
                // breaks; finish then broadcasts GET_IL_CANCEL, so nothing is broadcast here.
                cancelled = true;
                setPaused(false);
                break;
            default:
                broadcast(command);
                break;
        }
    }

    /** Tells a screen that opens what is going on. */
    public void resume() {
        // Replays the current state and progress to a screen that has just opened.
        broadcast(paused ? ImageLyricCommand.GET_IL_CONTROL_PAUSE : ImageLyricCommand.GET_IL_RESUME);
        broadcastProgress();
    }

    /** The screen was away when the run ended: shows the result now. */
    public void showResult() {
        SharedPreferences prefs = prefs();
        Intent intent = new Intent(ACTION);
        intent.putExtra("GET_IMAGE_LYRIC_TYPE", ImageLyricCommand.GET_IL_RESULT);
        intent.putExtra("GET_IMAGE_LYRIC_PROGRESS_TOTAL", prefs.getInt("total", 0));
        intent.putExtra("GET_IMAGE_LYRIC_PROGRESS_SUCCESS", prefs.getInt("success", 0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The saved totals come from the last finish, and the flag is cleared so the result is
        // shown only once.
        prefs.edit().putBoolean("result", false).apply();
    }

    /** A paused run left by an earlier process. */
    public void pauseFromInterrupt() {
        broadcast(ImageLyricCommand.GET_IL_PAUSE_FROM_INTERUPT);
    }

    public void clearResult() {
        prefs().edit().putBoolean("result", false).putBoolean("paused", false).apply();
    }

    private void setPaused(boolean pause) {
        synchronized (lock) {
            paused = pause;
            lock.notifyAll();
        }
        // Saved after the notify, so isPaused stays true across a process restart until something
        // clears it.
        prefs().edit().putBoolean("paused", pause).apply();
    }

    private void start() {
        // A second start while a run is alive does nothing, so there is never more than one
        // worker.
        if (worker != null && worker.isAlive()) {
            return;
        }
        cancelled = false;
        setPaused(false);
        prefs().edit().putBoolean("result", false).apply();
        final List<LocalMusicInfo> musics = new ArrayList<LocalMusicInfo>();
        for (LocalMusicInfo music : LocalMusicManager.getInstance().queryLocalMusics(false, null)) {
            // A song is picked only if it is matched (id above 0) and lacks either a local lyric
            // or a cached cover file for its album image.
            if (music.getMatchId() > 0 && (!LyricLoaderManager.getInstance().hasLocalLyric(music.getMatchId())
                    || !new File(ImageUrlUtils.getCachePathByUrl(music.getAlbum().getImage())).exists())) {
                musics.add(music);
            }
        }
        total = musics.size();
        complete = 0;
        success = 0;
        broadcast(ImageLyricCommand.GET_IL_START);
        worker = new Thread("ImageLyricManager") {
            @Override
            public void run() {
                long userId = SessionManager.getInstance().getUserId();
                for (int i = 0; i < musics.size(); i++) {
                    LocalMusicInfo music = musics.get(i);
                    synchronized (lock) {
                        // The loop rechecks its condition, so spurious wakeups do not matter;
                        // cancelling ends the wait even while paused.
                        while (paused && !cancelled) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                // An interrupt ends the thread without calling finish, so no
                                // result is stored for that run.
                                return;
                            }
                        }
                    }
                    if (cancelled) {
                        break;
                    }
                    if (NetworkUtils.getNetworkType() == 0) {
                        setPaused(true);
                        broadcast(ImageLyricCommand.GET_IL_NETWORK_PAUSE);
                        // Stepping i back makes the next pass reach the same song again and wait
                        // there; e.g. if the network drops at i = 4, i becomes 3, the loop moves
                        // to 4 and blocks until continued.
                        i--;
                        continue;
                    }
                    boolean lyric = LyricLoaderManager.ensureLyric(music.getMatchId(), false, userId > 0, 0);
                    boolean cover = false;
                    try {
                        // the cover of the matched song, where the local lists look for it
                        String image = ApiClient.getInstance().getMusicDetail(music.getMatchId()).getAlbum().getImage();
                        cover = FrescoImageHelper.downloadImage(image, new File(ImageUrlUtils.getCachePathByUrl(image)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // A song counts as a success if at least one of the lyric or the cover was
                    // obtained.
                    if (lyric || cover) {
                        success++;
                    }
                    complete++;
                    broadcastProgress();
                }
                finish();
            }
        };
        worker.start();
    }

    private void finish() {
        prefs().edit().putBoolean("paused", false).putBoolean("result", true)
                .putInt("total", total).putInt("success", success).apply();
        Intent intent = new Intent(ACTION);
        // Total and success are sent with both outcomes, so a cancelled run still reports partial
        // counts.
        intent.putExtra("GET_IMAGE_LYRIC_TYPE", cancelled ? ImageLyricCommand.GET_IL_CANCEL : ImageLyricCommand.GET_IL_COMPLETE);
        intent.putExtra("GET_IMAGE_LYRIC_PROGRESS_TOTAL", total);
        intent.putExtra("GET_IMAGE_LYRIC_PROGRESS_SUCCESS", success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcast(ImageLyricCommand command) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("GET_IMAGE_LYRIC_TYPE", command);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastProgress() {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra("GET_IMAGE_LYRIC_PROGRESS_TOTAL", total);
        intent.putExtra("GET_IMAGE_LYRIC_PROGRESS_COMPLETE", complete);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
