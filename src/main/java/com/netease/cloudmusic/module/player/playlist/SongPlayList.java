/*
 * Shared song-queue logic: finding songs by id, moving the position onto a song, inserting songs
 * after the current one with queued copies moved rather than duplicated, and removing songs while
 * keeping the position on the same or following song. Songs are matched by getId throughout, and
 * Integer.MIN_VALUE in index means no current song.
 */
package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class SongPlayList extends BasePlayList<MusicInfo> {
    protected MusicInfo setCurrent(MusicInfo musicInfo, boolean force) {
        MusicInfo current;
        synchronized (this) {
            // With force true a missing or null song clears the position; with force false it
            // leaves it. The result is read back through getCurrent, so in ShufflePlayList it
            // reflects the pass position.
            int position = musicInfo != null ? indexOf(musicInfo) : Integer.MIN_VALUE;
            if (position != Integer.MIN_VALUE || force) {
                this.index = position;
            }
            current = getCurrent();
        }
        return current;
    }

    protected int indexOf(MusicInfo musicInfo) {
        if (musicInfo != null) {
            for (int i = 0; i < this.items.size(); i++) {
                // Returns the first item with the same id; null or no match gives
                // Integer.MIN_VALUE.
                if (this.items.get(i) != null && this.items.get(i).getId() == musicInfo.getId()) {
                    return i;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    // Inserts the new songs at insertAt; songs already queued are moved there and collected in removed.
    protected List<MusicInfo> insertItems(List<MusicInfo> list, int insertAt, List<MusicInfo> removed, List<MusicInfo> added) {
        if (list == null || list.size() == 0) {
            return this.items;
        }
        int currentIndex = getIndex();
        MusicInfo current = getCurrent();
        Iterator<MusicInfo> it = list.iterator();
        // With nothing current, the id compared against is Integer.MIN_VALUE.
        long currentId = current != null ? current.getId() : -2147483648L;
        LinkedHashMap incoming = new LinkedHashMap();
        while (it.hasNext()) {
            MusicInfo next = it.next();
            long id = next != null ? next.getId() : currentId;
            // Nulls and the current song are removed from the caller's list itself; the map keeps
            // the first copy of each id in input order.
            if (next == null || next.getId() == currentId) {
                it.remove();
            } else if (!incoming.containsKey(Long.valueOf(id)) && id != currentId) {
                incoming.put(Long.valueOf(id), next);
            }
        }
        if (incoming.size() == 0) {
            return this.items;
        }
        Iterator<MusicInfo> itemIterator = this.items.iterator();
        int position = -1;
        int removedBeforeInsert = 0;
        int removedBeforeCurrent = 0;
        while (itemIterator.hasNext()) {
            MusicInfo item = itemIterator.next();
            position++;
            if (incoming.containsKey(Long.valueOf(item.getId()))) {
                itemIterator.remove();
                if (removed != null) {
                    removed.add(item);
                }
                if (position < insertAt) {
                    removedBeforeInsert++;
                }
                // Counts queued copies removed before the insert point and before the current
                // song, so both can be shifted back. Example: [A, B, C, D] at B (1), inserting [D,
                // X] at 2: D sits at 3, both counts stay 0, and the result is [A, B, D, X, C] with
                // B still at 1.
                if (position < currentIndex) {
                    removedBeforeCurrent++;
                }
            }
        }
        int insertIndex = insertAt - removedBeforeInsert;
        // Inserted songs don't shift index, which holds only when insertAt is after the current
        // song, as insertAfterCurrent passes.
        this.index = currentIndex - removedBeforeCurrent;
        this.items.addAll(insertIndex, incoming.values());
        if (removed != null && added != null) {
            added.clear();
            added.addAll(incoming.values());
        }
        // Keep at most 10000 songs, starting at the insert position
        if (this.items.size() > 10000) {
            int size = this.items.size();
            if (this.items.size() - insertIndex > 10000) {
                this.items = this.items.subList(insertIndex, insertIndex + 10000);
            } else {
                ArrayList trimmed = new ArrayList();
                trimmed.addAll(this.items.subList(insertIndex, this.items.size()));
                trimmed.addAll(this.items.subList(0, 10000 - trimmed.size()));
                this.items = trimmed;
            }
            // The current song keeps its place in the kept songs; if it was cut, there is no
            // current song and the next step starts at the first kept song.
            if (this.index != Integer.MIN_VALUE) {
                // Example: size 10003, insertIndex 5: index 1 becomes (1 - 5 + 10003) % 10003 =
                // 9999, the end of the wrapped part, while index 4 becomes 10002 and is cut.
                this.index = (this.index - insertIndex + size) % size;
                if (this.index >= 10000) {
                    this.index = Integer.MIN_VALUE;
                }
            }
        }
        return this.items;
    }

    protected List<MusicInfo> insertAfterCurrent(List<MusicInfo> list, List<MusicInfo> removed, List<MusicInfo> added) {
        // With no current song the new songs go to the front; otherwise right after the current
        // one.
        return insertItems(list, this.index == Integer.MIN_VALUE ? 0 : this.index + 1, removed, added);
    }

    public MusicInfo removeItem(MusicInfo musicInfo) {
        ArrayList toRemove = new ArrayList(1);
        toRemove.add(musicInfo);
        // Goes through removeItems, so a subclass override of it applies here too.
        return removeItems(toRemove);
    }

    @Override
    public MusicInfo removeSong(MusicInfo musicInfo) {
        return removeItem(musicInfo);
    }

    public MusicInfo removeItems(List<MusicInfo> list) {
        MusicInfo current;
        synchronized (this) {
            Iterator<MusicInfo> it = this.items.iterator();
            int i = 0;
            int currentIndex = this.index;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                MusicInfo next = it.next();
                if (containsId(list, next)) {
                    if (i < currentIndex) {
                        // Each removal before the current song shifts index back; if the current
                        // song itself goes, index stays and lands on the song after it.
                        this.index--;
                    }
                    it.remove();
                }
                i++;
            }
            if (this.items.size() == 0) {
                this.index = Integer.MIN_VALUE;
            } else if (this.index > this.items.size() - 1) {
                // If the removed songs ran to the end, the position wraps to the first song.
                // Example: [A, B, C] at C (2), removing C leaves index 2, which becomes 0.
                this.index = 0;
            }
            onQueueChanged();
            current = getCurrent();
        }
        return current;
    }

    private boolean containsId(List<MusicInfo> list, MusicInfo musicInfo) {
        if (list == null || list.size() == 0 || musicInfo == null) {
            return false;
        }
        Iterator<MusicInfo> it = list.iterator();
        while (it.hasNext()) {
            MusicInfo next = it.next();
            if (next != null && next.getId() == musicInfo.getId()) {
                return true;
            }
        }
        return false;
    }
}
