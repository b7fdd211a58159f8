/*
 * Persists per-user data in one table row keyed by user id: a comma-joined list of playlist ids
 * and a JSON array of My Music entries. Each public change reads the whole row, edits it in memory
 * and writes it back with replace-on-conflict, carrying over the column it doesn't touch. The
 * public methods are synchronized on the single instance, so these read-modify-write steps don't
 * interleave within the process. Entries pass through toJson/fromJson, and a LinkedHashMap keyed
 * by entry id keeps their page order.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Users and their playlists, kept in the user_playlist table (a row per user): playlist_ids holds the user's playlist ids (comma-separated),
 * extra_info the cached entries of the "My Music" page (a JSON array, in page order).
 */
public class PlayListUserDao extends BaseDao {
    private static final String TABLE = "user_playlist";
    private static PlayListUserDao instance;

    public static synchronized PlayListUserDao getInstance() {
        if (instance == null) {
            instance = new PlayListUserDao();
        }
        return instance;
    }

    private String[] readRow(long userId) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("SELECT playlist_ids, extra_info FROM " + TABLE + " WHERE user_id=?",
                    new String[]{String.valueOf(userId)});
            // null when the user has no row; only the first matching row is read.
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        } finally {
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
    }

    private void writeRow(long userId, String playlistIds, String extraInfo) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("playlist_ids", playlistIds);
        values.put("extra_info", extraInfo);
        // Replace-on-conflict writes every column each time, which is why callers pass along the
        // column they keep from readRow.
        getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The user's playlist ids, in the order they were added */
    private List<Long> getUserPlaylistIds(long userId) {
        List<Long> ids = new ArrayList<Long>();
        String[] row = readRow(userId);
        if (row != null && StringUtils.isNotBlank(row[0])) {
            for (String s : row[0].split(",")) {
                // A token that isn't a number throws here; addUserPlaylist, the only caller,
                // catches it and reports it.
                ids.add(Long.parseLong(s));
            }
        }
        return ids;
    }

    /** Records that the user has this playlist; once only */
    public synchronized boolean addUserPlaylist(long userId, long playlistId) {
        try {
            // The row is read here only to keep extra_info; getUserPlaylistIds reads it again for
            // the ids.
            String[] row = readRow(userId);
            LinkedHashSet<Long> ids = new LinkedHashSet<Long>(getUserPlaylistIds(userId));
            // The set's add is false for an id already present, so nothing is written; e.g. "1,2"
            // plus 2 returns false, plus 3 writes "1,2,3".
            if (!ids.add(playlistId)) {
                return false;
            }
            // Passing row[1] back keeps the cached My Music entries from being wiped by the
            // replace.
            writeRow(userId, StringUtils.join(ids, ","), row != null ? row[1] : null);
            return true;
        } catch (Throwable t) {
            showError(t);
            return false;
        }
    }

    /** The cached entries, keyed by entry id, in page order; empty without a cache */
    public synchronized LinkedHashMap<Long, MyMusicEntry> getMyMusicEntries(long userId) {
        LinkedHashMap<Long, MyMusicEntry> entries = new LinkedHashMap<Long, MyMusicEntry>();
        try {
            String[] row = readRow(userId);
            if (row != null && StringUtils.isNotBlank(row[1])) {
                JSONArray array = new JSONArray(row[1]);
                for (int i = 0; i < array.length(); i++) {
                    MyMusicEntry entry = fromJson(array.getJSONObject(i));
                    // A repeated id replaces the earlier value but keeps the earlier position, as
                    // LinkedHashMap does on re-put.
                    entries.put(entry.getId(), entry);
                }
            }
        } catch (Throwable t) {
            // On bad JSON the entries parsed before the failure are still returned.
            t.printStackTrace();
        }
        return entries;
    }

    /** An entry with the same id is replaced; a new one goes at the end */
    public synchronized void saveMyMusicEntries(long userId, List<MyMusicEntry> entries) {
        LinkedHashMap<Long, MyMusicEntry> all = getMyMusicEntries(userId);
        for (MyMusicEntry e : entries) {
            // e.g. cached [A1, B2] saved with [B2', C3] becomes [A1, B2', C3].
            all.put(e.getId(), e);
        }
        writeEntries(userId, all);
    }

    public synchronized void removeMyMusicEntries(long userId, List<MyMusicEntry> entries) {
        LinkedHashMap<Long, MyMusicEntry> all = getMyMusicEntries(userId);
        for (MyMusicEntry e : entries) {
            // Ids not in the cache are ignored; entries match by id alone.
            all.remove(e.getId());
        }
        writeEntries(userId, all);
    }

    /** Changes the count of one kind of entry (collected radios, artists, MVs...) */
    public synchronized void updateMyMusicEntry(long userId, int type, int count) {
        LinkedHashMap<Long, MyMusicEntry> all = getMyMusicEntries(userId);
        boolean changed = false;
        for (MyMusicEntry e : all.values()) {
            if (e.getType() == type) {
                e.setMusicCount(count);
                changed = true;
            }
        }
        // Nothing is written when no entry has this type.
        if (changed) {
            writeEntries(userId, all);
        }
    }

    /** Adds delta to the count of one kind of entry, not below 0 */
    public synchronized void adjustMyMusicEntryCount(long userId, int type, int delta) {
        LinkedHashMap<Long, MyMusicEntry> all = getMyMusicEntries(userId);
        boolean changed = false;
        for (MyMusicEntry e : all.values()) {
            if (e.getType() == type) {
                // e.g. count 3 with delta -5 stores 0, not -2.
                e.setMusicCount(Math.max(0, e.getMusicCount() + delta));
                changed = true;
            }
        }
        if (changed) {
            writeEntries(userId, all);
        }
    }

    public synchronized void clear() {
        try {
            // No where clause: rows of every user are deleted.
            getDatabase().delete(TABLE, null, null);
        } catch (Throwable t) {
            showError(t);
        }
    }

    private void writeEntries(long userId, LinkedHashMap<Long, MyMusicEntry> entries) {
        try {
            JSONArray array = new JSONArray();
            for (MyMusicEntry e : entries.values()) {
                array.put(toJson(e));
            }
            String[] row = readRow(userId);
            // Keeps playlist_ids from the current row so the replace leaves the user's playlists
            // as they were.
            writeRow(userId, row != null ? row[0] : null, array.toString());
        } catch (Throwable t) {
            showError(t);
        }
    }

    private static JSONObject toJson(MyMusicEntry e) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", e.getId());
        json.put("type", e.getType());
        json.put("order", e.getOrder());
        json.put("name", e.getName());
        json.put("coverDocId", e.getCoverDocId());
        json.put("coverUrl", e.getCoverUrl());
        json.put("musicCount", e.getMusicCount());
        json.put("subscribed", e.isSubscribed());
        json.put("privacy", e.getPrivacy());
        json.put("specialType", e.getSpecialType());
        json.put("updateTime", e.getUpdateTime());
        json.put("trackUpdateTime", e.getTrackUpdateTime());
        json.put("trackNumberUpdateTime", e.getTrackNumberUpdateTime());
        Profile creator = e.getCreateUser();
        // Written only when a creator exists; fromJson tests has("creatorId") to decide whether to
        // rebuild one.
        if (creator != null) {
            json.put("creatorId", creator.getUserId());
            json.put("creatorNickname", creator.getNickname());
        }
        return json;
    }

    private static MyMusicEntry fromJson(JSONObject json) {
        MyMusicEntry e = new MyMusicEntry(json.optInt("type"));
        e.setId(json.optLong("id"));
        e.setOrder(json.optInt("order"));
        // isNull is true for a missing key or JSON null, so either gives null instead of the text
        // optString would return.
        e.setName(json.isNull("name") ? null : json.optString("name"));
        e.setCoverDocId(json.optLong("coverDocId"));
        e.setCoverUrl(json.isNull("coverUrl") ? null : json.optString("coverUrl"));
        e.setMusicCount(json.optInt("musicCount"));
        e.setSubscribed(json.optBoolean("subscribed"));
        e.setPrivacy(json.optInt("privacy"));
        e.setSpecialType(json.optInt("specialType"));
        e.setUpdateTime(json.optLong("updateTime"));
        e.setTrackUpdateTime(json.optLong("trackUpdateTime"));
        e.setTrackNumberUpdateTime(json.optLong("trackNumberUpdateTime"));
        if (json.has("creatorId")) {
            Profile creator = new Profile();
            creator.setUserId(json.optLong("creatorId"));
            // A missing nickname becomes an empty string.
            creator.setNickname(json.optString("creatorNickname"));
            e.setCreateUser(creator);
        }
        return e;
    }
}
