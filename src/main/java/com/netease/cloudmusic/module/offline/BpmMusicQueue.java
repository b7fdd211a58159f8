/*
 * Serves offline songs by BPM from six buckets: under 150, then one per ten BPM up to 189, then
 * 190 and above. fetchMore appends the songs of the nearest non-empty bucket that are not already
 * queued, and calls back at once. advance drops the played song from the bucket nearest its BPM
 * and records its id. When every bucket is empty they are refilled from the full list, and release
 * hands the played ids to OfflineMusicManager.
 */
package com.netease.cloudmusic.module.offline;

import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BpmMusicQueue extends BaseMusicQueue {

    /**
     * A set, so a song played twice is reported once.
     */
    private HashSet<Long> playedIds = new HashSet<Long>();
    private List<LocalMusicInfo> allSongs = new ArrayList<LocalMusicInfo>();
    private List[] buckets = new List[6];

    public BpmMusicQueue(List<LocalMusicInfo> songs) {
        for (LocalMusicInfo m : songs) {
            allSongs.add(m);
        }
        for (int i = 0; i <= 5; i++) {
            buckets[i] = new ArrayList<MusicInfo>();
        }
        fillBuckets(allSongs);
    }

    public void advance() {
        MusicInfo current = queue.remove(0);
        refresh();
        playedIds.add(current.getId());
        ArrayList<MusicInfo> bucket = findNearestBucket(current.getSongBPM());
        if (bucket != null) {
            bucket.remove(current);
        }
    }


    protected void fetchMore(int targetBpm, QueueCallback callback) {
        ArrayList<MusicInfo> bucket = findNearestBucket(targetBpm); //存在可能bucket中没有歌了
        // Every bucket is empty, so refill all of them from the full song list and serve the
        // nearest one.
        if (bucket == null) {
            fillBuckets(allSongs);
            bucket = findNearestBucket(targetBpm);
        }
        if (bucket == null) {
            // The refill leaves every bucket empty only when allSongs is empty, and in that case
            // the callback gets null rather than a list.
            callback.onLoaded(null);
        } else {
            // Songs stay in their bucket until played, so the contains check keeps a second fetch
            // from queuing the same song twice.
            List<MusicInfo> musics = new ArrayList<MusicInfo>(bucket.size());
            for (MusicInfo m : bucket) {
                if (!queue.contains(m)) {
                    musics.add(m);
                }
            }
            append(musics);
            callback.onLoaded(musics);
        }
    }

    @Override
    protected void doRelease() {
        OfflineMusicManager.getInstance().addListenedIds(playedIdList());
        // After this the queue must not be advanced or fetched again, because both fields are
        // null.
        buckets = null;
        playedIds = null;
    }

    @Override
    protected boolean isSimilar(int currentBpm, int targetBpm) {
        // Looser than AsyncMusicQueue at the low end. Any two values up to 150 count as similar,
        // as do two values of 190 or more; otherwise the tens digits must match.
        if ((currentBpm <= 150 && targetBpm <= 150)
                || (currentBpm >= 190) && targetBpm >= 190) {
            return true;
        }
        return currentBpm / 10 == targetBpm / 10;
    }


    private void fillBuckets(List<LocalMusicInfo> songs) {
        for (MusicInfo m : songs) {
            ArrayList<MusicInfo> bucket = bucketFor(m.getSongBPM());
            bucket.add(m);
        }
    }

    private ArrayList<MusicInfo> bucketFor(int bpm) {
        return (ArrayList<MusicInfo>) buckets[bucketIndex(bpm)];
    }


    private int bucketIndex(int bpm) {
        return bpm < 150 ? 0
                : bpm < 160 ? 1
                        : bpm < 170 ? 2
                                : bpm < 180 ? 3
                                        : bpm < 190 ? 4
                                                : 5;
    }


    /**
     * Searches outward from the target's bucket, checking the higher neighbour before the lower at
     * each distance. For 175 (index 3) the order is 3, 4, 2, 5, 1, 0. Returns null once both
     * directions run off the ends.
     */
    private ArrayList<MusicInfo> findNearestBucket(int targetBpm) {
        int target = bucketIndex(targetBpm);
        for (int i = 0; i < buckets.length; i++) {
            int bigger = target + i;
            int smaller = target - i;
            if (bigger >= buckets.length && smaller < 0) {
                return null;
            }
            if (bigger < buckets.length) {
                ArrayList<MusicInfo> musics = (ArrayList<MusicInfo>) buckets[bigger];
                if (musics.size() > 0) {
                    return musics;
                }
            }
            if (smaller >= 0) {
                ArrayList<MusicInfo> musics = (ArrayList<MusicInfo>) buckets[smaller];
                if (musics.size() > 0) {
                    return musics;

                }
            }

        }
        return null;
    }

    private ArrayList<Long> playedIdList() {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Long id : playedIds) {
            ids.add(id);
        }
        return ids;
    }
}
