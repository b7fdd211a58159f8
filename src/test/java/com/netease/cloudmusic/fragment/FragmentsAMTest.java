package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.IdentifyActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.MyArtistActivity;
import com.netease.cloudmusic.activity.MyDownloadMusicActivity;
import com.netease.cloudmusic.activity.MyRecentMusicActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.activity.ThanksForRewardActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.DownloadDao;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Billboard;
import com.netease.cloudmusic.meta.GenericArtist;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.ArtistSubscribeTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.IdentifyResultCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.xjy.android.nova.widget.NovaRecyclerView;

/**
 * The A-M fragment families in the host activities that the program opens them in, with their callers' extras, each
 * showing what it loads: from the stand-in API server (comments, artist, MV, login, collected artists, friends'
 * timeline, charts, topics) or from the phone's own stores (local music, recent plays, downloads, identify history).
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsAMTest {
    @Rule
    public final AppSession session = new AppSession();


    private static void waitFor(Callable<Boolean> loaded) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!loaded.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static Intent intent(Class<?> host) {
        return new Intent(RuntimeEnvironment.getApplication(), host);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        return AppSession.find(manager, type);
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        return AppSession.findView(view, type);
    }

    @Test
    public void aVideoGiftsShareCardTellsHowOftenTheItemWasRewarded() throws Exception {
        session.signIn("13800000000", "123456");
        MV mv = new MV();
        mv.setId(42);
        Intent intent = intent(ThanksForRewardActivity.class).putExtra("thank_video", mv).putExtra("video_gift_id", 152)
                .putExtra("gratitude_type", 2).putExtra("need_open_animation", false);
        ThanksForRewardActivity activity = Robolectric.buildActivity(ThanksForRewardActivity.class, intent).setup().get();
        GratitudeByVideoFragment fragment = find(activity.getSupportFragmentManager(), GratitudeByVideoFragment.class);
        View video = fragment.getView();
        // the screen hands the fragment its MV 50 ms after it opens
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ((Toolbar) video.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rewarMvShare, 0);
        TextView text = (TextView) video.findViewById(R.id.shangVideoShareText);
        waitFor(() -> text.getText().length() > 0);
        assertEquals("《海边》收到了5次打赏，周二录了视频感谢大家", text.getText().toString());
        // the card's picture loads (or fails) after the text: the share ends here, not under the next test
        waitFor(() -> ReflectionHelpers.<Boolean>getField(fragment, "shareEnded"));
    }

    @Test
    public void commentScreenListsTheCommentsOfTheThread() throws Exception {
        // as the player's comment button opens a song's comments: ResourceCommentActivity.start(context, "", -1, songId, 4)
        Intent intent = intent(ResourceCommentActivity.class).putExtra("threadId", "").putExtra("creatorId", -1L)
                .putExtra("resourceId", 101L).putExtra("resourceType", 4);
        ResourceCommentActivity activity = Robolectric.buildActivity(ResourceCommentActivity.class, intent).setup().get();
        @SuppressWarnings("unchecked")
        final PagerListView<CommentListEntry> list = (PagerListView<CommentListEntry>) activity.findViewById(R.id.list);
        final List<String> comments = new ArrayList<String>();
        waitFor(() -> {
            comments.clear();
            if (list.getRealAdapter() != null) {
                for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
                    CommentListEntry entry = (CommentListEntry) list.getRealAdapter().getItem(i);
                    if (entry.getComment() != null) {
                        comments.add(entry.getComment().getContent());
                    }
                }
            }
            return !comments.isEmpty();
        });
        // the thread's seeded comment, among any that earlier tests posted to the same server
        assertTrue(comments.toString(), comments.contains("好听"));
        assertEquals("晴天", ((TextView) list.findViewById(R.id.commentResName)).getText().toString());
    }

    @Test
    public void artistPageShowsTheArtistsTopSongs() throws Exception {
        ArtistActivity activity = Robolectric.buildActivity(ArtistActivity.class, intent(ArtistActivity.class).putExtra("artistId", 11L))
                .setup().get();
        waitFor(() -> activity.getMusicList() != null && !activity.getMusicList().isEmpty());
        List<String> names = new ArrayList<String>();
        for (MusicInfo music : activity.getMusicList()) {
            names.add(music.getMusicName());
        }
        assertEquals("[晴天, 雨后]", names.toString());
        assertTrue(activity.getTitle().toString().contains("林一"));
    }

    @Test
    public void mvPageShowsTheDetailOfTheMv() throws Exception {
        // as MVActivity.start(context, mvId) passes it
        Intent intent = intent(MVActivity.class).putExtra("mvId", 41L).putExtra("selectCommentTab", false);
        MVActivity activity = Robolectric.buildActivity(MVActivity.class, intent).setup().get();
        final TextView name = (TextView) activity.findViewById(R.id.mvName);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("晴天 MV", name.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.mvPlayCount)).getText().toString().contains("7"));
        // the video's address may still be on its way: a finishing page drops it, so it can't reach the next test
        activity.finish();
    }

    @Test
    public void localMusicListsTheSongsTheScanSaved() throws Exception {
        // what the scan (FragmentStatusBar) saves for each audio file it reads
        File file = File.createTempFile("song", ".mp3");
        LocalMusicInfo song = new LocalMusicInfo();
        song.setFilePath(file.getAbsolutePath());
        song.setMusicName("本地的歌");
        song.setDuration(3000);
        song.setBitrate(128000);
        song.getAlbum().setName("本地专辑");
        Artist artist = new Artist();
        artist.setName("本地歌手");
        song.getArtists().add(artist);
        assertTrue(LocalMusicManager.getInstance().saveLocalMusic(song, false, false) != 0);

        ScanMusicActivity activity = Robolectric.buildActivity(ScanMusicActivity.class, intent(ScanMusicActivity.class)).setup().get();
        @SuppressWarnings("unchecked")
        final PagerListView<LocalMusicInfo> list = (PagerListView<LocalMusicInfo>) activity.findViewById(R.id.sdCardSongList);
        // the song saved above, among any that earlier tests left in the app's local music (its database outlives a test)
        final LocalMusicInfo[] shown = new LocalMusicInfo[1];
        waitFor(() -> {
            for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
                LocalMusicInfo row = (LocalMusicInfo) list.getRealAdapter().getItem(i);
                if ("本地的歌".equals(row.getMusicName())) {
                    shown[0] = row;
                }
            }
            return shown[0] != null;
        });
        assertEquals(file.getAbsolutePath(), shown[0].getFilePath());
        // its row's name stands in from the screen's left edge, as the other song rows'
        Rect seen = new Rect();
        assertTrue(AppSession.withText(list, "本地的歌").getGlobalVisibleRect(seen) && seen.left > 0);
    }

    @Test
    public void phoneLoginSignsInWithTheServersUserAndGoesHome() throws Exception {
        // as LoginActivity.startForCoolpadLogin opens it: the account screen, then "login" leads to the phone login
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent(LoginActivity.class).putExtra("login_type", 2))
                .setup().get();
        Fragment account = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(account instanceof LoginFragment);
        account.getView().findViewById(R.id.login).performClick();
        ShadowLooper.idleMainLooper();
        Fragment phone = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(phone instanceof CellphoneLoginFragment);
        AppSession.assertOnScreen(phone.getView().findViewById(R.id.login));
        ((TextView) phone.getView().findViewById(R.id.phoneNumber)).setText("13800000000");
        ((TextView) phone.getView().findViewById(R.id.password)).setText("123456");
        phone.getView().findViewById(R.id.login).performClick();
        waitFor(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals("测试用户", SessionManager.getInstance().getProfile().getNickname());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void recentPlaysListTheSongsThePlayerRecorded() throws Exception {
        session.signIn("13800000000", "123456");
        // what PlayService records when a song starts
        assertTrue(LocalMusicManager.getInstance().cacheMusic(ApiClient.getInstance().getMusicInfo(102L)));
        assertTrue(LocalMusicManager.getInstance().cacheMusic(ApiClient.getInstance().getMusicInfo(103L)));
        MyRecentMusicActivity activity = Robolectric.buildActivity(MyRecentMusicActivity.class, intent(MyRecentMusicActivity.class))
                .setup().get();
        @SuppressWarnings("unchecked")
        final PagerListView<MusicInfo> list = (PagerListView<MusicInfo>) activity.findViewById(R.id.pagerListview);
        waitFor(() -> list.getRealAdapter() != null && list.getRealAdapter().getCount() >= 2);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
            names.add(((MusicInfo) list.getRealAdapter().getItem(i)).getMusicName());
        }
        // newest first
        assertEquals("[海边, 雨后]", names.toString());
        // each row stands as a song row: the more button to the right of the name and "singer - album"
        AppSession.assertBeside(activity.findViewById(R.id.songNameAndInfoArea), activity.findViewById(R.id.actionBtn));
    }

    @Test
    public void myArtistsListTheArtistsTheUserCollected() throws Exception {
        session.signIn("13800000000", "123456");
        // what the artist page's collect button sends
        assertEquals(200, ApiClient.getInstance().subscribeArtists(new HashSet<Long>(Arrays.asList(12L))));
        // as MyArtistActivity.start(context, collectedCount, hasRecommend) passes them
        MyArtistActivity activity = Robolectric.buildActivity(MyArtistActivity.class, intent(MyArtistActivity.class)
                .putExtra("collected_count", 1).putExtra("has_recommend", false)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView view = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        @SuppressWarnings("unchecked")
        final NovaRecyclerView.NovaAdapter<GenericArtist, ?> adapter = (NovaRecyclerView.NovaAdapter<GenericArtist, ?>) view.getAdapter();
        // setItems puts in a new list: wait on the adapter's own
        waitFor(() -> adapter.getItems().size() > 1);
        List<GenericArtist> rows = adapter.getItems();
        // row 0 is the header that leads to the recommended artists
        assertEquals(2, rows.size());
        assertEquals("周二", rows.get(1).getName());
    }

    /** An artist collected while the artists screen says none is collected joins its list. */
    @Test
    public void anArtistCollectedOnTheEmptyArtistsScreenJoinsItsList() throws Exception {
        session.signIn("13800000000", "123456");
        MyArtistActivity activity = Robolectric.buildActivity(MyArtistActivity.class, intent(MyArtistActivity.class)
                .putExtra("collected_count", 1).putExtra("has_recommend", false)).setup().get();
        // as the recommended artists' "not interested" leaves the screen: with "empty" set
        Bundle args = new Bundle();
        args.putBoolean("empty", true);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                Fragment.instantiate(activity, MyArtistFragment.class.getName(), args)).commit();
        ShadowLooper.idleMainLooper();
        RecyclerView view = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        @SuppressWarnings("unchecked")
        final NovaRecyclerView.NovaAdapter<GenericArtist, ?> adapter = (NovaRecyclerView.NovaAdapter<GenericArtist, ?>) view.getAdapter();
        // the artist page's collect button
        new ArtistSubscribeTask(activity, ApiClient.getInstance().getArtistDetail(12), null, false).doExecute();
        waitFor(() -> adapter.getItems().size() > 1);
        assertEquals("周二", adapter.getItems().get(1).getName());
    }

    @Test
    public void downloadsListTheFinishedSongDownloads() throws Exception {
        AppConstants.initDirectories(RuntimeEnvironment.getApplication());
        // a finished song download as the download library keeps it: the song, state 2 and its file in the music folder
        File file = new File(AppConstants.MUSIC_DIR, "夜路.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        LocalMusicInfo track = new LocalMusicInfo();
        MusicInfo.copyMusicInfo(ApiClient.getInstance().getMusicInfo(104L), track);
        track.setState(2);
        track.setTime(System.currentTimeMillis());
        track.setFileName(file.getName());
        track.setCurrentfilesize(file.length());
        assertEquals(1, DownloadDao.getInstance().saveTracks(new ArrayList<LocalMusicInfo>(Arrays.asList(track)), false, null));

        // as MyDownloadMusicActivity.startWithTargetMusic passes them
        MyDownloadMusicActivity activity = Robolectric.buildActivity(MyDownloadMusicActivity.class, intent(MyDownloadMusicActivity.class)
                .putExtra("tab", 0).putExtra("TARGET_MUSIC_ID", 0L)).setup().get();
        @SuppressWarnings("unchecked")
        final PagerListView<LocalMusicInfo> list = (PagerListView<LocalMusicInfo>) activity.findViewById(R.id.downloadedMusicList);
        // the download saved above, among any that earlier tests left in the download library (its database outlives a test)
        final LocalMusicInfo[] shown = new LocalMusicInfo[1];
        waitFor(() -> {
            for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
                LocalMusicInfo row = (LocalMusicInfo) list.getRealAdapter().getItem(i);
                if ("夜路".equals(row.getMusicName())) {
                    shown[0] = row;
                }
            }
            return shown[0] != null;
        });
        assertEquals(file.getAbsolutePath(), new File(shown[0].getFilePath()).getAbsolutePath());
        // a tap on the song's row plays it: the row's tap area stands on screen
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            row = AppSession.withText(list.getChildAt(i), "夜路") != null ? list.getChildAt(i) : row;
        }
        AppSession.assertOnScreen(row.findViewById(R.id.musicListItemContainer));
    }

    @Test
    public void friendsPageShowsTheTimelineOfTracks() throws Exception {
        session.signIn("13800000000", "123456");
        // the user has answered the first-run question about matching phone contacts
        AppPreferences.getPreferences().edit().putBoolean("contactPermit", true).commit();
        // the home screen, then a tap on its Friends tab
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        activity.getViewPager().setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        FriendTrackFragment timeline = find(activity.getSupportFragmentManager(), FriendTrackFragment.class);
        @SuppressWarnings("unchecked")
        final PagerListView<UserTrack> list = (PagerListView<UserTrack>) timeline.getView().findViewById(R.id.refreshListview);
        final List<UserTrack> tracks = new ArrayList<UserTrack>();
        waitFor(() -> {
            tracks.clear();
            for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
                // the timeline keeps empty slots for its own rows
                if (list.getRealAdapter().getItem(i) != null) {
                    tracks.add((UserTrack) list.getRealAdapter().getItem(i));
                }
            }
            return !tracks.isEmpty();
        });
        // the posts of the user followed (歌单达人), among which the page sets the service's recommended entries of others
        tracks.removeIf(track -> track.getUserId() != 2L);
        assertEquals(1, tracks.size());
        assertEquals("分享单曲", tracks.get(0).getMsg());
        assertEquals("歌单达人", tracks.get(0).getUser().getNickname());
    }

    @Test
    public void chartsPageListsTheToplists() throws Exception {
        // the home screen on its Discover page, then a tap on the charts tab
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        activity.getDiscoverFragment().setCurrentIndex(3);
        ShadowLooper.idleMainLooper();
        BillboardFragment charts = find(activity.getSupportFragmentManager(), BillboardFragment.class);
        @SuppressWarnings("unchecked")
        final PagerListView<Billboard> list = findView(charts.getView(), PagerListView.class);
        final List<String> names = new ArrayList<String>();
        waitFor(() -> {
            names.clear();
            for (int i = 0; list.getRealAdapter() != null && i < list.getRealAdapter().getCount(); i++) {
                Object row = list.getRealAdapter().getItem(i);
                if (row instanceof Billboard) {
                    names.add(((Billboard) row).getName());
                }
            }
            return !names.isEmpty();
        });
        assertEquals("[新歌榜]", names.toString());
        // the official chart's row shows its top three songs beside its cover, within the row's height
        AppSession.waitFor(() -> list.findViewById(R.id.mainBillboardItemTop3Name) != null);
        TextView top = (TextView) list.findViewById(R.id.mainBillboardItemTop3Name);
        assertEquals("雨后 - 林一", top.getText().toString());
        ViewGroup row = (ViewGroup) list.findViewById(R.id.find_official_billboard_container);
        Rect at = new Rect();
        top.getDrawingRect(at);
        row.offsetDescendantRectToMyCoords(top, at);
        assertTrue(at.toString(), top.isShown() && top.getHeight() > 0 && at.bottom <= row.getHeight() && at.right <= row.getWidth());
    }

    @Test
    public void identifyHistoryListsTheRecognisedSongs() throws Exception {
        // a recognition result as the identify page keeps it
        IdentifyResultCache.saveIdentifyResults(Arrays.asList(ApiClient.getInstance().getMusicInfo(103L)));
        waitFor(() -> !IdentifyResultCache.loadIdentifyResults().isEmpty());
        IdentifyActivity activity = Robolectric.buildActivity(IdentifyActivity.class, intent(IdentifyActivity.class)).setup().get();
        activity.selectTab(1);
        ShadowLooper.idleMainLooper();
        IdentifyHistoryFragment history = find(activity.getSupportFragmentManager(), IdentifyHistoryFragment.class);
        @SuppressWarnings("unchecked")
        final PagerListView<MusicInfo> list = (PagerListView<MusicInfo>) history.getView().findViewById(R.id.pagerListview);
        waitFor(() -> list.getRealAdapter() != null && !list.getRealAdapter().isEmpty());
        // The page also starts listening when it opens, and what that recognises joins the history.
        boolean kept = false;
        for (int i = 0; i < list.getRealAdapter().getCount(); i++) {
            kept |= "海边".equals(((MusicInfo) list.getRealAdapter().getItem(i)).getMusicName());
        }
        assertTrue(kept);
    }

    @Test
    public void topicPageShowsTheTopicAndItsTracks() throws Exception {
        // as ActivityTrackActivity.startByTrackId(context, actId) passes it
        Bundle extras = new Bundle();
        extras.putSerializable(ActivityTrackActivity.TRACK_ACTIVITY_KEY, new TrackActivity(95L));
        extras.putSerializable(ActivityTrackActivity.TRACK_ACTIVITY_CREATE_KEY, false);
        ActivityTrackActivity activity = Robolectric.buildActivity(ActivityTrackActivity.class,
                intent(ActivityTrackActivity.class).putExtras(extras)).setup().get();
        @SuppressWarnings("unchecked")
        final PagerListView<UserTrack> list = (PagerListView<UserTrack>) activity.findViewById(R.id.pagerListview);
        waitFor(() -> list.getRealAdapter() != null && !list.getRealAdapter().isEmpty());
        assertEquals(1, list.getRealAdapter().getCount());
        assertEquals("分享单曲", ((UserTrack) list.getRealAdapter().getItem(0)).getMsg());
        // the topic the page was opened with by id is now the one loaded, with its title
        ActivityTrackFragment topic = (ActivityTrackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.trackActivityFragment);
        assertTrue(topic.getScrollTitle().toString(), topic.getScrollTitle().toString().contains("夏天的歌"));
        // the header's #title# and count of those taking part lie on the topic's cover
        Rect cover = new Rect(), line = new Rect();
        activity.findViewById(R.id.trackActivityImg).getGlobalVisibleRect(cover);
        for (int id : new int[]{R.id.trackActivityFirstLineInfo, R.id.trackActivitySecondLineInfo}) {
            activity.findViewById(id).getGlobalVisibleRect(line);
            assertTrue(cover + " " + line, !line.isEmpty() && cover.contains(line));
        }
    }
}
