/*
 * Steps through songs in list order using the single index field: next and previous wrap around at
 * both ends, and the peek methods work out the same target without moving. Moves and reads run
 * under the object's lock.
 */
package com.netease.cloudmusic.module.player.playlist;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.List;

public class OrderPlayList extends SongPlayList {
    public OrderPlayList(List<MusicInfo> list, MusicInfo musicInfo) {
        // setItems resets the position first, so if musicInfo is not in list there is no current
        // song and the first next() plays item 0.
        setItems(list);
        initPosition(list, musicInfo);
        onQueueChanged();
    }

    public void initPosition(List<MusicInfo> list, MusicInfo musicInfo) {
        select(musicInfo);
    }

    @Override
    public synchronized int getIndex() {
        return this.index;
    }

    @Override
    public synchronized MusicInfo getCurrent() {
        MusicInfo musicInfo;
        // Integer.MIN_VALUE or any position past the end gives null instead of an exception.
        if (this.index >= 0 && this.index <= this.items.size() - 1 && this.index <= this.items.size() - 1) {
            musicInfo = this.items.get(this.index);
        } else {
            musicInfo = null;
        }
        return musicInfo;
    }

    @Override
    public MusicInfo select(MusicInfo musicInfo) {
        MusicInfo current;
        synchronized (this) {
            // With force false, a song not in the queue leaves the position as it was.
            current = setCurrent(musicInfo, false);
        }
        return current;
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
            synchronized (this) {
                musicInfo = stepForward(false);
            }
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

    @Override
    public MusicInfo previous() {
        MusicInfo musicInfo;
        synchronized (this) {
            musicInfo = stepBack(true);
        }
        return musicInfo;
    }

    private MusicInfo stepBack(boolean commit) {
        MusicInfo musicInfo;
        synchronized (this) {
            if (this.items.size() == 0) {
                musicInfo = null;
            } else {
                // At or before the start it wraps to the last song: with 4 songs, index 0 gives 3,
                // and with no current song it also gives 3. Peeks pass commit false and only read
                // the target.
                int target = this.index <= 0 ? this.items.size() - 1 : this.index - 1;
                if (commit) {
                    this.index = target;
                }
                musicInfo = this.items.get(target);
            }
        }
        return musicInfo;
    }

    private MusicInfo stepForward(boolean commit) {
        MusicInfo musicInfo;
        synchronized (this) {
            if (this.items.size() == 0) {
                musicInfo = null;
            } else {
                // With 4 songs, index 3 gives (3 + 1) % 4 = 0; with no current song it starts at
                // 0.
                int target = this.index < 0 ? 0 : (this.index + 1) % this.items.size();
                if (commit) {
                    this.index = target;
                }
                musicInfo = this.items.get(target);
            }
        }
        return musicInfo;
    }

    @Override
    public List<MusicInfo> updateItems(List<MusicInfo> list) {
        List<MusicInfo> result;
        synchronized (this) {
            // Null removed and added lists mean moved songs aren't reported back; the new songs go
            // right after the current one, or at the front when there is none.
            result = super.insertAfterCurrent(list, null, null);
            onQueueChanged();
        }
        return result;
    }
}
