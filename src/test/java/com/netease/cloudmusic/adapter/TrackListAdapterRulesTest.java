/*
 * Renders rows of two list adapters with getView and checks their text and visibility. With
 * section filtering on, the album adapter treats disc() rows as headers, keeps them out of
 * getMusicList and toDataPosition, and numbers tracks by their track number; with filtering off,
 * it numbers them by position. The chart adapter shows each row's rank and how far it moved from
 * the last ranks the PlayList holds. A selected song id swaps the number for the play icon.
 */
package com.netease.cloudmusic.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.netease.cloudmusic.AppSession;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The song rows of the album page (NewTrackAdapter, with disc sections) and of the playlist and chart page
 * (PlaylistMusicAdapter, with rank changes).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterRulesTest {
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Application context from Robolectric; the adapters inflate their rows with it and the test
     * resolves string resources through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static MusicInfo song(long id, String name, int trackNo) {
        MusicInfo info = new MusicInfo();
        info.setId(id);
        info.setMusicName(name);
        info.setTrackNo(trackNo);
        return info;
    }

    /**
     * A disc header row: every header shares id -1024 and differs only by its trackCd, the label
     * the header shows.
     */
    private static MusicInfo disc(String cd) {
        MusicInfo head = new MusicInfo();
        head.setId(-1024L);
        head.setTrackCd(cd);
        return head;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void albumWithDiscsNumbersTracksPerDiscAndPlaysOnlyTracks() {
        NewTrackAdapter adapter = new NewTrackAdapter(context, 2);
        MusicInfo a = song(1, "a", 1), b = song(2, "b", 2), c = song(3, "c", 1);
        adapter.setFilterSections(true);
        adapter.replaceAll(new ArrayList<MusicInfo>(Arrays.asList(disc("1"), a, b, disc("2"), c)));

        // In [disc 1, a, b, disc 2, c], position 3 is the second header (type 0) and position 4 is
        // c (type 1).
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(1, adapter.getItemViewType(4));
        assertEquals(Arrays.asList(a, b, c), adapter.getMusicList());
        // Position 4 less the two headers above it gives 2, which is c's index in getMusicList.
        assertEquals(2, adapter.toDataPosition(4));
        assertEquals(context.getString(R.string.albumDisc, "2"), text(adapter.getView(3, null, null), R.id.leftText));
        // c shows its track number 1, not its row, so numbering restarts on each disc.
        assertEquals("1", text(adapter.getView(4, null, null), R.id.songRank));

        // the playing track shows the play icon in place of its number
        adapter.setSelectedId(3);
        View playing = adapter.getView(4, null, null);
        assertEquals(View.GONE, visibility(playing, R.id.songRank));
        assertEquals(View.VISIBLE, visibility(playing, R.id.songRankPlay));

        // one disc: no headers, rows are numbered by position
        adapter.setFilterSections(false);
        // Here row 1 is a, whose track number is 1, yet it shows 2, its position plus one.
        adapter.replaceAll(new ArrayList<MusicInfo>(Arrays.asList(c, a)));
        assertEquals("2", text(adapter.getView(1, null, null), R.id.songRank));
        assertEquals(1, adapter.toDataPosition(1));
    }

    @Test
    public void chartRowsShowHowFarEachSongMovedSinceTheLastChart() {
        PlayList chart = new PlayList();
        chart.setId(60L);
        chart.setSpecialType(10);
        MusicInfo rose = song(1, "rose", 0), same = song(2, "same", 0), fresh = song(3, "fresh", 0);
        MusicExtraInfo wasThird = new MusicExtraInfo();
        // Last ranks compare with zero-based rows: rose sits at row 0, was at 2 and shows a change
        // of 2; same sits at row 1, was at 1 and shows 0; fresh has no entry, so its change text
        // is empty.
        wasThird.lastRank = 2;
        MusicExtraInfo wasSecond = new MusicExtraInfo();
        wasSecond.lastRank = 1;
        chart.getTrackInfoMaps().put(1L, wasThird);
        chart.getTrackInfoMaps().put(2L, wasSecond);

        PlaylistMusicAdapter adapter = new PlaylistMusicAdapter(context);
        adapter.setPlayList(chart);
        adapter.setListPosition(60L, 1);
        adapter.replaceAll(new ArrayList<MusicInfo>(Arrays.asList(rose, same, fresh)));

        View first = adapter.getView(0, null, null);
        assertEquals("1", text(first, R.id.songRank));
        assertEquals("2", text(first, R.id.songRankChangeTv));
        assertEquals("0", text(adapter.getView(1, null, null), R.id.songRankChangeTv));
        assertEquals("", text(adapter.getView(2, null, null), R.id.songRankChangeTv));

        // the song playing from this chart shows the play icon instead of its rank
        adapter.setSelectedId(2);
        View playing = adapter.getView(1, null, null);
        assertEquals(View.VISIBLE, visibility(playing, R.id.songRankPlay));
        assertEquals(View.GONE, visibility(playing, R.id.songRank));
    }
}
