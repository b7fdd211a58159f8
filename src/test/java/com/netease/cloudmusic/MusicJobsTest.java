package com.netease.cloudmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.module.player.datasource.HttpDataSource;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.LyricLoaderManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The jobs on songs, playlists, artists, lyrics, programs and MVs, as a signed-in user does them against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private void signIn() throws Exception {
        // TODO until AppSession's sign-in lands: the app's login call itself
        assertEquals(200, ApiClient.getInstance().login("13800000000", "123456"));
    }

    private static byte[] served(String path) throws Exception {
        try (InputStream in = new URL("http://" + System.getProperty("cloudmusic.api.host") + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Reads the whole source from 0 as MediaPlayer's data source does; null when the source fails. */
    private static byte[] readAll(IDataSource source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            long read = source.read(buffer, out.size());
            if (read == IDataSource.READ_FAIL) {
                return null;
            }
            if (read <= 0) {
                break;
            }
            out.write(buffer, 0, (int) read);
        }
        source.close();
        return out.toByteArray();
    }

    @Test
    public void onlineSongsGetTheirBytesAndFeeSongsStayUnpaid() throws Exception {
        signIn();
        for (long id : new long[]{102, 104}) {
            MusicInfo song = ApiClient.getInstance().getMusicInfo(id);
            song.setSp(ApiClient.getInstance().getSongPrivileges(id).get(id));
            assertTrue(song.canPlayMusicOnline());
            assertArrayEquals(served("/song/" + id + ".wav"), readAll(HttpDataSource.fromMusicInfo(song)));
        }
        // a members-only song and one sold on its own: no play for the unpaid user, and no url
        for (long id : new long[]{105, 106}) {
            MusicInfo song = ApiClient.getInstance().getMusicInfo(id);
            song.setSp(ApiClient.getInstance().getSongPrivileges(id).get(id));
            assertFalse(song.canPlayMusicOnline());
            assertEquals(0, song.getSp().getPayed());
            assertEquals(null, readAll(HttpDataSource.fromMusicInfo(song)));
        }
    }

    @Test
    public void lyricsLoadForTheSongs() throws Exception {
        signIn();
        long user = SessionManager.getInstance().getProfile().getUserId();
        for (long id : new long[]{101, 103}) {
            AtomicReference<LyricInfo> loaded = new AtomicReference<>();
            LyricLoaderManager.LyricLoadListener listener = new LyricLoaderManager.LyricLoadListener() {
                @Override
                public void onLoadFailed() {
                }

                @Override
                public void onLoaded(LyricInfo lyricInfo) {
                    if (lyricInfo.getLyric() != null) {
                        loaded.set(lyricInfo);
                    }
                }
            };
            LyricLoaderManager.getInstance().loadLyric(id, true, user, listener);
            // the manager starts its load after half a second, so that only the last of quick song changes loads
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            AppSession.waitFor(() -> loaded.get() != null);
            assertEquals(id, loaded.get().getMusicId());
            assertTrue(loaded.get().getLyric(), loaded.get().getLyric().contains(id == 101 ? "第一句" : "海边"));
            LyricLoaderManager.getInstance().removeListener(listener);
        }
    }
}
