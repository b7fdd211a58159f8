/*
 * Keeps song identification results as a JSON array under the "result" key of a SharedPreferences
 * file, with saveIdentifyResults putting the newest first and keeping at most 100. Writes run on a
 * NeteaseAsyncTask while loadIdentifyResults reads on the calling thread, so a load right after a
 * save may not see it yet. The remaining methods hand "my music" entry operations straight to
 * PlayListUserDao.
 */
package com.netease.cloudmusic.utils;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.dao.PlayListUserDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.util.HashMap;
import java.util.List;

public class IdentifyResultCache {

    /**
     * 保存识别结果, 新结果排在最前.
     *
     * @param musicInfos only keep top 100 records
     */
    public static void saveIdentifyResults(final List<MusicInfo> musicInfos) {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                SharedPreferences cache = NeteaseMusicApplication.getInstance().getSharedPreferences
                        ("indentify_result_cache", 0);
                List<MusicInfo> result = JSON.parseArray(
                        cache.getString("result", "[]"), MusicInfo.class);
                // removeAll relies on MusicInfo equality, so a stored result equal to a new one
                // moves to the front instead of appearing twice: stored [A, B, C] plus new [B, D]
                // becomes [B, D, A, C].
                result.removeAll(musicInfos);
                result.addAll(0, musicInfos);

                // New entries were inserted at the front, so the first 100 are the newest.
                if (result.size() > 100)
                    result = result.subList(0, 100);

                // commit blocks until the write is done, and it runs inside the background task.
                cache.edit().putString("result", JSON.toJSONString(result)).commit();
            }
        });
    }

    public static List<MusicInfo> loadIdentifyResults() {
        SharedPreferences cache = NeteaseMusicApplication.getInstance().getSharedPreferences(
                "indentify_result_cache", 0);
        // The "[]" default yields an empty list when nothing has been saved.
        return JSON.parseArray(
                cache.getString("result", "[]"), MusicInfo.class);
    }

    /**
     * Overwrites the stored list with results as given: no merging and no 100-entry limit.
     */
    public static void replaceIdentifyResults(final List<MusicInfo> results) {
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                NeteaseMusicApplication.getInstance().getSharedPreferences(
                        "indentify_result_cache", 0).edit().putString(
                            "result", JSON.toJSONString(results)).commit();
            }
        });
    }

    public static HashMap<Long, MyMusicEntry> loadMyMusicEntries(long id) {
        return PlayListUserDao.getInstance().getMyMusicEntries(id);
    }

    public static void saveMyMusicEntries(long musicId, List<MyMusicEntry> entries) {
        PlayListUserDao.getInstance().saveMyMusicEntries(musicId, entries);
    }

    public static void removeMyMusicEntries(long musicId, List<MyMusicEntry> entries) {
        PlayListUserDao.getInstance().removeMyMusicEntries(musicId, entries);
    }

    public static void updateMyMusicEntries(long entryId, int td, int val) {
        PlayListUserDao.getInstance().updateMyMusicEntry(entryId, td, val);
    }

    public static void clearMyMusicCache() {
        PlayListUserDao.getInstance().clear();
    }
}
