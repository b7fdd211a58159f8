/*
 * Builds queues with BasePlayList.create from numbered songs and checks which class each mode
 * number picks, where a queue starts, how order mode wraps, that shuffle repeats no song within a
 * pass, and that updating or removing songs keeps the current song.
 */
package com.netease.cloudmusic.module.player.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.cloudmusic.meta.MusicInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Play modes as PlayService builds them: 1 in order, 2 shuffle, 3 single loop, 4 list loop.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayListModesTest {

    /**
     * Ids run from 1 to count, so list index i holds id i + 1.
     */
    private static List<MusicInfo> songs(int count) {
        List<MusicInfo> list = new ArrayList<MusicInfo>();
        for (int i = 1; i <= count; i++) {
            list.add(new MusicInfo(i));
        }
        return list;
    }

    @Test
    public void modesPickTheirQueue() {
        assertTrue(BasePlayList.create(songs(3), 1, null) instanceof OrderPlayList);
        assertTrue(BasePlayList.create(songs(3), 2, null) instanceof ShufflePlayList);
        assertTrue(BasePlayList.create(songs(3), 3, null) instanceof SingleLoopPlayList);
        assertTrue(BasePlayList.create(songs(3), 4, null) instanceof ListLoopPlayList);
        // An unknown mode, 9 here, falls back to the in-order queue.
        assertTrue(BasePlayList.create(songs(3), 9, null) instanceof OrderPlayList);
    }

    @Test
    public void orderStartsAtTheChosenSongAndWrapsBothWays() {
        List<MusicInfo> list = songs(3);
        // The queue starts at the last song, id 3. peekNext shows id 1 without moving, next wraps
        // forward to 1, and previous wraps back to 3 and then steps to 2.
        SongPlayList queue = BasePlayList.create(list, 1, list.get(2));
        assertEquals(3, queue.getCurrent().getId());
        assertEquals(1, queue.peekNext().getId());
        assertEquals(3, queue.getCurrent().getId());
        assertEquals(1, queue.next().getId());
        assertEquals(3, queue.previous().getId());
        assertEquals(2, queue.previous().getId());
    }

    @Test
    public void listLoopKnowsWhenThePassEnds() {
        List<MusicInfo> list = songs(2);
        ListLoopPlayList queue = (ListLoopPlayList) BasePlayList.create(list, 4, list.get(0));
        // With two songs and the current one at index 0, the next index is 1. After next moves to
        // index 1, the next index wraps to 0, which marks the end of the pass.
        assertEquals(1, queue.getNextIndex());
        queue.next();
        assertEquals(0, queue.getNextIndex());
    }

    @Test
    public void shufflePlaysEverySongOncePerPass() {
        List<MusicInfo> list = songs(6);
        SongPlayList queue = BasePlayList.create(list, 2, list.get(0));
        Set<Long> heard = new HashSet<Long>();
        // The starting song and five next calls make six picks, and six distinct ids mean that no
        // song repeated.
        heard.add(queue.getCurrent().getId());
        for (int i = 1; i < 6; i++) {
            heard.add(queue.next().getId());
        }
        assertEquals(6, heard.size());
    }

    @Test
    public void shuffleKeepsTheCurrentSongWhenTheTwoSongsBeforeItAreQueuedAgain() {
        List<MusicInfo> list = songs(6);
        SongPlayList queue = BasePlayList.create(list, 2, list.get(0));
        MusicInfo second = queue.next();
        MusicInfo third = queue.next();
        // After three next calls, the fourth song of the pass is current.
        MusicInfo current = queue.next();
        // the two songs played just before the current one are queued to play next
        List<MusicInfo> again = new ArrayList<MusicInfo>();
        // The copies are new objects that carry the same ids as the played songs.
        again.add(new MusicInfo(second.getId()));
        again.add(new MusicInfo(third.getId()));
        queue.updateItems(again);
        assertEquals(current.getId(), queue.getCurrent().getId());
    }

    @Test
    public void removingASongKeepsTheCurrentOne() {
        List<MusicInfo> list = songs(4);
        SongPlayList queue = BasePlayList.create(list, 1, list.get(2));
        // From [1, 2, 3, 4] with id 3 current at index 2, removing id 1 returns the current id 3,
        // moves its index to 1 and leaves 3 songs.
        assertEquals(3, queue.removeSong(new MusicInfo(1)).getId());
        assertEquals(1, queue.getIndex());
        assertEquals(3, queue.size());
    }
}
