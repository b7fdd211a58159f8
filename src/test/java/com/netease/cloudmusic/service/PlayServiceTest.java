/*
 * Binds the play service as the app does, sends it a three-song queue through a file, then sends
 * numbered command messages through PlayHelper and waits for the matching callback codes.
 * Robolectric's MediaPlayer plays two generated WAV files and one song whose details come from
 * ApiClient, on a simulated Wi-Fi connection. Callbacks land in a blocking queue that await
 * drains, so the awaited codes must come in the order they are awaited.
 */
package com.netease.cloudmusic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.aidl.PlayControlCallback;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.aidl.PlayController;
import com.netease.cloudmusic.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlayHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The play service as the app drives it: bound, handed a song list through a file descriptor, then
 * commanded with messages; MediaPlayer (Robolectric's) plays the local files and the server's song.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * The callback adds codes from whatever thread calls it, and await takes them off with a timed
     * poll.
     */
    private final BlockingQueue<Integer> messages = new LinkedBlockingQueue<Integer>();

    private static File wav(File dir, String name) throws Exception {
        // one second of 8 kHz 8-bit mono silence
        int len = 8000;
        byte[] b = new byte[44 + len];
        byte[] head = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a'};
        System.arraycopy(head, 0, b, 0, head.length);
        // Fills in the two header sizes that depend on len, low byte first: 36 + 8000 = 8036 =
        // 0x1F64 goes into bytes 4 and 5 as 0x64, 0x1f, and 8000 = 0x1F40 goes into bytes 40 and
        // 41 as 0x40, 0x1f. Only two bytes are written, which is enough while the values stay
        // below 65536.
        b[4] = (byte) (36 + len);
        b[5] = (byte) ((36 + len) >> 8);
        b[40] = (byte) len;
        b[41] = (byte) (len >> 8);
        // 0x80 is the midpoint of unsigned 8-bit samples, so the data is silent.
        for (int i = 44; i < b.length; i++) {
            b[i] = (byte) 0x80;
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Takes codes off the queue until one equals what, idling the main looper between polls so
     * that the service's main-thread work runs. Any other codes taken along the way are discarded,
     * so a code that arrived before an earlier awaited code is lost. It fails after 15 seconds.
     */
    private void await(int what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Integer got = messages.poll(20, TimeUnit.MILLISECONDS);
            if (got != null && got == what) {
                return;
            }
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
        fail("no callback " + what);
    }

    @Test
    public void playsPausesAndSkipsThroughTheQueue() throws Exception {
        ApiRequest.initUrls();
        // on Wi-Fi, where songs may stream
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each source reports 60000 ms and a 10 ms preparation delay, whatever the file holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        File dir = Files.createTempDirectory("songs").toFile();
        // a local file, a song of the server (played from its URL), a local file
        ArrayList<MusicInfo> songs = new ArrayList<MusicInfo>();
        // The queue holds ids 1, 102 and 3, in that order.
        songs.add(new LocalMusicInfo(new MusicInfo(1000, "song1", "singer", "album", 1), wav(dir, "song1.wav").getPath()));
        MusicInfo online = ApiClient.getInstance().getMusicInfo(102);
        // Attaches song 102's entry from its privileges map to the server song.
        online.setSp(ApiClient.getInstance().getSongPrivileges(102).get(102));
        songs.add(online);
        songs.add(new LocalMusicInfo(new MusicInfo(1000, "song3", "singer", "album", 3), wav(dir, "song3.wav").getPath()));

        PlayService service = session.service(PlayService.class);
        PlayController controller = PlayController.Stub.asInterface(service.onBind(new Intent()));
        controller.registerListener(new PlayControlCallback.Stub() {
            @Override
            public void onPlayMessage(int what, int arg1, int arg2, PlayControllCallbackObject obj) {
                messages.add(what);
            }

            @Override
            public boolean isAppInForeground() {
                return false;
            }
        });
        PlayHelper helper = PlayHelper.getInstance(controller);
        // a player screen is showing
        helper.sendMessage(49, 1, 0, null);

        byte[] content = NeteaseMusicUtils.objectToBytes(songs);
        File contentFile = new File(dir, "content");
        try (FileOutputStream out = new FileOutputStream(contentFile)) {
            out.write(content);
        }
        Intent intent = new Intent();
        intent.putExtra("playType", 2);
        intent.putExtra("position", 0);
        intent.putExtra("playMode", 1);
        // Mode 1 with position 0 starts at the first song, id 1.
        helper.sendDescriptorWithIntent(null, content.length, intent, contentFile.getPath());

        // Callback 51 must come before 8; once 8 arrives, song 1 is playing with the full queue of
        // 3.
        await(51);
        await(8);
        assertEquals(1, PlayService.getPlayingMusic().getId());
        List<?> queue = PlayService.getPlayList();
        assertEquals(3, queue.size());
        assertTrue(PlayService.isPlaybackActive());

        // Message 6 is answered by callback 6, after which the player is idle.
        helper.sendMessage(6, 0, 0, null);
        await(6);
        assertTrue(PlayService.isPlayerIdle());

        // Message 4 is answered by 4 and then 8, after which the next song in order, 102 at index
        // 1, is playing from its URL.
        helper.sendMessage(4, 0, 0, null);
        await(4);
        await(8);
        assertEquals(102, PlayService.getPlayingMusic().getId());
        assertEquals(1, PlayService.getPlayingIndex());
    }
}
