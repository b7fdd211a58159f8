/*
 * Robolectric tests that sign a user in through the AppSession rule and drive the app's music jobs
 * end to end: song bytes, lyrics, likes and playlist adds, artists, MVs, radio programs, search,
 * local-file matching and upgrading, identification, the running FM and the My Music screens. Each
 * test calls the app's own tasks, services and activities, then polls with AppSession.waitFor or
 * the shown helper until the expected state appears, because the work finishes on background
 * threads and the main looper. Screens are opened through open, which runs the app's start method,
 * takes the intent it fired and builds that activity. The view-walking helpers at the end read
 * texts and positions to check what the user would see. Tests that write to shared singletons,
 * such as the local music store or the lyric folder, remove what they added.
 */
package com.netease.cloudmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.ArtistBillboardActivity;
import com.netease.cloudmusic.activity.ArtistListActivity;
import com.netease.cloudmusic.activity.IdentifyActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.MVSelectedActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.activity.SimilarRecommendActivity;
import com.netease.cloudmusic.activity.SportRadioFinishActivity;
import com.netease.cloudmusic.fragment.FriendTrackFragment;
import com.netease.cloudmusic.fragment.LocalMusicFragment;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.fragment.MyPlaylistsFragment;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.SportFmRankInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.offline.BpmMusicQueue;
import com.netease.cloudmusic.module.offline.MusicQueue;
import com.netease.cloudmusic.module.offline.OfflineMusicManager;
import com.netease.cloudmusic.module.player.datasource.HttpDataSource;
import com.netease.cloudmusic.module.player.datasource.IDataSource;
import com.netease.cloudmusic.service.LocalMusicMatchService;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.service.upgrade.LocalMusicTaskService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.AddToPlaylistTask;
import com.netease.cloudmusic.task.LocalMusicMatchTask;
import com.netease.cloudmusic.task.ArtistSubscribeTask;
import com.netease.cloudmusic.task.MvSubscribeTask;
import com.netease.cloudmusic.task.PlayResourceTask;
import com.netease.cloudmusic.task.PlaylistFetchTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.LyricLoaderManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The jobs on songs, playlists, artists, lyrics, programs and MVs, as a signed-in user does them against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class MusicJobsTest {
    /**
     * Gives each test an app session. Most tests call signIn on it before jobs that need a user.
     * The MV seek bar test and the MV search tab test run without signing in.
     */
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Fetches a path from the host named by the cloudmusic.api.host system property and returns
     * the whole body. Tests compare the app's own reads against these bytes. If the property is
     * unset, string concatenation puts the text null in the host.
     */
    private static byte[] served(String path) throws Exception {
        try (InputStream in = new URL("http://" + System.getProperty("cloudmusic.api.host") + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop. Each chunk is
            // appended in order, so the result is the body byte for byte.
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
            // The offset passed is the count of bytes copied so far, so each read picks up where
            // the last ended. After two full reads of 4096 bytes, the third read asks from offset
            // 8192.
            long read = source.read(buffer, out.size());
            // Checked before the end test below so that a failure is never taken for a normal end,
            // whatever READ_FAIL's sign. Returning null lets callers tell a failed source from an
            // empty one.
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
        session.signIn("13800000000", "123456");
        // Songs 102 and 104 must be playable. Their privileges are attached before
        // canPlayMusicOnline is asked, and HttpDataSource's bytes must equal the file served at
        // /song/<id>.wav.
        for (long id : new long[]{102, 104}) {
            MusicInfo song = ApiClient.getInstance().getMusicInfo(id);
            // getSongPrivileges returns a map keyed by song id, and the entry for the same id is
            // taken.
            song.setSp(ApiClient.getInstance().getSongPrivileges(id).get(id));
            assertTrue(song.canPlayMusicOnline());
            assertArrayEquals(served("/song/" + id + ".wav"), readAll(HttpDataSource.fromMusicInfo(song)));
        }
        // a members-only song and one sold on its own: no play for the unpaid user, and no url
        for (long id : new long[]{105, 106}) {
            MusicInfo song = ApiClient.getInstance().getMusicInfo(id);
            song.setSp(ApiClient.getInstance().getSongPrivileges(id).get(id));
            assertFalse(song.canPlayMusicOnline());
            // A getPayed of 0 is the unpaid state this test expects for both songs.
            assertEquals(0, song.getSp().getPayed());
            // readAll returns null only when the source reports READ_FAIL. So this asserts that
            // the source fails outright, not that it yields zero bytes.
            assertEquals(null, readAll(HttpDataSource.fromMusicInfo(song)));
        }
    }

    @Test
    public void lyricsLoadForTheSongs() throws Exception {
        session.signIn("13800000000", "123456");
        long user = SessionManager.getInstance().getProfile().getUserId();
        // Songs 101 and 103 each get a fresh holder and listener, so a lyric delivered for one
        // song cannot end the next song's wait.
        for (long id : new long[]{101, 103}) {
            AtomicReference<LyricInfo> loaded = new AtomicReference<>();
            LyricLoaderManager.LyricLoadListener listener = new LyricLoaderManager.LyricLoadListener() {
                @Override
                public void onLoadFailed() {
                }

                @Override
                public void onLoaded(LyricInfo lyricInfo) {
                    // Only a result that carries lyric text is kept. A delivery with a null lyric
                    // leaves the holder empty, and the wait goes on.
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
            // The assertion message is the lyric itself, so a failure prints what was actually
            // loaded. Song 101 must contain 第一句 and song 103 must contain 海边.
            assertTrue(loaded.get().getLyric(), loaded.get().getLyric().contains(id == 101 ? "第一句" : "海边"));
            // The manager is a singleton, so the listener is removed to keep it from hearing the
            // next song's load or the loads of later tests.
            LyricLoaderManager.getInstance().removeListener(listener);
        }
    }

    @Test
    public void aLongLyricKeptOnDiskLoadsWhole() throws Exception {
        session.signIn("13800000000", "123456");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            text.append(String.format("[%02d:%02d.00]海边的风吹过第%d句\n", i / 60, i % 60, i));
        }
        // the lyric as the manager keeps it once loaded: JSON in the lyric folder, named by the song's id
        LyricInfo kept = new LyricInfo();
        kept.setMusicId(102);
        kept.setLyric(text.toString());
        kept.setLyricVersion(1);
        kept.setLyricInfoType(LyricInfo.LyricInfoType.Lyric_Loaded_Or_Update);
        // The folder is made first so the save has a directory to write into. mkdirs just returns
        // false when the folder already exists.
        new File(AppConstants.LYRIC_DIR).mkdirs();
        assertTrue(JsonUtils.saveObjectToFile(kept, AppConstants.LYRIC_DIR + File.separator + 102));
        AtomicReference<LyricInfo> loaded = new AtomicReference<>();
        LyricLoaderManager.LyricLoadListener listener = new LyricLoaderManager.LyricLoadListener() {
            @Override
            public void onLoadFailed() {
            }

            @Override
            public void onLoaded(LyricInfo lyricInfo) {
                // compareAndSet keeps only the first delivery, so a later call cannot replace the
                // lyric read from the disk copy.
                loaded.compareAndSet(null, lyricInfo);
            }
        };
        LyricLoaderManager.getInstance().loadLyric(102, true, SessionManager.getInstance().getProfile().getUserId(), listener);
        // The looper is idled with no clock advance. The assertion therefore expects the disk copy
        // to arrive before the half-second delayed load could start.
        ShadowLooper.idleMainLooper();
        // The whole 600-line text must come back unchanged, with nothing cut off.
        assertEquals(text.toString(), loaded.get().getLyric());
        LyricLoaderManager.getInstance().removeListener(listener);
        // The saved file is deleted so that later tests in this JVM do not find a cached lyric for
        // song 102.
        new File(AppConstants.LYRIC_DIR, "102").delete();
    }

    @Test
    public void aSongChangedWhileItsLyricsLoadGetsOnlyItsOwnLyrics() throws Exception {
        session.signIn("13800000000", "123456");
        long user = SessionManager.getInstance().getProfile().getUserId();
        // A paused executor holds every AsyncTask until runAll is called. This lets the test
        // decide when background loads finish relative to the song change.
        PausedExecutorService pool = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        try {
            // Song 101's load has no listener. Only whether its result later leaks to the listener
            // for 103 matters.
            LyricLoaderManager.getInstance().loadLyric(101, true, user, null);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // the lyrics of 101 have come, but the player moves on to 103 before they are handed out
            pool.runAll();
            List<Long> shown = new CopyOnWriteArrayList<>();
            LyricLoaderManager.LyricLoadListener listener = new LyricLoaderManager.LyricLoadListener() {
                @Override
                public void onLoadFailed() {
                }

                @Override
                public void onLoaded(LyricInfo lyricInfo) {
                    if (lyricInfo.getLyric() != null) {
                        shown.add(lyricInfo.getMusicId());
                    }
                }
            };
            LyricLoaderManager.getInstance().loadLyric(103, true, user, listener);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // This runs song 103's load, after song 101's work has already completed.
            pool.runAll();
            AppSession.waitFor(() -> shown.contains(103L));
            // Song 101 must never reach the listener registered for 103, even though its
            // background work finished first. The message lists every id that was delivered.
            assertFalse(shown.toString(), shown.contains(101L));
            LyricLoaderManager.getInstance().removeListener(listener);
        } finally {
            // The default executor is restored in finally, so a failed assertion does not leave
            // later tests with AsyncTasks that never run.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void likesAndPlaylistAddsAreStored() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // like the song as the player's like button does, then unlike it
        MusicInfo song = ApiClient.getInstance().getMusicInfo(103);
        song.setSp(ApiClient.getInstance().getSongPrivileges(103).get(103));
        // Each task's completion code is appended. The list is a CopyOnWriteArrayList because the
        // callback may run on a thread other than the one that polls it.
        List<Integer> results = new CopyOnWriteArrayList<>();
        for (boolean like : new boolean[]{true, false}) {
            // The same task is run on the same song twice. As the loop's like flag expects, the
            // first run stars it and the second unstars it.
            new AddToPlaylistTask(app, false, (success, code, point) -> results.add(code)).doExecute(song);
            // The wait is for one result after the like and two after the unlike, since the list
            // keeps both codes.
            AppSession.waitFor(() -> results.size() == (like ? 1 : 2));
            // The latest entry is the run just finished, and it must be a positive code.
            assertTrue(results.get(results.size() - 1) > 0);
            // The phone's starred set and the server's liked ids must agree after each run.
            assertEquals(like, MusicInfo.isStarred(103));
            assertEquals(like, ApiClient.getInstance().fetchStarMusicIds().contains(103L));
        }
        // the liked-id sync sets the phone's set to the server's
        Profile.addStarMusicIds(Arrays.asList(999L));
        Intent sync = new Intent(app, PushService.class).setAction("refresh_star_music_ids");
        // Robolectric does not run a started service on its own. The service is built here with
        // the refresh intent, created and given one start command.
        org.robolectric.android.controller.ServiceController<PushService> push =
                Robolectric.buildService(PushService.class, sync).create().startCommand(0, 1);
        AppSession.waitFor(() -> MusicInfo.isStarred(101) && MusicInfo.isStarred(102) && !MusicInfo.isStarred(999));
        // the service's query loop would go on under the tests that follow (its sleeps pass at once here)
        push.destroy();

        // a new playlist, then two songs added to it from the playlist picker
        PlayList created = new PlaylistFetchTask(app).fetchPlaylists("跑步歌单").get(1);
        // The picker takes two parallel lists: the song ids 103 and 104, and a user id of 0 for
        // each.
        Intent pick = new Intent(app, AddToPlayListActivity.class).putExtra("musicIds", new ArrayList<>(Arrays.asList(103L, 104L)))
                .putExtra("userIds", new ArrayList<>(Arrays.asList(0L, 0L)));
        AddToPlayListActivity picker = Robolectric.buildActivity(AddToPlayListActivity.class, pick).setup().get();
        PagerListView list = picker.findViewById(R.id.myCreatePlayList);
        // rowOf returns -1 until the list has loaded a row for the new playlist.
        AppSession.waitFor(() -> rowOf(list, created.getId()) >= 0);
        AppSession.assertBeside(list.findViewById(R.id.playListCover), list.findViewById(R.id.playListName));
        // The click passes no row view, only the playlist's position in the list.
        list.performItemClick(null, rowOf(list, created.getId()), 0);
        // The wait ends when the server counts two songs. The order is then checked as 103
        // followed by 104.
        AppSession.waitFor(() -> ApiClient.getInstance().getPlaylistDetail(created.getId()).getMusicCount() == 2);
        assertEquals(Arrays.asList(103L, 104L), ids(ApiClient.getInstance().getPlaylistDetail(created.getId()).getMusics()));
    }

    @Test
    public void artistJobsShowTheArtistsData() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // collect an artist with its page's button: done; a stale page's button: already collected; then drop it
        Artist artist = ApiClient.getInstance().getArtistDetail(11);
        Artist stale = ApiClient.getInstance().getArtistDetail(11);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        for (Artist target : new Artist[]{artist, stale, artist}) {
            new ArtistSubscribeTask(app, target, codes::add, true).doExecute();
            // The expected count reads codes.size() itself. The first run waits for 1 and the
            // stale run for 2. During the third run the size is still 2, which gives a target of 1
            // and no match; once its code lands the size is 3, 3>2 gives 3, and the wait ends.
            AppSession.waitFor(() -> codes.size() == (target == stale ? 2 : codes.size() > 2 ? 3 : 1));
        }
        // The codes are 1 for the collect, -2 for the stale page's attempt, and 1 again. The third
        // run on the now-collected copy drops the artist, which the next line confirms.
        assertEquals(Arrays.asList(1, -2, 1), codes);
        assertFalse(artist.isSubscribed());

        // the artist page's MV and detail tabs, for two artists
        for (long id : new long[]{11, 12}) {
            ArtistActivity page = open(ArtistActivity.class, () -> ArtistActivity.start(caller(), id));
            // Tab 2 is the MV tab. Only artist 11 has an MV whose title and picture layout are
            // checked.
            page.selectTabAnimated(2, false);
            if (id == 11) {
                assertShows(page, "晴天 MV");
                AppSession.assertBeside(page.findViewById(R.id.mvImage), page.findViewById(R.id.mvTitle));
            }
            page.selectTab(3);
            // Tab 3 must show, for artist 11, 歌手 and 周二, and for artist 12, 乐队 and 林一.
            assertShows(page, id == 11 ? "歌手" : "乐队", id == 11 ? "周二" : "林一");
        }
        // the chart of the area 华语 (tab 0) ranks both by their heat; the artists of two categories
        ArtistBillboardActivity chart = open(ArtistBillboardActivity.class, () -> ArtistBillboardActivity.start(caller()));
        // shown waits until 周二 appears, then returns every visible text in tree order. The row
        // order is compared so that 林一 comes before 周二.
        List<String> rows = shown(chart, "周二");
        assertTrue(rows.toString(), rows.indexOf("林一") >= 0 && rows.indexOf("林一") < rows.indexOf("周二"));
        // No row may read the heat label followed by :0, so every artist on the chart shows some
        // heat.
        assertFalse(rows.toString(), rows.contains(app.getString(R.string.hotLevel) + ":0"));
        AppSession.assertBeside(chart.findViewById(R.id.userImg), chart.findViewById(R.id.userName));
        // Category 1001 must list 林一 but not 周二, while category 1003 lists 周二.
        ArtistListActivity singers = open(ArtistListActivity.class, () -> ArtistListActivity.start(caller(), 1001, "华语男歌手"));
        assertShows(singers, "林一");
        assertFalse(shown(singers, "林一").contains("周二"));
        // each row shows the artist's picture
        PagerListView<?> singerList = AppSession.findView(singers.getWindow().getDecorView(), PagerListView.class);
        // Item 0 of the real adapter, which excludes the list's headers, must carry a picture url
        // ending in /img/artist11.png.
        assertTrue(((Artist) singerList.getRealAdapter().getItem(0)).getImageUrl().endsWith("/img/artist11.png"));
        ArtistListActivity groups = open(ArtistListActivity.class, () -> ArtistListActivity.start(caller(), 1003, "华语组合"));
        assertShows(groups, "周二");
    }

    @Test
    public void radioProgramsPlayWithTheirRadioAndDj() throws Exception {
        session.signIn("13800000000", "123456");
        // the play service connection, as the main screen makes it once it is up; the bind the application began at its
        // start is still pending, so the connector's own retry (after 15 s on the main looper's clock) binds
        NeteaseMusicApplication.getInstance().startCoreServices();
        // Sixteen seconds of looper time run past the 15 s retry described above, so the connector
        // gets to bind.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        AppSession.waitFor(NeteaseMusicApplication.getInstance()::isPlayServiceConnected);
        for (long id : new long[]{61, 62}) {
            AtomicReference<Object> loaded = new AtomicReference<>();
            // as a program link opens it (NeteaseMusicUtils.handleUrl)
            PlayResourceTask.playProgram(caller(), id, resource -> loaded.set(resource == null ? "none" : resource), null, true);
            AppSession.waitFor(() -> loaded.get() != null);
            Program program = (Program) loaded.get();
            assertEquals("午夜电台", program.getRadio().getName());
            assertEquals("歌单达人", program.getDj().getNickname());
            // The cover doc id is the program id plus 1000: 1061 for program 61 and 1062 for
            // program 62.
            assertEquals(id + 1000, program.getCoverDocId());
            // the play service plays it from its source
            AppSession.waitFor(() -> PlayService.getPlayingProgram() != null && PlayService.getPlayingProgram().getId() == id
                    && PlayService.isPlaybackActive());
            // The music the service reports as playing is the program's main song.
            assertEquals(program.getMainSong().getId(), PlayService.getPlayingMusic().getId());
        }
    }

    @Test
    public void mvJobsShowQualitiesFilterAndCollect() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // the MV page's quality window lists each MV's resolutions
        for (long id : new long[]{41, 42}) {
            MVActivity page = open(MVActivity.class, () -> MVActivity.start(caller(), id));
            View window = page.findViewById(R.id.mv_quality_window);
            List<String> qualities = new ArrayList<>();
            // The list is cleared and refilled on each poll, so the final list holds one pass over
            // the window and not several passes appended together.
            AppSession.waitFor(() -> {
                qualities.clear();
                allTexts(window, qualities);
                return !qualities.isEmpty();
            });
            // MV 41 must offer 240P, 480P and 720P in that order, and MV 42 only the first two.
            assertEquals(id == 41 ? Arrays.asList("240P", "480P", "720P") : Arrays.asList("240P", "480P"), qualities);
        }
        // collect an MV, then drop it
        MV mv = ApiClient.getInstance().getMv(41);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // The same task is run twice on one MV. Run 1 collects it, so it is subscribed afterward,
        // and run 2 drops it.
        for (int i = 1; i <= 2; i++) {
            new MvSubscribeTask(app, mv, codes::add, false).doExecute();
            // done is a final copy of i, since a lambda cannot capture the changing loop variable.
            int done = i;
            AppSession.waitFor(() -> codes.size() == done);
            // Both the collect and the drop must report code 1.
            assertEquals(Integer.valueOf(1), codes.get(i - 1));
            assertEquals(i == 1, mv.isSubscribed());
        }
        // the MV filter (the MV channel's 全部 tab as its link opens it), by area: 港台, then 内地, of all types
        MVSelectedActivity selected = open(MVSelectedActivity.class, () -> MVSelectedActivity.startWithTab(caller(), true));
        // Tab 2 of the MV channel holds the filter, and its view is the root that every lookup
        // below searches.
        View filter = selected.getTabFragment(2).getView();
        AppSession.waitFor(() -> findText(filter, "港台") != null);
        for (String area : new String[]{"港台", "内地"}) {
            // For each area: pick the area, pick every type, and press the finish button, which
            // together apply the filter.
            findText(filter, area).performClick();
            findText(filter, "全部类型").performClick();
            findText(filter, app.getString(R.string.mvSelectFinish)).performClick();
            List<String> wanted = area.equals("港台") ? Arrays.asList("夜路 MV", "海边 MV") : Arrays.asList("晴天 MV", "雨后 MV");
            AppSession.waitFor(() -> {
                List<String> names = new ArrayList<>();
                allTexts(filter.findViewById(R.id.filterMvList), names);
                // retainAll keeps only the four known MV titles, dropping headings and labels.
                // equals then compares just which MVs are listed and in what order.
                names.retainAll(Arrays.asList("晴天 MV", "海边 MV", "雨后 MV", "夜路 MV"));
                return names.equals(wanted);
            });
        }
    }

    /** The MV's seek bar, dragged while the bar shows: its refresh leaves the thumb under the finger. */
    @Test
    public void mvSeekBarStaysUnderTheFingerWhileDragged() throws Exception {
        MVActivity page = open(MVActivity.class, () -> MVActivity.start(caller(), 41));
        VideoView video = AppSession.findView(page.getWindow().getDecorView(), VideoView.class);
        // The test goes on only once the VideoView reports playing, so the player has started
        // before its length is set.
        AppSession.waitFor(video::isPlaying);
        // the host plays no video: the player's length, as a prepared player gives it
        Shadows.shadowOf(video).setDuration(200000);
        View bar = page.findViewById(R.id.mediaController);
        // the bar's play button pauses the MV and shows the bar
        AppSession.findView(bar, ImageView.class).performClick();
        SeekBar seek = AppSession.findView(bar, SeekBar.class);
        // Both events share the down time t, and the move comes 50 ms after it.
        long t = SystemClock.uptimeMillis();
        // The finger goes down at a quarter of the bar's width and moves to half. Progress 500 at
        // the half-way point means a maximum of 1000.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 4f, 1, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, seek.getWidth() / 2f, 1, 0));
        assertEquals(500, seek.getProgress());
        // A second of looper time lets the bar's timed refresh run. Progress still at 500 shows
        // that the refresh did not move the thumb away from the finger.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(500, seek.getProgress());
    }

    /**
     * Collects the text of every non-empty TextView under view, depth first and in child order.
     * Views that are not shown are included, unlike texts below, which prunes hidden subtrees.
     */
    private static void allTexts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                allTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * A depth-first search for the first TextView whose whole text equals the given text. Hidden
     * views are searched too, and the result is null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void runningFmCachesThePlayableSongsAndPicksThemByTempo() throws Exception {
        session.signIn("13800000000", "123456");
        // the running FM's offline cache, as the setting turns it on: the songs the user may play, with their tempo
        OfflineMusicManager offline = OfflineMusicManager.getInstance();
        // its run ends with a status other than downloading, as the sport FM's pages hear it: the cache is whole then
        AtomicReference<Integer> ended = new AtomicReference<>();
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with the downloading status are ignored, and any other status is
                // kept. An intent with no status extra reads as 0.
                if (intent.getIntExtra("status", 0) != OfflineMusicManager.STATUS_DOWNLOADING) {
                    ended.set(intent.getIntExtra("status", 0));
                }
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(progress,
                new IntentFilter("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC_PROGRESS"));
        offline.enableAndStart();
        AppSession.waitFor(() -> ended.get() != null);
        // The receiver is unregistered so that later runs of the offline manager in this JVM do
        // not write to this test's holder.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(progress);
        List<Long> held = new ArrayList<>();
        for (MusicInfo song : offline.getOfflineMusicList()) {
            held.add(song.getId());
        }
        // The list is sorted so the check does not depend on the order in which the manager keeps
        // its songs.
        java.util.Collections.sort(held);
        // Exactly the five ids 101 to 104 and 108 must be cached.
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 108L), held);
        // offline, the queue picks the cached song whose tempo suits the runner's: 150 海边, 172 夜路
        for (long[] wanted : new long[][]{{150, 103}, {172, 104}}) {
            // A new queue is made for each case, so one pick cannot affect the next.
            BpmMusicQueue queue = new BpmMusicQueue(offline.getOfflineMusicList());
            // The third argument is the runner's tempo from the pair. The callback does nothing,
            // because the pick is read right away through getCurrent.
            queue.update(true, 0, (int) wanted[0], new MusicQueue.QueueCallback() {
                @Override
                public void onLoaded(List<MusicInfo> musics) {
                }

                @Override
                public void onError() {
                }
            });
            // A tempo of 150 must pick song 103 and a tempo of 172 must pick song 104.
            assertEquals(wanted[1], queue.getCurrent().getId());
        }
        // once every cached song has been run to, the queue starts over rather than running dry
        BpmMusicQueue queue = new BpmMusicQueue(offline.getOfflineMusicList());
        // Eight picks is more than the five cached songs, so at least three picks come after every
        // song has been played once.
        for (int played = 0; played < 8; played++) {
            queue.update(false, 150, 150, new MusicQueue.QueueCallback() {
                @Override
                public void onLoaded(List<MusicInfo> musics) {
                }

                @Override
                public void onError() {
                }
            });
            // The message names how many songs had been played when the queue came up empty.
            assertTrue("a song after " + played + " played", queue.getCurrent() != null);
            // advance moves past the current song, so the next update must find another song or
            // start over.
            queue.advance();
        }
    }

    @Test
    public void searchAndRecommendationsShowWhatSuits() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // a singer searched for: the singer as the best match, the first song, and under 更多 the singer's other songs
        for (String[] wanted : new String[][]{{"林一", "晴天", "雨后"}, {"周二", "海边", "夜路"}}) {
            SearchActivity search = open(SearchActivity.class, () -> SearchActivity.startWithKeyword(caller(), wanted[0]));
            assertShows(search, wanted[1]);
            // the best match's row: the singer's picture, 歌手：<singer> beside it
            View best = AppSession.withText(search.getWindow().getDecorView(), app.getString(R.string.menuViewArtistInfo, wanted[0]));
            // The picture is looked up two levels above that text, so the picture and the text
            // come from the same row.
            AppSession.assertBeside(((View) best.getParent().getParent()).findViewById(R.id.image), best);
            List<String> rows = shown(search, wanted[1]);
            // Before 更多 is pressed, the singer is shown but the third song is not.
            assertTrue(rows.toString(), rows.contains(wanted[0]) && !rows.contains(wanted[2]));
            // the song's row: its name over "singer - album", its more button beside them
            View row = AppSession.withText(search.getWindow().getDecorView(), wanted[1]);
            // Climbs from the song's text to the list row itself, which is the view whose parent
            // is the list.
            while (!(row.getParent() instanceof android.widget.AbsListView)) {
                row = (View) row.getParent();
            }
            AppSession.assertBeside(row.findViewById(R.id.songNameAndInfoArea), row.findViewById(R.id.actionBtn));
            // 更多 is found by its formatted resource text and pressed, which must bring the
            // singer's other song into view.
            findText(search.getWindow().getDecorView(), app.getString(R.string.moreSearchSimilar, wanted[0])).performClick();
            assertShows(search, wanted[2]);
        }
        // the radios tab: the radios the keyword names, with their DJ
        SearchActivity radios = open(SearchActivity.class, () -> SearchActivity.startWithKeyword(caller(), "午夜"));
        // The fifth tab holds the radio results.
        radios.selectTab(radios.tabFifth);
        assertShows(radios, "午夜电台", "歌单达人");
        // a keyword that names nothing says so
        SearchActivity none = open(SearchActivity.class, () -> SearchActivity.startWithKeyword(caller(), "zzqxw"));
        // The no-result message is formatted with the keyword itself.
        assertShows(none, app.getString(R.string.noSearchResult, "zzqxw"));
        // what suits a song: the playlists that hold it and the songs near it
        SimilarRecommendActivity sunny = open(SimilarRecommendActivity.class, () -> SimilarRecommendActivity.start(caller(), 101));
        assertShows(sunny, "雨后");
        SimilarRecommendActivity beach = open(SimilarRecommendActivity.class, () -> SimilarRecommendActivity.start(caller(), 103));
        // Song 103's page must show a near song, 夜路, and a playlist that holds it, 夏日歌单.
        assertShows(beach, "夜路", "夏日歌单");
    }

    @Test
    public void theMvTabShowsTheMvsFoundTwoARow() throws Exception {
        SearchActivity search = open(SearchActivity.class, () -> SearchActivity.startWithKeyword(caller(), "海"));
        search.selectTabAnimated(search.tabMv, false);
        assertShows(search, "海边 MV", "海风 MV");
        View first = AppSession.withText(search.getWindow().getDecorView(), "海边 MV");
        // The two MV titles sit side by side, which is the two-a-row layout.
        AppSession.assertBeside(first, AppSession.withText(search.getWindow().getDecorView(), "海风 MV"));
        // The duration 00:03 must appear on the cards.
        assertShows(search, "00:03");
        // a tap on the cover opens the MV
        ((View) first.getParent()).findViewById(R.id.mvCover).performClick();
        // The activity that was started must carry mvId 42, so the first card, 海边 MV, is MV 42. A
        // missing extra reads 0.
        assertEquals(42L, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getLongExtra("mvId", 0));
    }

    @Test
    public void localFilesMatchOnlyTheSongsTheyAre() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // three files the scan found: one tagged as a song the server has and of its length (3 s), one it has not, and
        // one of that song's tags but another length
        List<LocalMusicInfo> files = new ArrayList<>();
        // Each row holds a name, a singer and a duration in ms. 3000 ms is the 3 s song length,
        // and 215000 ms is 3 min 35 s.
        for (String[] tags : new String[][]{{"海边", "周二", "3000"}, {"haibian", "<unknown>", "215000"}, {"夜路", "周二", "215000"}}) {
            LocalMusicInfo file = new LocalMusicInfo();
            // Each file is given a real temporary path, so the stored entry points at an existing
            // file.
            file.setFilePath(java.io.File.createTempFile("file", ".mp3").getAbsolutePath());
            file.setMusicName(tags[0]);
            file.setDuration(Integer.parseInt(tags[2]));
            Artist singer = new Artist();
            singer.setName(tags[1]);
            file.getArtists().add(singer);
            // A nonzero return means the store took the file. The id read later through getId
            // identifies each entry.
            assertTrue(LocalMusicManager.getInstance().saveLocalMusic(file, false, false) != 0);
            files.add(file);
        }
        AtomicReference<Boolean> updated = new AtomicReference<>();
        // The task's callback stores whether anything was updated. null until then, which is what
        // the wait below tests.
        new LocalMusicMatchTask(app, (result, context) -> updated.set(result)).doExecute(files);
        AppSession.waitFor(() -> updated.get() != null);
        assertTrue(updated.get());
        // The first file matches song 103, because its tags and length agree with it.
        assertEquals(103, LocalMusicManager.getInstance().getLocalMusicById(files.get(0).getId()).getMatchId());
        LocalMusicInfo unknown = LocalMusicManager.getInstance().getLocalMusicById(files.get(1).getId());
        assertEquals("haibian", unknown.getMusicName());
        // An unmatched file keeps its own name and has a match id of 0 or less.
        assertTrue(unknown.getMatchId() <= 0);
        // it keeps its own length, so a full scan keeps it (one under a minute is dropped)
        LocalMusicInfo longer = LocalMusicManager.getInstance().getLocalMusicById(files.get(2).getId());
        assertTrue(longer.getMatchId() <= 0);
        assertEquals(215000, longer.getDuration());
        // the local music store outlives the test in this JVM: it is left without the three files
        LocalMusicManager.getInstance().deleteMusicIds(Arrays.asList(files.get(0).getId(), files.get(1).getId(), files.get(2).getId()), false);
    }

    @Test
    public void theArtistsTopSongsAreManagedTogether() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        ArtistActivity page = open(ArtistActivity.class, () -> ArtistActivity.start(caller(), 11));
        assertShows(page, "晴天");
        // Both the tab bar and the header background must be on screen before the manage page is
        // opened.
        AppSession.waitFor(() -> onScreen(page.findViewById(R.id.tabLayout)) && onScreen(page.findViewById(R.id.artistBackground)));
        // the top songs' manage page: each song ticked in turn, then added to a playlist
        page.showInfoFragment();
        ShadowLooper.idleMainLooper();
        com.netease.cloudmusic.fragment.ArtistSongListFragment manage = AppSession.find(page.getSupportFragmentManager(),
                com.netease.cloudmusic.fragment.ArtistSongListFragment.class);
        PagerListView<?> list = AppSession.findView(manage.getView(), PagerListView.class);
        List<Long> songs = new ArrayList<>();
        // Only the data rows are visited. Headers are skipped at the start and footers by the
        // count at the end.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            songs.add(((MusicInfo) list.getItemAtPosition(i)).getId());
            // The click needs the row's child view, found by subtracting the first visible
            // position from the adapter position.
            list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
            // Each tick is settled on the main looper before the next row is clicked.
            ShadowLooper.idleMainLooper();
        }
        // At least two songs must be ticked, so the check below covers a real multi-song
        // selection.
        assertTrue(songs.size() >= 2);
        android.view.MenuItem selectAll = AppSession.findView(manage.getView(), android.support.v7.widget.Toolbar.class).getMenu()
                .findItem(R.id.menuSelectedAll);
        // With every song ticked, the select-all item reads as cancel-all. A missing item gives
        // null here, so the assertion fails instead of throwing.
        assertEquals(app.getString(R.string.localMusicAllCancel), selectAll == null ? null : selectAll.getTitle().toString());
        page.findViewById(R.id.addToPlayListTextBtn).performClick();
        Intent pick = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(AddToPlayListActivity.class.getName(), pick.getComponent().getClassName());
        // The picker must receive the ticked song ids, in list order.
        assertEquals(songs, pick.getSerializableExtra("musicIds"));
    }

    @Test
    public void theLocalMusicMatchesAScannedSongAndGetsItsLyricAndCover() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // a file the scan found, tagged as a song the server has
        LocalMusicInfo file = new LocalMusicInfo();
        file.setFilePath(java.io.File.createTempFile("file", ".mp3").getAbsolutePath());
        file.setMusicName("夜路");
        // the song's length
        file.setDuration(3000);
        Artist singer = new Artist();
        singer.setName("周二");
        file.getArtists().add(singer);
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(file, false, false) != 0);
        AppPreferences.setNeedScanLocalMusicForNewUser(false);

        // the local music screen has the match service match it, started as the system starts it
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScanMusicActivity scan = AppSession.open(caller, ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // The match service's intent is taken from those the app started. The service is then
        // built, created and given one start command.
        Robolectric.buildService(LocalMusicMatchService.class, started(app, LocalMusicMatchService.class)).create().startCommand(0, 1);
        // The file must end up matched to song 104, through its name, singer and 3 s length.
        AppSession.waitFor(() -> LocalMusicManager.getInstance().getLocalMusicById(file.getId()).getMatchId() == 104);

        // 获取词图 fetches the matched song's lyric and album cover
        scan.getShareBitmap();
        Robolectric.buildService(LocalMusicTaskService.class, started(app, LocalMusicTaskService.class)).create().startCommand(0, 1);
        TextView result = scan.findViewById(R.id.localMusicMatchDoneToast);
        // The wait ends when the result text equals the hint formatted with a count of 1.
        AppSession.waitFor(() -> app.getString(R.string.getLIResultHint, 1).equals(result.getText().toString()));
        String cover = ApiClient.getInstance().getMusicDetail(104).getAlbum().getImage();
        // The cover is cached at the path ImageUrlUtils derives from its url. A nonzero length
        // shows the download finished.
        assertTrue(new java.io.File(ImageUrlUtils.getCachePathByUrl(cover)).length() > 0);
        LocalMusicManager.getInstance().deleteMusicIds(Arrays.asList(file.getId()), false);
    }

    @Test
    public void aLyricAndCoverFetchLostToTheNetworkGoesOnWithTheSameSong() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        LocalMusicInfo file = new LocalMusicInfo();
        file.setFilePath(java.io.File.createTempFile("file", ".mp3").getAbsolutePath());
        file.setMusicName("夜路");
        file.setDuration(3000);
        Artist singer = new Artist();
        singer.setName("周二");
        file.getArtists().add(singer);
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(file, false, false) != 0);
        AppPreferences.setNeedScanLocalMusicForNewUser(false);
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScanMusicActivity scan = AppSession.open(caller, ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        Robolectric.buildService(LocalMusicMatchService.class, started(app, LocalMusicMatchService.class)).create().startCommand(0, 1);
        AppSession.waitFor(() -> LocalMusicManager.getInstance().getLocalMusicById(file.getId()).getMatchId() == 104);
        String cover = ApiClient.getInstance().getMusicDetail(104).getAlbum().getImage();
        // The cached cover is deleted first, so the final length check shows it was fetched after
        // the network came back.
        new java.io.File(ImageUrlUtils.getCachePathByUrl(cover)).delete();

        // 获取词图, and the network is gone by the time the fetch starts: it pauses
        scan.getShareBitmap();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the outage.
        android.net.NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // With no active network, the fetch that the service starts next cannot reach the server.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildService(LocalMusicTaskService.class, started(app, LocalMusicTaskService.class)).create().startCommand(0, 1);
        TextView control = scan.findViewById(R.id.controlBtn);
        // The control button's text turning to the resume string shows that the fetch paused.
        AppSession.waitFor(() -> app.getString(R.string.goon).equals(control.getText().toString()));

        // back on Wi-Fi, 继续 fetches the song that was waiting
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        control.performClick();
        // The resumed work arrives as a fresh start of the task service, which must be run by hand
        // like the first one.
        Robolectric.buildService(LocalMusicTaskService.class, started(app, LocalMusicTaskService.class)).create().startCommand(0, 1);
        TextView result = scan.findViewById(R.id.localMusicMatchDoneToast);
        AppSession.waitFor(() -> app.getString(R.string.getLIResultHint, 1).equals(result.getText().toString()));
        assertTrue(new java.io.File(ImageUrlUtils.getCachePathByUrl(cover)).length() > 0);
        LocalMusicManager.getInstance().deleteMusicIds(Arrays.asList(file.getId()), false);
    }

    @Test
    public void songsAddedFromLocalMusicLeadToMyMusic() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // a scanned file already matched to the server's song 104
        LocalMusicInfo file = new LocalMusicInfo();
        file.setFilePath(java.io.File.createTempFile("file", ".mp3").getAbsolutePath());
        file.setMusicName("夜路");
        file.setRealMatchId(104);
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(file, false, false) != 0);
        AppPreferences.setNeedScanLocalMusicForNewUser(false);

        // 添加到歌单: the playlist picked (31) comes back and the match service adds the song to it
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScanMusicActivity scan = AppSession.open(caller, ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // Called with an empty id list, this only fires the picker. The test then hands the
        // picker's result back itself.
        AddToPlayListActivity.start(scan, 1, new ArrayList<Long>(), null);
        // The result comes back as OK, carrying playlist 31 in EXTRA_RETURN_RESULT and the file's
        // id as musicIds.
        Shadows.shadowOf(scan).receiveResult(Shadows.shadowOf(scan).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_RETURN_RESULT, 31L).putExtra("musicIds", new ArrayList<Long>(Arrays.asList(file.getId()))));
        Intent start = started(app, LocalMusicMatchService.class);
        // Other starts of the match service may be queued ahead. Calls continue until the intent
        // with action start, and started throws if the queue runs out.
        while (!"start".equals(start.getAction())) {
            start = started(app, LocalMusicMatchService.class);
        }
        Robolectric.buildService(LocalMusicMatchService.class, start).create().startCommand(0, 1);

        // the link under 本地歌曲匹配成功 says where it goes, and goes to My Music
        TextView link = scan.findViewById(R.id.localMusicMatchDoneToast2);
        // The link is shown only once matching and the playlist add are done, so the checks that
        // follow wait on it.
        AppSession.waitFor(link::isShown);
        // the server's playlist holds it too
        assertEquals(104L, ApiClient.getInstance().getPlaylistDetail(31).getMusics().get(0).getId());
        assertEquals(app.getString(R.string.localMusicMatchGoMyMusic), link.getText().toString());
        AppSession.assertOnScreen(link);
        link.performClick();
        Intent next = Shadows.shadowOf(scan).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        LocalMusicManager.getInstance().deleteMusicIds(Arrays.asList(file.getId()), false);
    }

    @Test
    public void aScannedSongIsUpgradedOnceItsSoundNamesIt() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // a file the scan found, with no match: the server's song 104, under tags of its own
        java.io.File path = java.io.File.createTempFile("file", ".wav");
        byte[] wav = served("/song/104.wav");
        java.nio.file.Files.write(path.toPath(), wav);
        LocalMusicInfo file = new LocalMusicInfo();
        file.setFilePath(path.getAbsolutePath());
        file.setMusicName("track01");
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(file, false, false) != 0);
        // the phone's decoder hands on the file's samples (Robolectric's extractor and codec stand in for it)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path.getAbsolutePath()),
                android.media.MediaFormat.createAudioFormat("audio/raw", 8000, 1), Arrays.copyOfRange(wav, 44, wav.length));
        // The decoder copies each input buffer to output unchanged, with 4096-byte buffers.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AppPreferences.setNeedScanLocalMusicForNewUser(false);

        // 免费升级 on the local music screen: the file is identified by its sound and upgraded
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScanMusicActivity scan = AppSession.open(caller, ScanMusicActivity.class, () -> ScanMusicActivity.launch(caller, 0));
        // Passing null asks the local music fragment to upgrade, and the task service is then run
        // by hand on the intent it started.
        AppSession.find(scan.getSupportFragmentManager(), LocalMusicFragment.class).upgradeQualityMusic(null);
        Robolectric.buildService(LocalMusicTaskService.class, started(app, LocalMusicTaskService.class)).create().startCommand(0, 1);
        // The result is a MaterialDialog with a custom view. Other dialogs shown first do not end
        // the wait.
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null);
        TextView result = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.upgradeSuccessInfo);
        // The success text must be the resource formatted with 1, for the one upgraded file.
        assertEquals(app.getString(R.string.localMusicUpgradeMusicSuccessInfo, 1), result.getText().toString());
        LocalMusicManager.getInstance().deleteMusicIds(Arrays.asList(file.getId()), false);
    }

    /** The next intent that the app started the service with. */
    private static Intent started(NeteaseMusicApplication app, Class<?> service) {
        // Takes queued service starts in order and discards those for other services until one for
        // this class. Each intent taken is gone, so repeated calls move forward through the queue.
        for (Intent intent = Shadows.shadowOf(app).getNextStartedService(); intent != null; intent = Shadows.shadowOf(app).getNextStartedService()) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    @Test
    public void identificationNamesTheSongThatPlaysNearTheMicrophone() throws Exception {
        session.signIn("13800000000", "123456");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // what the microphone hears: a song of the server playing (its tone, over and over), then a quiet room; the
        // page stays open from one identification to the next
        IdentifyActivity page = null;
        // Song 103, then song 101, then 0, which stands for a silent room.
        for (long id : new long[]{103, 101, 0}) {
            // The silence is 44 zero header bytes plus 16000 zero sample bytes. Only the bytes
            // after the header are ever read.
            byte[] wav = id == 0 ? new byte[44 + 16000] : served("/song/" + id + ".wav");
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                private int position;

                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        // Reads the samples after the 44-byte header in a loop. position wraps by
                        // modulo of the sample count, so the microphone never runs out.
                        data[offset + i] = wav[44 + (position++ % (wav.length - 44))];
                    }
                    // The full requested size is always reported, as if the recording never
                    // paused.
                    return size;
                }
            });
            if (page == null) {
                page = open(IdentifyActivity.class, () -> IdentifyActivity.start(caller()));
            } else {
                // Back from the result to the prompt, and the microphone tapped again
                page.onBackPressed();
                page.findViewById(R.id.identifyBtn).performClick();
            }
            assertShows(page, id == 103 ? "海边" : id == 101 ? "晴天" : app.getString(R.string.failRetryIdentify));
            // A failed identification leaves the mic on screen, and a found song shows its name
            // view.
            AppSession.assertOnScreen(page.findViewById(id == 0 ? R.id.mic : R.id.identifyMusicName));
            // The page stays open across identifications, so each round reuses it.
            assertFalse(page.isFinishing());
        }
        // The source is cleared so later tests do not hear this one's audio.
        ShadowAudioRecord.clearSource();
        page.finish();
    }

    @Test
    public void myMusicListsTheUsersPlaylists() throws Exception {
        // the DJ's own playlist, and the liked-songs playlist every user has
        session.signIn("13900000000", "654321");
        NeteaseMusicApplication app = (NeteaseMusicApplication) RuntimeEnvironment.getApplication();
        // SELECT_PAGE_INDEX 1 opens the main screen on My Music.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("SELECT_PAGE_INDEX", 1)).setup().get();
        // the user goes to Discover and back to My Music
        main.selectTab(0);
        ShadowLooper.idleMainLooper();
        main.selectTab(1);
        assertShows(main, "夏日歌单", app.getString(R.string.iStarMusic));
        // on screen in My Music's own list (shown, with a height, inside the window); and a tab on, the friends' feed shows its posts so
        View myMusic = AppSession.find(main.getSupportFragmentManager(), MyMusicFragment.class).getView().findViewById(R.id.myMusicList);
        // Both playlists must lie wholly inside the window within My Music's own list, not merely
        // exist in the view tree.
        AppSession.waitFor(() -> onScreen(main, myMusic, "夏日歌单") && onScreen(main, myMusic, app.getString(R.string.iStarMusic)));
        main.selectTabAnimated(2, false);
        // The feed fragment and its view may not exist yet. Until they do the check reads null and
        // onScreen returns false, so the wait simply goes on.
        AppSession.waitFor(() -> {
            FriendTrackFragment feed = AppSession.find(main.getSupportFragmentManager(), FriendTrackFragment.class);
            View posts = feed != null && feed.getView() != null ? feed.getView().findViewById(R.id.refreshListview) : null;
            // a post's row: its poster's name, its text and the song it shares
            return onScreen(main, posts, "歌单达人") && onScreen(main, posts, "分享单曲") && onScreen(main, posts, "晴天");
        });
    }

    @Test
    public void thePlaylistsMenuStandsItsItemsInRowsAFingerCanTap() throws Exception {
        session.signIn("13800000000", "123456");
        // The controller is kept so the screen can be paused, stopped and destroyed at the end.
        org.robolectric.android.controller.ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SELECT_PAGE_INDEX", 1)).setup();
        MainActivity main = page.get();
        View myMusic = AppSession.find(main.getSupportFragmentManager(), MyMusicFragment.class).getView().findViewById(R.id.myMusicList);
        AppSession.waitFor(() -> onScreen(main, myMusic, main.getString(R.string.iStarMusic)));
        // the ⋮ of 创建的歌单: its menu's items (创建新歌单, 歌单管理) each stand in a row 52dp high
        myMusic.findViewById(R.id.myMusicSectionOverflowBtn).performClick();
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu's rows are taken from the first ListView in the dialog's window.
        ViewGroup items = AppSession.findView(menu.getWindow().getDecorView(), android.widget.ListView.class);
        View manage = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // Only rows with the menu-item id are checked, which skips any header or divider
            // children.
            if (item.getId() == R.id.bs_list_item) {
                // 52dp is converted to pixels with the screen density. At a density of 2, for
                // example, each row must be at least 104 px high.
                assertTrue("a menu row " + item.getHeight() + "px high", item.getHeight() >= 52 * main.getResources().getDisplayMetrics().density);
                // manage becomes the row that holds the 歌单管理 text. Rows without it leave manage
                // unchanged.
                manage = AppSession.withText(item, main.getString(R.string.menu_my_music_manage_playlist)) != null ? item : manage;
            }
        }
        // 歌单管理 opens the user's created playlists
        manage.performClick();
        // Tapping the item must also dismiss the menu.
        assertFalse(menu.isShowing());
        AppSession.waitFor(() -> AppSession.find(main.getSupportFragmentManager(), MyPlaylistsFragment.class) != null);
        // closed, so that My Music's list kept for the playlist picker goes with it
        page.pause().stop().destroy();
    }

    @Test
    public void aRunsSummaryShowsTheCaloriesBurnt() throws Exception {
        session.signIn("13800000000", "123456");
        // ten minutes run to two songs, as the running FM ends it: 1500 steps burn 60 kcal, 500 steps 20
        for (int[] run : new int[][]{{1500, 60}, {500, 20}}) {
            // The single rank entry is 晴天 by 林一 at 150.
            ArrayList<SportFmRankInfo> ranks = new ArrayList<>(Arrays.asList(new SportFmRankInfo("晴天", "林一", 150)));
            // The run started ten minutes ago, with the step count from the pair and songs 101 and
            // 102. Both cases give one kcal per 25 steps: 1500/60 and 500/20.
            SportRadioFinishActivity summary = open(SportRadioFinishActivity.class, () -> SportRadioFinishActivity.start(caller(),
                    System.currentTimeMillis() - 600000, run[0], new ArrayList<>(Arrays.asList(101L, 102L)), ranks, false));
            TextView calories = summary.findViewById(R.id.calories);
            // The calories view's text starts with the number followed by a newline, such as 60
            // and then a newline for the first run.
            AppSession.waitFor(() -> calories.getText().toString().startsWith(run[1] + "\n"));
        }
    }

    /**
     * Built lazily once per test instance. JUnit makes a new instance for each test method, so
     * each test gets its own caller screen.
     */
    private android.app.Activity caller;

    /** The screen the jobs are started from. */
    private android.app.Activity caller() {
        if (caller == null) {
            caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        }
        return caller;
    }

    /**
     * Runs the app's start method, takes the activity intent it fired, checks that it targets cls,
     * and builds that activity through its full setup. A start that fires nothing leaves the
     * intent null, and getComponent then fails.
     */
    private static <T extends android.app.Activity> T open(Class<T> cls, Runnable starter) {
        starter.run();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void texts(View view, List<String> out) {
        // A view that is not shown ends the walk for its whole subtree. This is what separates
        // texts from allTexts.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts the screen shows once one of them is the text wanted (or after 15 s). */
    private static List<String> shown(android.app.Activity activity, String wanted) throws InterruptedException {
        List<String> texts = new ArrayList<String>();
        // A 15-second wall-clock deadline. Each pass idles the main looper, rereads the screen and
        // sleeps 50 ms, giving background work time to land.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            texts.clear();
            texts(activity.getWindow().getDecorView(), texts);
            if (texts.contains(wanted)) {
                break;
            }
            Thread.sleep(50);
        }
        // On timeout, the texts from the last pass are returned, so callers can print what was
        // actually shown.
        return texts;
    }

    /** Shown, with a height, inside the window. */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect returns false when no part of the view is visible.
        return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static void assertShows(android.app.Activity activity, String... wanted) throws InterruptedException {
        // Each text gets its own wait of up to 15 s, checked in the order given.
        for (String text : wanted) {
            List<String> texts = shown(activity, text);
            assertTrue(text + " not in " + texts, texts.contains(text));
        }
    }

    /** Whether a view under root shows the text, with a height, inside the screen's window. */
    private static boolean onScreen(android.app.Activity activity, View root, String text) {
        // A null or hidden root returns false, which also prunes the search below hidden parents.
        if (root == null || !root.isShown()) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            // The position is in window coordinates, and the view must lie wholly within the decor
            // view. For example, a 100 px-high view at y 1250 in a 1280 px window fails, since
            // 1350 is more than 1280.
            int[] at = new int[2];
            root.getLocationInWindow(at);
            View window = activity.getWindow().getDecorView();
            return root.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                    && at[0] + root.getWidth() <= window.getWidth() && at[1] + root.getHeight() <= window.getHeight();
        }
        // The loop condition also tests for a ViewGroup, so a leaf that does not hold the text
        // falls through to false.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (onScreen(activity, ((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every adapter position, headers included, and skips rows that are not playlists.
     * Returns -1 when no playlist has the id.
     */
    private static int rowOf(PagerListView list, long playlistId) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof PlayList && ((PlayList) row).getId() == playlistId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the song ids in list order, so order matters when comparing with a list of expected
     * ids.
     */
    private static List<Long> ids(List<MusicInfo> songs) {
        List<Long> ids = new ArrayList<>();
        for (MusicInfo song : songs) {
            ids.add(song.getId());
        }
        return ids;
    }
}
