/*
 * Queues song downloads through DownloadService and watches the job-state broadcasts until a song
 * reaches the expected state. A local receiver decodes each broadcast into id, state and reason
 * and adds them to states; awaitState polls that list. The test downloads song 101 and checks its
 * table state and md5. It enqueues the song again and expects no state change, then downloads a
 * song id that ApiClient does not serve and expects failure state 3 with reason 6.
 */
package com.netease.cloudmusic.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A song download as the app queues it (DownloadService, DownloadManager, MusicDownloadTask), from the stand-in
 * API server, with its state kept in the download tables and broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicDownloadTaskTest {
    @Rule
    public final AppSession session = new AppSession();

    /** job id, state, reason of each DOWNLOAD_STATE_CHANGE */
    private final List<long[]> states = new CopyOnWriteArrayList<long[]>();

    /**
     * enqueueMusic only records a service start; the test builds a DownloadService with that
     * intent and runs startCommand on it.
     */
    private void download(MusicInfo music) {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService.enqueueMusic(app, music);
        Intent command = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, command).create().startCommand(0, 1);
    }

    /**
     * Each pass idles the main looper, which delivers the local broadcasts, then sleeps 20 ms so
     * that the download threads can run. It fails after 20 seconds.
     */
    private void awaitState(long id, int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (long[] s : states) {
                if (s[0] == id && s[1] == state) {
                    return;
                }
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        fail("song " + id + " never reached state " + state);
    }

    @Test
    public void downloadsOnceAndRecordsFailures() throws Exception {
        ApiRequest.initUrls();
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The job_state long holds the state and the reason, which unpack splits into
                // first and second.
                Pair<Integer, Integer> state = DownloadJobState.unpack(intent.getLongExtra("job_state", 0));
                states.add(new long[]{intent.getLongExtra("job_id", 0), state.first, state.second});
            }
        }, new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE"));
        DownloadManager manager = NeteaseMusicApplication.getInstance().getDownloadManager();

        MusicInfo music = ApiClient.getInstance().getMusicInfo(101);
        music.setSp(ApiClient.getInstance().getSongPrivileges(101).get(101));
        download(music);
        awaitState(101, 2);
        LocalMusicInfo track = manager.getTrackById(101);
        assertEquals(2, track.getState());
        // Waits up to 15 seconds (15_000_000_000 ns) for the finished job to stop running.
        for (long end = System.nanoTime() + 15_000_000_000L; manager.isCurrentJobRunning() && System.nanoTime() < end; ) {
            Thread.sleep(20);
        }
        assertFalse("the finished job is still running", manager.isCurrentJobRunning());
        assertEquals(2, manager.resolveState(1, 101, null, false));
        // the served file, checked against the md5 the server gave for it
        String md5 = ApiClient.getInstance().getSongUrl(101, 128000, 0, false).getMd5();
        assertEquals(md5, NeteaseMusicUtils.getFileMd5(track.getFilePath()));

        // a song already on disk is not fetched again
        states.clear();
        download(music);
        // About 1.5 seconds of idling and sleeping give a second job time to start; no state
        // broadcast in that time means the song was not fetched.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(states.isEmpty());

        // the server has no such song: the job fails, reason 6, and the table says so
        MusicInfo missing = ApiClient.getInstance().getMusicInfo(102);
        // Reuses song 101's privileges and sets id 999, which the server has no song for.
        missing.setSp(music.getSp());
        missing.setId(999);
        download(missing);
        awaitState(999, 3);
        assertEquals(3, manager.getTrackById(999).getState());
        assertEquals(6, manager.getTrackById(999).getFailReason());
        assertFalse(states.isEmpty());
    }
}
