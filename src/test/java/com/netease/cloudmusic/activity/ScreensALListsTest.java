package com.netease.cloudmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.ConcertListFragment;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.ui.PagerListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.stream.Collectors;

/**
 * The collection and list screens: collected MVs, curated playlists, daily songs, the cloud drive, an artist's
 * concerts, another user's private listening ranking and the playlist categories, each filled
 * from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensALListsTest extends ScreensALSupport {

    private static int rows(View list) {
        return ((PagerListView<?>) list).getRealAdapter().getCount();
    }

    /** Touches the middle of a word on the screen, as a finger does: what lies under it there takes the tap. */
    private static void touch(View word) {
        AppSession.assertOnScreen(word);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            word.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + word.getWidth() / 2f, at[1] + word.getHeight() / 2f, 0));
        }
    }

    /** The daily songs' manage button says 管理, and a tap on that word opens the song manager. */
    @Test
    public void dailySongsManageButtonHasItsWord() throws Exception {
        session.signIn("13800000000", "123456");
        DailyRcmdMusicActivity daily = open(DailyRcmdMusicActivity.class, () -> DailyRcmdMusicActivity.launch(caller));
        waitFor(() -> daily.getDailyRcmdMusicFragment().getAdapter().getCount() > 0);
        touch(AppSession.withText(daily.findViewById(R.id.playAllArea), daily.getString(R.string.manage)));
        waitFor(() -> daily.getString(R.string.selectedMusicCount, 0).contentEquals(daily.getTitle()));
    }

    /** The artist's top songs say 一键收藏 and 管理: a tap on the one hands them all to the add-to-playlist screen, on the other opens their manager. */
    @Test
    public void artistTopSongsCollectAllHasItsWord() throws Exception {
        session.signIn("13800000000", "123456");
        ArtistActivity page = open(ArtistActivity.class, () -> ArtistActivity.start(caller, 11L));
        View root = page.getWindow().getDecorView();
        waitFor(() -> AppSession.withText(root, "晴天") != null && AppSession.withText(root, page.getString(R.string.collectAll)) != null);
        for (int word : new int[]{R.string.collectAll, R.string.manage}) {
            touch(AppSession.withText(root, page.getString(word)));
            ShadowLooper.idleMainLooper();
        }
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
        assertNotNull(pick);
        assertEquals(AddToPlayListActivity.class.getName(), pick.getComponent().getClassName());
        assertNotNull(AppSession.find(page.getSupportFragmentManager(), com.netease.cloudmusic.fragment.ArtistSongListFragment.class));
    }

    /** An album's manage button says 管理, and a tap on that word opens the album's song manager. */
    @Test
    public void albumManageButtonHasItsWord() throws Exception {
        session.signIn("13800000000", "123456");
        AlbumActivity album = open(AlbumActivity.class, () -> AlbumActivity.start(caller, 21L));
        View header = album.findViewById(R.id.playAllArea);
        waitFor(() -> header.isShown() && AppSession.withText(header, album.getString(R.string.manage)) != null);
        touch(AppSession.withText(header, album.getString(R.string.manage)));
        waitFor(() -> album.getSupportFragmentManager().findFragmentByTag("AlbumManageFragment") != null);
    }

    /** In an album's songs, 晴天 (MV 41) shows its MV mark, a touch on which opens that MV; 雨后, with no MV, shows none. */
    @Test
    public void albumSongsMvMarkShowsAndOpensTheMv() throws Exception {
        session.signIn("13800000000", "123456");
        AlbumActivity album = open(AlbumActivity.class, () -> AlbumActivity.start(caller, 21L));
        View root = album.getWindow().getDecorView();
        waitFor(() -> AppSession.withText(root, "晴天") != null && AppSession.withText(root, "雨后") != null);
        android.widget.ImageView mark = (android.widget.ImageView) ((View) AppSession.withText(root, "晴天").getParent().getParent().getParent()).findViewById(R.id.mvIcon);
        assertNotNull(mark.getDrawable());
        touch(mark);
        // the view takes a touch's click on the main thread after the finger lifts
        waitFor(() -> org.robolectric.Shadows.shadowOf(album).peekNextStartedActivity() != null);
        android.content.Intent mv = org.robolectric.Shadows.shadowOf(album).getNextStartedActivity();
        assertEquals(MVActivity.class.getName(), mv.getComponent().getClassName());
        assertEquals(41L, mv.getLongExtra("mvId", 0));
        assertEquals(View.GONE, ((View) AppSession.withText(root, "雨后").getParent().getParent().getParent()).findViewById(R.id.mvIcon).getVisibility());
    }

    /** The cloud drive's header says 播放全部 beside its count and 管理 at its end: a tap on the one plays the songs, on the other opens their manager. */
    @Test
    public void cloudDrivePlayAllHeaderHasItsWords() throws Exception {
        session.signIn("13800000000", "123456");
        MyPrivateCloudActivity cloud = open(MyPrivateCloudActivity.class, () -> MyPrivateCloudActivity.launch(caller));
        View root = cloud.getWindow().getDecorView();
        waitFor(() -> AppSession.withText(root, cloud.getString(R.string.playAll)) != null && AppSession.withText(root, cloud.getString(R.string.playAll)).isShown());
        View header = (View) AppSession.withText(root, cloud.getString(R.string.playAll)).getParent();
        touch(AppSession.withText(header, cloud.getString(R.string.playAll)));
        // the cloud's three songs go to the player
        waitFor(() -> PlayService.getPlayList().stream().map(SimpleMusicInfo::getMusicName).sorted().collect(Collectors.joining(",")).equals("晴天,海边,雨后"));
        touch(AppSession.withText(header, cloud.getString(R.string.manage)));
        waitFor(() -> cloud.getString(R.string.selectedCount, 0).contentEquals(cloud.getTitle()));
    }

    @Test
    public void listScreensShowWhatTheServerHolds() throws Exception {
        session.signIn("13800000000", "123456");

        // the user collects MV 41: 我的MV lists it alone
        assertEquals(1, ApiClient.getInstance().subscribeMv(41));
        CollectedMVListActivity mvs = open(CollectedMVListActivity.class, () -> CollectedMVListActivity.launch(caller));
        ListView mvList = (ListView) mvs.findViewById(R.id.collectedMvList);
        waitFor(() -> rows(mvList) > 0);
        assertEquals(1, rows(mvList));
        assertEquals("晴天 MV", ((MV) ((PagerListView<?>) mvList).getRealAdapter().getItem(0)).getName());
        AppSession.assertBeside(mvList.findViewById(R.id.mvCover), mvList.findViewById(R.id.mvName));

        // the high-quality playlists (of the tag "all"), and the tags to choose from
        CreamPlaylistActivity cream = open(CreamPlaylistActivity.class, () -> CreamPlaylistActivity.start(caller));
        View creamList = cream.findViewById(R.id.pagerListview);
        waitFor(() -> rows(creamList) > 0 && !cream.getTagsEntries().isEmpty());
        assertEquals(1, rows(creamList));
        TextView creamName = (TextView) creamList.findViewById(R.id.creamPlaylistName);
        assertTrue(creamName.getText().toString().endsWith("夏日歌单"));
        assertTrue(creamName.isShown() && creamName.getHeight() > 0 && creamName.getGlobalVisibleRect(new Rect()));
        AppSession.assertBeside(creamList.findViewById(R.id.creamPlaylistCover), creamName);

        DailyRcmdMusicActivity daily = open(DailyRcmdMusicActivity.class, () -> DailyRcmdMusicActivity.startWithTargetMusic(caller, 103L));
        // the store's songs the user may play: not the two fee songs nor the one taken off for its copyright
        waitFor(() -> daily.getDailyRcmdMusicFragment().getAdapter().getCount() == 5);
        assertEquals("晴天", ((MusicInfo) daily.getDailyRcmdMusicFragment().getAdapter().getItem(0)).getMusicName());

        ConcertInfoListActivity concerts = open(ConcertInfoListActivity.class, () -> ConcertInfoListActivity.start(caller, 11L));
        Fragment concertList = concerts.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(concertList instanceof ConcertListFragment);
        assertEquals(11L, concertList.getArguments().getLong(ConcertInfoListActivity.EXTRA_ARTIST_ID));

        // another user's ranking that is not public shows the privacy notice
        ListenMusicRankActivity other = open(ListenMusicRankActivity.class, () -> ListenMusicRankActivity.start(caller, 2L, "歌单达人", false));
        assertEquals(View.VISIBLE, other.findViewById(R.id.profileListenRankLimit).getVisibility());
        assertTrue(other.getTitle().toString().contains("歌单达人"));

        ClassSelectActivity classes = open(ClassSelectActivity.class, () -> ClassSelectActivity.start(caller));
        View tagList = classes.findViewById(R.id.classification_tags_list);
        waitFor(() -> rows(tagList) == 3);
        // each category row lists the tags under it
        assertNotNull(((PagerListView<?>) tagList).getRealAdapter().getView(0, null, (ViewGroup) tagList));

        // the signed-in user blocks user 2: the blacklist shows user 2 alone
        assertEquals(200, ApiClient.getInstance().getSongCount(2L));
        BlacklistActivity blacklist = open(BlacklistActivity.class, () -> BlacklistActivity.start(caller));
        View blockedList = blacklist.findViewById(R.id.blacklist);
        waitFor(() -> rows(blockedList) == 1);
        assertEquals(2L, ((Profile) ((PagerListView<?>) blockedList).getRealAdapter().getItem(0)).getUserId());
    }
}
