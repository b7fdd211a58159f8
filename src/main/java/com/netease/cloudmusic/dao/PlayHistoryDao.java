/*
 * Keeps each user's recently played songs in "play_history", one row per song, holding the song as
 * JSON and a play timestamp. recordPlayAt is the central write. It refreshes the row of a song the
 * user already has, inserts a new row while the user has fewer than 100, and otherwise overwrites
 * the row with the oldest timestamp, so it never pushes the count past 100. Most queries are
 * scoped to the current user from SessionManager, while getRecentPlays and clearForUser take an
 * explicit user id. getRecentPlays decodes rows back into LocalMusicInfo, newest first.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayHistoryDao extends BaseDao {
    /**
     * getInstance is synchronized, so concurrent first calls create only one instance.
     */
    public static PlayHistoryDao instance;

    private PlayHistoryDao() {
        super();
    }

    public synchronized static PlayHistoryDao getInstance() {
        if (instance == null) {
            instance = new PlayHistoryDao();
        }
        return instance;
    }

    /**
     * 当前用户是否存在种播放记录
     */
    private boolean hasRecord(long id, int resourceType) {
        Cursor cursor = null;
        try {
            // If the query fails, this returns false and recordPlayAt takes the new-record path.
            String sql = String.format("SELECT COUNT(*) FROM %s where %s", "play_history", buildCondition(id, resourceType));
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return (cursor.getInt(0) > 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return false;
    }

    /**
     * 记录一首歌的播放
     */
    public boolean recordPlay(MusicInfo musicInfo) {
        return recordPlayAt(musicInfo, System.currentTimeMillis());
    }

    /**
     * 某个时刻记录一首歌的播放
     */
    public boolean recordPlayAt(MusicInfo musicInfo, long time) {
        if (musicInfo == null) {
            return false;
        }
        // The count is read before branching; it matters only when the song has no row yet.
        int counts = getCount();
        long userId = SessionManager.getInstance().getUserId();
        boolean result = true;
        ContentValues contentValues = new ContentValues();
        contentValues.put("play_timestamp", time);
        // fastjson serializes the whole MusicInfo, and getRecentPlays parses it back as
        // LocalMusicInfo.
        String data = JSON.toJSONString(musicInfo);
        contentValues.put("resource_content", data);
        // Resource type 1 marks songs here and in removeRecord.
        if (hasRecord(musicInfo.getId(), 1)) {
            // 如果有记录就更新播放时间
            NeteaseMusicUtils.log("play history", (Object) ("exist update " + musicInfo.getMusicName()));
            String condition = buildCondition(musicInfo.getId(), 1);
            // The existing row keeps its userid and resource_id; only the timestamp and content
            // change, so a replayed song moves to the top of getRecentPlays.
            result = (getDatabase().update("play_history", contentValues, condition, null) > 0);
        } else {
            // 插入一条新的播放记录
            contentValues.put("userid", userId);
            contentValues.put("resource_id", musicInfo.getId());
            // 同时最多保留100首纪录，超出时覆盖最早的记录
            if (counts >= 100) {
                NeteaseMusicUtils.log("play history", (Object) (">= 100" + musicInfo.getMusicName()));
                try {
                    // 用新的纪录覆盖最早的记录
                    String condition = String.format(Locale.US, "%s=%d and %s=%d", "play_timestamp", getMinTimestamp(), "userid", userId);
                    // The number of updated rows is not checked, so result stays true unless an
                    // exception is thrown.
                    getDatabase().update("play_history", contentValues, condition, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                NeteaseMusicUtils.log("play history", (Object) ("insert a new record" + musicInfo.getMusicName()));
                // insert returns -1 on failure, which the > 0 test turns into false.
                result = (getDatabase().insert("play_history", null, contentValues) > 0);
            }
        }

        return result;
    }

    /**
     * 找出当前用户最早记录的播放时间
     */
    private long getMinTimestamp() {
        Cursor cursor = null;
        long timestamp = 0;
        try {
            String sql = String.format(Locale.US, "SELECT MIN(%s) FROM %s where %s=%d", "play_timestamp", "play_history",
                    "userid", SessionManager.getInstance().getUserId());
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToNext()) {
                timestamp = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Stays 0 if the query throws.
        return timestamp;
    }


    /**
     * 当前用户的播放记录条数
     */
    private int getCount() {

        Cursor cursor = null;
        int counts = 0;
        try {
            // Counts only the current user's rows; returns 0 if the query fails.
            String sql = "SELECT COUNT(*) FROM play_history where userid=" +
                    SessionManager.getInstance().getUserId();
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToNext()) {
                counts = cursor.getInt(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return counts;
    }


    /**
     * 去除一条播放记录
     */
    public boolean removeRecord(MusicInfo musicInfo) {
        // Deletes only the current user's type-1 row for this song; musicInfo must not be null.
        int result = getDatabase().delete("play_history", buildCondition(musicInfo.getId(), 1), null);
        return result > 0;
    }

    /**
     * 当前用户某条记录的条件串
     */
    private String buildCondition(long id, int resourceType) {
        // Example: id 42, type 1 and user 7 give "resource_id=42 and resource_type=1 and
        // userid=7"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s=%d and %s=%d and %s=%d", "resource_id", id, "resource_type", resourceType
                , "userid", SessionManager.getInstance().getUserId());
    }

    /**
     * 最近pageSize条播放记录
     */
    public List<LocalMusicInfo> getRecentPlays(int pageSize, long userId) {
        Cursor cursor = null;
        List<LocalMusicInfo> playHistoryArrayList = new ArrayList<LocalMusicInfo>();
        try {
            // Newest first, at most pageSize rows, for the given user rather than the session
            // user.
            String sql = String.format(Locale.US, "SELECT * FROM %s where %s=%d ORDER BY %s DESC limit %d",
                    "play_history", "userid", userId,
                    "play_timestamp", pageSize);
            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // A row whose JSON fails to parse throws and ends the loop, and the songs already
                // parsed are returned.
                LocalMusicInfo musicInfo = JSON.parseObject(cursor.getString(cursor.getColumnIndex("resource_content")),
                        LocalMusicInfo.class);
                playHistoryArrayList.add(musicInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return playHistoryArrayList;
    }

    /**
     * 清空某用户的全部播放记录
     *
     * @param userId 用户uid
     */
    public boolean clearForUser(long userId) {
        getDatabase().delete("play_history", String.format(Locale.US, "%s=%d", "userid", userId), null);
        // Returns true however many rows were deleted.
        return true;
    }

    /**
     * 记录播放
     */
    public boolean recordPlays(List<? extends MusicInfo> musicInfos) {
        if (musicInfos != null) {
            //从当前时间开始，每首歌的时间戳依次加1
            long recentTimeStamp = System.currentTimeMillis();
            boolean result = true;
            for (int i = 0; i < musicInfos.size(); i++) {
                MusicInfo musicInfo = musicInfos.get(i);
                if (musicInfo != null) {
                    // Example: three songs recorded at time T get T, T+1 and T+2, so the last song
                    // in the list shows first in getRecentPlays. A null entry is skipped but still
                    // uses up its offset.
                    long trueTime = recentTimeStamp + i;
                    // Once one recording fails, the short-circuit skips further writes and the
                    // loop breaks, so the method returns false.
                    result = result && recordPlayAt(musicInfo, trueTime);
                }
                if (!result) {
                    break;
                }
            }
            return result;
        }
        return false;
    }


    /**
     * 获得该用户播放记录的条目数目，最多100
     */
    public int getCappedCount() {
        // Reports at most 100, however many rows are stored.
        return Math.min(getCount(), 100);
    }
}
