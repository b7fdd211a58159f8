/*
 * Plays songs in random order by keeping a list of shuffled passes over items and a position
 * (pass, song) inside them, while the inherited index follows the same song's place in items.
 * Stepping past the end of the last pass appends a new pass that avoids starting with the song
 * just played; stepping back from the very first song wraps to the last pass and marks the queue
 * as looped. New songs are shuffled into the unplayed part of the current and later passes, and
 * removed songs are taken out of every pass. setPosition moves the pass position and resyncs index
 * through setCurrent.
 */
package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ShufflePlayList extends SongPlayList {
    /**
     * Which pass in groups holds the current song, or Integer.MIN_VALUE when there is none;
     * songIndex is the song's place within that pass.
     */
    private int groupIndex;
    // Each group is one shuffled pass over the songs
    private List<List<MusicInfo>> groups = new ArrayList();
    /**
     * Set by a committed backward wrap from the first song of the first pass; the next forward
     * step past the end of the last pass then returns to the first pass instead of appending one,
     * and a committed step clears it.
     */
    private boolean looped;
    private int songIndex;

    @Override
    protected void onQueueChanged() {
        // Logging only; the catch keeps a failure here, such as a null entry in the pass, from
        // breaking the queue change that called it.
        try {
            super.onQueueChanged();
            Iterator<MusicInfo> it = currentGroup().iterator();
            while (it.hasNext()) {
                MusicInfo next = it.next();
                NeteaseMusicUtils.log("IPlayerList", (Object) (">>>>>>integer:" + next.getMusicName()));
            }
            StringBuilder sb = new StringBuilder(">>>>>>");
            sb.append(" curIndex:").append(this.index).append(" curMusic:").append(getCurrent() == null ? "null" : getCurrent().getMusicName()).append("cuX:").append(this.groupIndex).append("cuY:").append(this.songIndex);
            NeteaseMusicUtils.log("IPlayerList", (Object) sb.toString());
        } catch (Throwable ignored) {
        }
    }

    public ShufflePlayList(List<MusicInfo> list, MusicInfo musicInfo) {
        // The first pass is built from the same list setItems stored and starts with musicInfo at
        // position (0, 0); an empty list leaves no pass and no current song.
        setItems(list);
        initShuffle(list, musicInfo);
        onQueueChanged();
    }

    public void initShuffle(List<MusicInfo> list, MusicInfo musicInfo) {
        this.looped = false;
        if (list == null || list.size() <= 0) {
            setPosition(Integer.MIN_VALUE, Integer.MIN_VALUE);
            return;
        }
        this.groups.add(createShuffledGroup(list, musicInfo, false, null));
        setPosition(0, 0);
    }

    private void setPosition(int group, int song) {
        synchronized (this) {
            if (group == Integer.MIN_VALUE || song == Integer.MIN_VALUE) {
                // force is true, so index is updated in both cases: to Integer.MIN_VALUE for no
                // position, otherwise to the song's place in items found by id.
                setCurrent(null, true);
            } else {
                setCurrent(this.groups.get(group).get(song), true);
            }
            this.groupIndex = group;
            this.songIndex = song;
        }
    }

    @Override
    public List<MusicInfo> updateItems(List<MusicInfo> list) {
        synchronized (this) {
            if (list == null || list.size() == 0) {
                return this.items;
            }
            ArrayList removed = new ArrayList();
            ArrayList added = new ArrayList();
            // Songs already queued are moved rather than duplicated; removed receives their old
            // copies, which are dropped from every pass, and added receives the songs actually
            // inserted.
            super.insertAfterCurrent(list, removed, added);
            removeItemsFromGroups(removed);
            if (added == null || added.size() == 0) {
                return this.items;
            }
            // Each pass from the current one onward receives the new songs; without a current pass
            // it starts at pass 0.
            for (int group = this.groupIndex == Integer.MIN_VALUE ? 0 : this.groupIndex; group < this.groups.size(); group++) {
                // The current pass keeps its songs up to the current one in place; a later pass
                // keeps only its first song in place.
                int startIndex = group == this.groupIndex ? this.songIndex : 0;
                boolean isCurrentGroup = group == this.groupIndex;
                // Only the current pass puts the first new song next and finds songIndex again
                // after the shuffle.
                List<MusicInfo> shuffled = buildShuffledGroup(added, this.groups.get(group), startIndex, isCurrentGroup, isCurrentGroup);
                if (shuffled.size() > 0) {
                    this.groups.get(group).clear();
                    this.groups.get(group).addAll(shuffled);
                    if (this.groupIndex == Integer.MIN_VALUE || this.songIndex == Integer.MIN_VALUE) {
                        // With no position before the insert, the queue starts at the first song
                        // of the first pass.
                        setPosition(0, 0);
                    }
                }
            }
            onQueueChanged();
            return this.items;
        }
    }

    // Shuffles the new songs into the part of the group after position.
    protected List<MusicInfo> buildShuffledGroup(List<MusicInfo> list, List<MusicInfo> group, int position, boolean trackCurrent, boolean playFirstNext) {
        List<MusicInfo> result;
        synchronized (this) {
            if (list == null || list == null) {
                result = this.items;
            } else {
                MusicInfo current = getCurrent();
                ArrayList shuffled = new ArrayList();
                // When nothing is current or the current song is the last of the pass, the whole
                // pass, current song included, is reshuffled with the new songs.
                if (position == Integer.MIN_VALUE || position == group.size() - 1) {
                    group.addAll(list);
                    Collections.shuffle(group);
                    shuffled.addAll(group);
                } else {
                    // tail is a view of group, so adding to it and shuffling it changes group too.
                    // Example: group [A, B, C, D], position 1, new [X, Y]: the tail [C, D] becomes
                    // a shuffle of [C, D, X, Y], say [Y, C, X, D], and the result is [A, B, Y, C,
                    // X, D].
                    List tail = group.subList(position + 1, group.size());
                    tail.addAll(list);
                    Collections.shuffle(tail);
                    shuffled.addAll(group.subList(0, position + 1));
                    shuffled.addAll(tail);
                }
                if (playFirstNext) {
                    int found = 0;
                    while (true) {
                        if (found < shuffled.size()) {
                            MusicInfo musicInfo = (MusicInfo) shuffled.get(found);
                            if (musicInfo != null && musicInfo.getId() == list.get(0).getId()) {
                                break;
                            }
                            found++;
                        } else {
                            found = 0;
                            break;
                        }
                    }
                    // Swaps the first new song into the slot after position, or to the front with
                    // no position. In the example, X at 4 moves to 2, giving [A, B, X, C, Y, D].
                    Collections.swap(shuffled, found, position == Integer.MIN_VALUE ? 0 : position + 1);
                }
                if (trackCurrent) {
                    int i = 0;
                    while (true) {
                        if (i >= shuffled.size()) {
                            break;
                        }
                        MusicInfo musicInfo = (MusicInfo) shuffled.get(i);
                        if (musicInfo != null && musicInfo.getId() == current.getId()) {
                            // Sets only songIndex; the inherited index was already updated by the
                            // insert. In the example the current song B is found again at 1.
                            this.songIndex = i;
                            break;
                        }
                        i++;
                    }
                }
                result = shuffled;
            }
        }
        return result;
    }

    @Override
    public MusicInfo removeItems(List<MusicInfo> list) {
        MusicInfo current;
        synchronized (this) {
            super.removeItems(list);
            // super.removeItems fixes items and index first; the pass cleanup then picks the
            // current song, and setCurrent with force resyncs index to it.
            current = removeItemsFromGroups(list);
            setCurrent(current, true);
            onQueueChanged();
        }
        return current;
    }

    public MusicInfo removeItemsFromGroups(List<MusicInfo> list) {
        MusicInfo currentSong;
        if (list == null || list.size() == 0) {
            return getCurrent();
        }
        for (int i = 0; i < this.groups.size(); i++) {
            Iterator<MusicInfo> it = this.groups.get(i).iterator();
            int position = 0;
            while (it.hasNext()) {
                MusicInfo next = it.next();
                for (MusicInfo removed : list) {
                    if (removed.getId() != next.getId()) {
                        continue;
                    }
                    it.remove();
                    // position counts surviving songs, so each removal before the current song
                    // moves songIndex back by one; when the current song itself is removed,
                    // songIndex stays and points at the song that took its place.
                    if (i == this.groupIndex && position < this.songIndex) {
                        this.songIndex--;
                    }
                    position--;
                    break;
                }
                position++;
            }
        }
        // Drop empty groups and a group's last song when it repeats the first song of the following group
        Collections.reverse(this.groups);
        int groupPos = this.groups.size() - 1;
        MusicInfo musicInfo = null;
        Iterator<List<MusicInfo>> groupIterator = this.groups.iterator();
        while (true) {
            if (!groupIterator.hasNext()) {
                break;
            }
            List<MusicInfo> group = groupIterator.next();
            // The walk runs from the last pass to the first on the reversed list, so musicInfo is
            // the first song of the next non-empty pass in play order.
            if (!(musicInfo == null || group.size() <= 0 || group.get(group.size() - 1).getId() != musicInfo.getId())) {
                group.remove(group.size() - 1);
            }
            if (group.size() == 0) {
                // Removing a pass before the current one shifts groupIndex down; removing the
                // current pass leaves groupIndex on the pass that followed it, from its first
                // song.
                if (this.groupIndex > groupPos) {
                    this.groupIndex--;
                } else if (this.groupIndex == groupPos) {
                    this.songIndex = 0;
                }
                groupIterator.remove();
            } else {
                musicInfo = group.get(0);
            }
            groupPos--;
        }
        Collections.reverse(this.groups);
        // The current pass was the last one and was removed, so there is no current song.
        if (this.groupIndex == this.groups.size()) {
            this.groupIndex = Integer.MIN_VALUE;
            this.songIndex = Integer.MIN_VALUE;
            currentSong = getCurrent();
        } else if (this.groupIndex == Integer.MIN_VALUE) {
            return getCurrent();
        } else {
            if (this.songIndex > this.groups.get(this.groupIndex).size() - 1) {
                this.songIndex = this.groups.get(this.groupIndex).size() - 1;
                // The removed songs ran past the end of the current pass: songIndex goes to its
                // last song and next() moves on to the following pass, the first pass if looped,
                // or a new one.
                currentSong = next();
            } else {
                currentSong = getCurrent();
            }
        }
        return currentSong;
    }

    @Override
    public MusicInfo select(MusicInfo musicInfo) {
        synchronized (this) {
            if (musicInfo == null || this.items.size() == 0) {
                return null;
            }
            long id = musicInfo.getId();
            // Choosing the song already playing returns it without moving.
            if (id == getCurrent().getId()) {
                return getCurrent();
            }
            // Unless it is already next, the chosen song is moved within the current pass to just
            // after the current one, then next() steps onto it. Example: pass [A, B, C, D] at C
            // (2), choosing A gives [B, C, A, D] with songIndex 1, and next() plays A at 2. A song
            // not found in the current pass is not moved, so next() plays whatever was next.
            if (id != peekNext().getId()) {
                int indexInGroup = indexInGroup(musicInfo);
                if (indexInGroup != Integer.MIN_VALUE) {
                    MusicInfo moved = currentGroup().remove(indexInGroup);
                    if (indexInGroup < this.songIndex) {
                        this.songIndex--;
                    }
                    currentGroup().add(this.songIndex + 1, moved);
                }
            }
            return next();
        }
    }

    protected int indexInGroup(MusicInfo musicInfo) {
        if (musicInfo != null) {
            for (int i = 0; i < currentGroup().size(); i++) {
                if (currentGroup().get(i) != null && currentGroup().get(i).getId() == musicInfo.getId()) {
                    return i;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    private List<MusicInfo> currentGroup() {
        // A negative groupIndex such as Integer.MIN_VALUE gives a new empty list, so changes made
        // to it are not kept.
        return (this.groupIndex > this.groups.size() || this.groupIndex < 0) ? new ArrayList<>() : this.groups.get(this.groupIndex);
    }

    @Override
    public MusicInfo next() {
        MusicInfo musicInfo;
        synchronized (this) {
            musicInfo = stepForward(true);
        }
        return musicInfo;
    }

    @Override
    public MusicInfo peekNext() {
        MusicInfo musicInfo;
        synchronized (this) {
            musicInfo = stepForward(false);
        }
        return musicInfo;
    }

    @Override
    public MusicInfo previous() {
        MusicInfo musicInfo;
        synchronized (this) {
            musicInfo = stepBack(true);
        }
        return musicInfo;
    }

    @Override
    public MusicInfo peekPrevious() {
        MusicInfo musicInfo;
        synchronized (this) {
            musicInfo = stepBack(false);
        }
        return musicInfo;
    }

    private MusicInfo stepForward(boolean commit) {
        MusicInfo musicInfo;
        int songPos;
        int groupPos;
        synchronized (this) {
            if (this.groupIndex == Integer.MIN_VALUE || this.songIndex == Integer.MIN_VALUE) {
                musicInfo = null;
            } else {
                List<MusicInfo> list = this.groups.get(this.groupIndex);
                // At a pass's last song the step goes to song 0 of the following pass.
                if (this.songIndex == list.size() - 1) {
                    // At the last song of the last pass it returns to the first pass if looped;
                    // otherwise a new pass is appended even on a peek, so peekNext here already
                    // builds the pass the following next() moves into.
                    if (this.groupIndex == this.groups.size() - 1) {
                        if (this.looped) {
                            if (commit) {
                                this.looped = false;
                            }
                            groupPos = 0;
                            songPos = 0;
                        } else {
                            // Append a new shuffled pass once the last group is used up
                            this.groups.add(createShuffledGroup(this.items, null, false, list.get(list.size() - 1)));
                            songPos = 0;
                            groupPos = this.groupIndex + 1;
                        }
                    } else {
                        songPos = 0;
                        groupPos = this.groupIndex + 1;
                    }
                } else {
                    songPos = this.songIndex + 1;
                    groupPos = this.groupIndex;
                }
                musicInfo = this.groups.get(groupPos) != null ? this.groups.get(groupPos).get(songPos) : null;
                if (commit) {
                    setPosition(groupPos, songPos);
                }
            }
        }
        return musicInfo;
    }

    private MusicInfo stepBack(boolean commit) {
        MusicInfo musicInfo;
        int songPos;
        int groupPos;
        synchronized (this) {
            if (this.groupIndex == Integer.MIN_VALUE || this.index == Integer.MIN_VALUE) {
                musicInfo = null;
            } else {
                if (this.songIndex == 0) {
                    if (this.groupIndex == 0) {
                        // From the first song of the first pass it wraps to the last song of the
                        // last pass, and a committed wrap sets looped. Example: passes of sizes 3
                        // and 4 at (0, 0) give (1, 3).
                        groupPos = this.groups.size() - 1;
                        if (commit) {
                            this.looped = true;
                        }
                    } else {
                        groupPos = this.groupIndex - 1;
                    }
                    songPos = this.groups.get(groupPos).size() - 1;
                } else {
                    groupPos = this.groupIndex;
                    songPos = this.songIndex - 1;
                }
                musicInfo = this.groups.get(groupPos).get(songPos);
                if (commit) {
                    setPosition(groupPos, songPos);
                }
            }
        }
        return musicInfo;
    }

    // Shuffles the songs with first at the front; previousLast is kept away from the front.
    private List<MusicInfo> createShuffledGroup(List<MusicInfo> list, MusicInfo first, boolean flag, MusicInfo previousLast) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        int size = list.size();
        ArrayList shuffled = new ArrayList();
        shuffled.addAll(list);
        Collections.shuffle(shuffled);
        if (first != null && shuffled.get(0) != first) {
            shuffled.remove(first);
            shuffled.add(0, first);
        }
        if (previousLast != null && size > 1 && shuffled.size() > 1 && shuffled.get(0) == previousLast) {
            // A front song that is previousLast, compared by reference, trades places with a
            // random later song: with 4 songs, nextInt(3) + 1 picks index 1 to 3. The remove and
            // add pairs amount to a swap.
            int swapIndex = new Random().nextInt(size - 1) + 1;
            MusicInfo swapped = (MusicInfo) shuffled.get(swapIndex);
            shuffled.remove(0);
            shuffled.add(0, swapped);
            shuffled.remove(swapIndex);
            shuffled.add(swapIndex, previousLast);
        }
        return shuffled;
    }

    @Override
    public void clear() {
        // super.clear empties items and resets index; the pass position, the looped flag and the
        // passes are reset after it.
        super.clear();
        this.groupIndex = Integer.MIN_VALUE;
        this.songIndex = Integer.MIN_VALUE;
        this.looped = false;
        this.groups.clear();
    }

    @Override
    public synchronized int getIndex() {
        // Found by id in items from the song at the pass position, not read from the inherited
        // index.
        return super.indexOf(getCurrent());
    }

    @Override
    public synchronized MusicInfo getCurrent() {
        MusicInfo musicInfo;
        try {
            musicInfo = (this.groupIndex == Integer.MIN_VALUE || this.songIndex == Integer.MIN_VALUE) ? null : this.groups.get(this.groupIndex).get(this.songIndex);
        } catch (IndexOutOfBoundsException e) {
            musicInfo = null;
        }
        return musicInfo;
    }
}
