/*
 * Keeps an ordered song list whose first two entries are mirrored into current and next, and
 * refresh re-derives both after every mutation. update reacts to a BPM change by clearing the list
 * or shrinking it to its head. It then asks the subclass for more songs once two or fewer remain.
 */
package com.netease.cloudmusic.module.offline;

import com.netease.cloudmusic.meta.MusicInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMusicQueue implements MusicQueue {

    protected List<MusicInfo> queue = new ArrayList<MusicInfo>();
    protected MusicInfo current;
    protected MusicInfo next;

    public void update(boolean canClear, int currentBpm, int targetBpm, QueueCallback callback) {
        // Trimming comes before the size check, so a BPM jump triggers a fetch. For example, with
        // five songs and canClear false, the list drops to one and fetchMore runs.
        if (!isSimilar(currentBpm, targetBpm)) {
            if (canClear) {
                clear();
            } else {
                trimToFirst();
            }
        }
        if (size() <= 2) {
            fetchMore(targetBpm, callback);
        }
    }

    protected abstract void fetchMore(int targetBpm, QueueCallback callback);

    public boolean isEmpty() {
        return queue.size() == 0;
    }

    public MusicInfo getCurrent() {
        return current;
    }

    public MusicInfo getNext() {
        return next;
    }

    public void refresh() {
        current = queue.size() > 0 ? queue.get(0) : null;
        next = queue.size() > 1 ? queue.get(1) : null;
    }

    public void release() {
        doRelease();
    }

    public void keepFirst() {
        if (isEmpty()) {
            return;
        }
        if (queue.size() > 1) {
            queue = queue.subList(0, 1);
            refresh();
        }
    }

    public void advance() {
        // Removing from an empty list throws, so callers must check isEmpty first.
        queue.remove(0);
        refresh();
    }

    public List<MusicInfo> getQueue() {
        // Returns the live list, so changes made by callers alter the queue itself.
        return queue;
    }

    protected void append(List<MusicInfo> musics) {
        queue.addAll(musics);
        refresh();
    }

    private void trimToFirst() {
        if (queue.size() > 0) {
            queue = queue.subList(0, 1);
        }
        refresh();
    }

    private void clear() {
        if (queue.size() > 0) {
            queue.clear();
        }
        refresh();
    }

    private int size() {
        return queue.size();
    }

    protected abstract boolean isSimilar(int currentBpm, int targetBpm);

    protected abstract void doRelease();

}
