/*
 * Opens the playlist and album detail activities from an id extra, polls the fragment's
 * MusicListAdapter until the expected rows arrive, then checks row order and header texts. The
 * playlist test goes on to round-trip a sort change, search through the toolbar's SearchView and
 * open the song manager. Each step idles the main looper so fragment transactions and loaded data
 * reach the views before they are read.
 */
package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * The playlist and album detail pages (PlaylistDetailFragment's family) in their host activities, loading from the
 * stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailFragmentTest {
    @Rule
    public final AppSession session = new AppSession();


    /**
     * Polls until the adapter holds at least count rows or 15 s pass; callers then assert exact
     * counts, so a timeout fails there.
     */
    private static void waitForRows(MusicListAdapter<?> adapter, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (adapter.getCount() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One more idle after the loop flushes UI updates that were posted together with the last
        // rows.
        ShadowLooper.idleMainLooper();
    }

    private static String songName(MusicListAdapter<?> adapter, int position) {
        // The position is an adapter position, with no list-header offset, and the item is cast to
        // MusicInfo.
        return ((MusicInfo) adapter.getItem(position)).getMusicName();
    }

    @Test
    public void playlistPageShowsTheSongsAndCountsOfThePlaylist() throws Exception {
        // the page reads the user's local copy of the playlist, so a user is signed in first
        session.signIn("13800000000", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayListActivity.class)
                .putExtra("PL_AL_ID", 32L).putExtra("PL_SPECIAL_TYPE", 1);
        PlayListActivity activity = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        PlayListFragment fragment = activity.getPlayListFragment();
        MusicListAdapter<?> adapter = fragment.getAdapter();
        waitForRows(adapter, 3);

        assertEquals(3, adapter.getCount());
        assertEquals("雨后", songName(adapter, 0));
        assertEquals("夜路", songName(adapter, 2));
        View header = fragment.getView();
        assertEquals("夏日歌单", ((TextView) header.findViewById(R.id.musicTitle)).getText().toString());
        assertEquals("歌单达人", ((TextView) header.findViewById(R.id.musicCreatorName)).getText().toString());
        assertEquals("5", ((TextView) header.findViewById(R.id.subscribeNum)).getText().toString());

        // sorting by song name files the songs under the first letter of their pinyin: 海边 (H) before 夜路 and 雨后 (Y)
        fragment.changeSortType(1);
        long end = System.currentTimeMillis() + 10000;
        while (fragment.getSortType() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("海边", songName(adapter, 0));
        assertEquals("H", ((MusicInfo) adapter.getItem(0)).getCategoryChar());
        fragment.changeSortType(0);
        end = System.currentTimeMillis() + 10000;
        while (fragment.getSortType() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("雨后", songName(adapter, 0));

        // the search item opens the in-playlist search, which lists the songs whose name, singer or album match
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        ShadowLooper.idleMainLooper();
        PlaylistSearchFragment search = (PlaylistSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("playlistSearch");
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(activity.getToolbar().getMenu().findItem(1));
        // setQuery with submit false changes only the query text; the search results follow that
        // text.
        searchView.setQuery("周二", false);
        waitForRows(search.getAdapter(), 2);
        assertEquals(2, search.getAdapter().getCount());
        assertEquals("海边", songName(search.getAdapter(), 0));
        // popBackStackImmediate removes the search fragment at once, so the manager opens over the
        // detail page itself.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // "manage" opens the song manager over the page, holding the same songs
        fragment.onManageClick();
        ShadowLooper.idleMainLooper();
        PlayListMusicFragment manager = (PlayListMusicFragment) activity.getSupportFragmentManager().findFragmentByTag("playlistManage");
        // The adapter count minus header and footer views gives the number of song rows, which
        // must equal the page's three songs.
        assertEquals(3, manager.playListView.getAdapter().getCount() - manager.playListView.getHeaderViewsCount() - manager.playListView.getFooterViewsCount());
        // The first song sits at the position just after the headers, and it must match the detail
        // page's first row.
        assertEquals("雨后", ((MusicInfo) manager.playListView.getItemAtPosition(manager.playListView.getHeaderViewsCount())).getMusicName());
    }

    @Test
    public void albumPageShowsTheSongsOfTheAlbum() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("PL_AL_ID", 21L);
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        AlbumFragment fragment = activity.getAlbumFragment();
        MusicListAdapter<?> adapter = fragment.getAdapter();
        waitForRows(adapter, 2);

        // With two rows already waited for, an exact count of 2 also rules out extra rows.
        assertEquals(2, adapter.getCount());
        assertEquals("晴天", songName(adapter, 0));
        assertEquals("第一张", ((TextView) fragment.getView().findViewById(R.id.musicTitle)).getText().toString());
    }
}
