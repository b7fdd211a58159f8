/*
 * Stores and reads the rows of the local-track table: files found on the device, their match to
 * catalog tracks, their deleted and restored-by-user flags and pinyin-based sort keys. In memory a
 * local track's id is the negated row id, so callers pass negative ids and the queries strip the
 * sign with Math.abs or by removing every "-" from a joined id list. A path that does not start
 * with the file separator is a bare file name for a downloaded file, and every reader expands it
 * with AppConstants.resolveFilePath. The list readers join the local rows to the track table on
 * musicId and build LocalMusicInfo objects through readSortedMusicInfo, where user-restored names
 * override the joined track metadata.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.CloudMusicDatabaseHelper;
import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalMusicDao extends BaseDao {
    /**
     * Prefix that toSortKey puts on keys that do not start with a letter A to Z; toCategoryChar
     * tests for it to group those keys.
     */
    private final String underscoreMarker = "_";
    /**
     * Category that toCategoryChar returns for every key starting with the underscore marker, so
     * all non-letter names fall into one group.
     */
    private final String starMarker = "*";
    /**
     * Category used when a sort-key column is null.
     */
    private final String defaultCategory = "W";
    /**
     * Column aliases for the joined queries, so the local row's path and id can be read by name
     * even if the joined track table has columns named the same.
     */
    private final String filePathAlias = "filepath";
    private final String localMusicIdAlias = "localMusicId";
    /**
     * Lazily created by the synchronized getInstance; the constructor is private, so every caller
     * shares this one object.
     */
    public static LocalMusicDao instance;

    /**
     * Sort modes that orderClause and readSortedMusicInfo accept; orderClause throws for
     * sortReserved and for any other value.
     */
    public static class SortType {
        public static int sortNone = 0;
        public static int sortByAlbum = 1;
        public static int sortByArtist = 2;
        public static int sortByMusic = 3;
        public static int sortByTime = 4;
        public static int sortReserved = 5;
    }

    private LocalMusicDao() {
    }

    public static synchronized LocalMusicDao getInstance() {
        if (instance == null) {
            instance = new LocalMusicDao();
        }

        return instance;
    }

    /**
     * Counts the rows not marked deleted; returns 0 if the query fails.
     */
    public int countLocalMusic() {
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + CloudMusicDatabaseHelper.localTrackTable
                    + " WHERE deleted=0", null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return count;
    }

    /**
     * Accepts a local id of either sign. The returned match id is real_match_id when it is
     * positive, otherwise match_id; the flag is true only when restore_by_user_or_not is 1.
     * Returns (0, false) when no row exists or the query fails.
     */
    public Pair<Long, Boolean> getMatchInfo(long musicId) {
        Cursor cursor = null;
        long matchId = 0;
        boolean restoredByUser = false;

        try {
            cursor = getDatabase().rawQuery("SELECT match_id,real_match_id,restore_by_user_or_not FROM " + CloudMusicDatabaseHelper.localTrackTable
                    + " WHERE id=" + Math.abs(musicId), null);

            if (cursor.moveToNext()) {
                long noRealMatchId = cursor.getLong(0);
                long realMatchId = cursor.getLong(1);

                matchId = noRealMatchId;
                if (realMatchId > 0) {
                    matchId = realMatchId;
                }

                if (cursor.getInt(2) == 1) {
                    restoredByUser = true;
                }

                return Pair.create(matchId, restoredByUser);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return Pair.create(0l, false);
    }

    public Map<Long, Pair<Long[], String>> getPathsByIds(Set<Long> ids) {
        Cursor cursor = null;
        Map<Long, Pair<Long[], String>> result = new HashMap<Long, Pair<Long[], String>>();

        // Returns early because an empty IN list would make invalid SQL.
        if (ids == null || ids.size() == 0) {
            return result;
        }

        try {
            // The same sign-stripped id list is tested against three columns, so one set may mix
            // negated local ids, match ids and private-cloud ids.
            String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE id IN (" + StringUtils.join(ids, ",").replaceAll("-", "") + ") OR match_id IN ("
                            + StringUtils.join(ids, ",").replaceAll("-", "") + ") OR private_cloud_id IN (" + StringUtils.join(ids, ",").replaceAll("-", "") + ")",
                    "id", "match_id", "private_cloud_id", "path", CloudMusicDatabaseHelper.localTrackTable);

            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("path"));
                // A path without a leading separator is a stored bare file name for a downloaded
                // file and has to be expanded to a full path.
                boolean isDownloaded = !path.startsWith(File.separator);

                if (isDownloaded) {
                    path = AppConstants.resolveFilePath(path, 0, 0);
                }

                long localId = cursor.getLong(cursor.getColumnIndex("id")) * -1;
                long matchId = cursor.getLong(cursor.getColumnIndex("match_id"));
                long privateCloudId = cursor.getLong(cursor.getColumnIndex("private_cloud_id"));
                // Picks the key the caller asked with: the negated local id if present, else the
                // match id if present, else the private-cloud id. Example: ids {-7, 900}, a row
                // with id 7 is keyed -7, and a row with id 8 and match_id 900 is keyed 900.
                if (!ids.contains(localId)) {
                    if (!ids.contains(matchId)) {
                        localId = privateCloudId;
                    } else {
                        localId = matchId;
                    }
                }

                // A later row with the same key replaces an earlier one. The value holds match id
                // and private-cloud id in that order, plus the resolved path.
                result.put(localId, Pair.create(new Long[]{matchId, privateCloudId}, path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Returns {LocalMusicInfo with negated id and resolved path, musicId as Long} for the first
     * row whose path matches, or null when there is no row or the query fails.
     */
    public Object[] findByPath(String filePath) {
        String sql;
        String[] params;

        // When the file's bare name resolves back to the same full path, the file sits where
        // downloads are resolved to, and its row may hold either the full path or only the name,
        // so both are searched.
        if (AppConstants.resolveFilePath(FileUtils.getFileName(filePath), 0, 0).equals(filePath)) {
            sql = String.format("SELECT * FROM %s WHERE %s=? OR %s=? ", CloudMusicDatabaseHelper.localTrackTable, "path", "path");
            params = new String[]{filePath, FileUtils.getFileName(filePath)};
        } else {
            sql = String.format("SELECT * FROM %s WHERE %s=?", CloudMusicDatabaseHelper.localTrackTable, "path");
            params = new String[]{filePath};
        }

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, params);
            if (cursor.moveToNext()) {
                LocalMusicInfo localMusicInfo = new LocalMusicInfo();
                localMusicInfo.setId(cursor.getLong(cursor.getColumnIndex("id")) * -1);
                String localPath = cursor.getString(cursor.getColumnIndex("path"));
                localMusicInfo.setDownloaded(!localPath.startsWith(File.separator));

                if (localMusicInfo.isDownloaded()) {
                    localPath = AppConstants.resolveFilePath(localPath, 0, 0);
                }

                localMusicInfo.setFilePath(localPath);
                return new Object[]{localMusicInfo, cursor.getLong(cursor.getColumnIndex("musicId"))};
            }

            return null;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return null;
    }

    /**
     * Reads only local-table columns through readMusicInfo, so no names or album data are filled.
     * The "-" stripping lets callers pass negated ids. Returns an empty list on any failure.
     */
    public List<LocalMusicInfo> getRawByIds(Collection<Long> ids) {
        Cursor cursor = null;
        List<LocalMusicInfo> result = new ArrayList<LocalMusicInfo>();

        try {
            cursor = getDatabase().rawQuery(String.format("SELECT * FROM %s WHERE %s IN (%s)",
                    CloudMusicDatabaseHelper.localTrackTable, "id", StringUtils.join(ids, ",").replaceAll("-", "")), null);
            while (cursor.moveToNext()) {
                LocalMusicInfo localMusicInfo = readMusicInfo(cursor);
                result.add(localMusicInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Match ids are positive catalog ids, so the list is used as given with no sign stripping.
     */
    public List<LocalMusicInfo> getByRealMatchIds(Collection<Long> matchIds) {
        Cursor cursor = null;
        List<LocalMusicInfo> result = new ArrayList<LocalMusicInfo>();

        try {
            cursor = getDatabase().rawQuery(String.format("SELECT * FROM %s WHERE %s IN (%s)",
                    CloudMusicDatabaseHelper.localTrackTable, "real_match_id", StringUtils.join(matchIds, ",")), null);
            while (cursor.moveToNext()) {
                LocalMusicInfo localMusicInfo = readMusicInfo(cursor);
                result.add(localMusicInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Returns {LocalMusicInfo, Boolean deleted} or null. Unlike the other readers, the id placed
     * in the info keeps the row's positive value, and both match columns are copied as stored.
     */
    public Object[] findById(long localId) {
        Cursor cursor = null;

        try {
            cursor = getDatabase().rawQuery(String.format("SELECT * FROM %s WHERE %s=?",
                    CloudMusicDatabaseHelper.localTrackTable, "id"), new String[]{String.valueOf(Math.abs(localId))});

            if (cursor.moveToNext()) {
                LocalMusicInfo localMusicInfo = new LocalMusicInfo();
                localMusicInfo.setInnerAlbumImage(cursor.getString(cursor.getColumnIndex("album_inner_art")));
                localMusicInfo.setMatchId(cursor.getLong(cursor.getColumnIndex("match_id")));
                localMusicInfo.setRealMatchId(cursor.getLong(cursor.getColumnIndex("real_match_id")));
                localMusicInfo.setBitrate(cursor.getInt(cursor.getColumnIndex("bitrate")));
                localMusicInfo.setFilePath(cursor.getString(cursor.getColumnIndex("path")));
                localMusicInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
                localMusicInfo.setDownloaded(!localMusicInfo.getFilePath().startsWith(File.separator));

                if (localMusicInfo.isDownloaded()) {
                    localMusicInfo.setFilePath(AppConstants.resolveFilePath(localMusicInfo.getFilePath(), 0, 0));
                }

                return new Object[]{localMusicInfo, cursor.getInt(cursor.getColumnIndex("deleted")) == 1};
            }

            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Resets only the restored-by-user flag; it leaves deleted and the stored names as they are.
     */
    public void clearRestoreFlag(long localId) {
        ContentValues values = new ContentValues();
        values.put("restore_by_user_or_not", 0);
        getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "id=" + Math.abs(localId), null);
    }

    /**
     * Marking rows deleted also clears their restored-by-user flag, while undeleting leaves that
     * flag unchanged. Returns true when at least one row changed and false on error.
     */
    public boolean setDeleted(Collection<Long> localIds, boolean deleted) {
        try {
            ContentValues values = new ContentValues();
            values.put("deleted", deleted ? 1 : 0);

            if (deleted) {
                values.put("restore_by_user_or_not", 0);
            }

            return getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, String.format("%s IN (%s)",
                    "id", StringUtils.join(localIds, ",").replaceAll("-", "")), null) > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean updateLocalMusic(long id, LocalMusicInfo localMusicInfo, boolean restoredByUser, String matchInfo, long musicId) {
        // A positive real match id is copied into match_id, so both columns agree before they are
        // written.
        if (localMusicInfo.getRealMatchId() > 0) {
            localMusicInfo.setMatchId(localMusicInfo.getRealMatchId());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("bitrate", localMusicInfo.getBitrate());
            values.put("match_id", localMusicInfo.getMatchId());
            values.put("real_match_id", localMusicInfo.getRealMatchId());

            // The matchInfo argument, when not null, is what gets written into the path column.
            if (matchInfo != null) {
                values.put("path", matchInfo);
            }
            // A musicId of 0 leaves the stored musicId unchanged.
            if (musicId != 0) {
                values.put("musicId", musicId);
            }
            // The deleted column is written from restoredByUser.
            values.put("deleted", restoredByUser ? 1 : 0);
            values.put("album_inner_art", localMusicInfo.getInnerAlbumImage() != null ? localMusicInfo.getInnerAlbumImage() : "");

            File file = new File(localMusicInfo.getFilePath());
            // File.lastModified returns 0 when the file does not exist, so a missing file stores
            // time 0.
            long lastModifyTime = file.lastModified();
            values.put("last_modify_time", lastModifyTime);
            values.put("albumname_py", toSortKey(localMusicInfo.getAlbumName()));
            values.put("artistname_py", toSortKey(localMusicInfo.getSingerName()));
            values.put("musicname_py", toSortKey(localMusicInfo.getMusicName(false)));
            values.put("artistname", localMusicInfo.getSingerName());
            values.put("albumname", localMusicInfo.getAlbumName());
            values.put("musicname", localMusicInfo.getMusicName(false));
            // True only when exactly one row was updated.
            return getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "id=?", new String[]{String.valueOf(Math.abs(id))}) == 1;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rewrites only the music name and its sort key, so the album and artist keys keep their
     * earlier values.
     */
    public void updateNames(LocalMusicInfo info) {
        try {
            ContentValues values = new ContentValues();
            values.put("musicname_py", toSortKey(info.getMusicName(false)));
            values.put("musicname", info.getMusicName(false));
            getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "id=?",
                    new String[]{String.valueOf(Math.abs(info.getId()))});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes all three sort keys but the stored names of album and artist only; the musicname
     * column is left as it is.
     */
    public void updateAlbumAndArtistNames(LocalMusicInfo info) {
        try {
            ContentValues values = new ContentValues();
            values.put("albumname_py", toSortKey(info.getAlbumName()));
            values.put("artistname_py", toSortKey(info.getSingerName()));
            values.put("musicname_py", toSortKey(info.getMusicName(false)));
            values.put("artistname", info.getSingerName());
            values.put("albumname", info.getAlbumName());
            getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "id=?",
                    new String[]{String.valueOf(Math.abs(info.getId()))});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the three given names with their keys and takes the modified time from the file of
     * newInfo, not from the row. Returns true when any row matched.
     */
    public boolean updateTagNames(String musicName, String artistname, String albumName, long id, LocalMusicInfo newInfo) {
        try {
            ContentValues values = new ContentValues();
            values.put("albumname_py", toSortKey(albumName));
            values.put("artistname_py", toSortKey(artistname));
            values.put("musicname_py", toSortKey(musicName));
            values.put("artistname", artistname);
            values.put("albumname", albumName);
            values.put("musicname", musicName);
            File file = new File(newInfo.getFilePath());
            long lastModifyTime = file.lastModified();
            values.put("last_modify_time", lastModifyTime);

            return getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "id=?",
                    new String[]{String.valueOf(Math.abs(id))}) > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Records names the user chose and clears both match ids, so readers treat the row as
     * unmatched. The restore flag makes readSortedMusicInfo show these stored names instead of the
     * joined track metadata.
     */
    public void markRestored(long id, String name, String albumName, String artistName, long musicId) {
        try {
            ContentValues values = new ContentValues();

            // Only a negative musicId is written; zero or positive leaves the stored value.
            if (musicId < 0) {
                values.put("musicId", musicId);
            }
            values.put("match_id", 0);
            values.put("real_match_id", 0);
            values.put("restore_by_user_or_not", 1);
            values.put("albumname_py", toSortKey(albumName));
            values.put("artistname_py", toSortKey(artistName));
            values.put("musicname_py", toSortKey(name));
            values.put("artistname", artistName);
            values.put("albumname", albumName);
            values.put("musicname", name);

            getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "id=?", new String[]{String.valueOf(Math.abs(id))});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive music id is also written as both match ids; zero or negative updates musicId
     * alone. True only when one row changed.
     */
    public boolean updateMusicId(long id, long fMusicId) {
        try {
            ContentValues values = new ContentValues();
            values.put("musicId", fMusicId);

            if (fMusicId > 0) {
                values.put("match_id", fMusicId);
                values.put("real_match_id", fMusicId);
            }

            return getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "id=?", new String[]{String.valueOf(Math.abs(id))}) == 1;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * mark stores only the file name as the path, which readers treat as a downloaded file;
     * apkAlertInited inserts the row already marked deleted; readFileLastModifyTime false stores
     * time 0. On success the info gets the negated new row id and true is returned.
     */
    public boolean insertLocalMusic(LocalMusicInfo localMusicInfo, boolean apkAlertInited, boolean mark, boolean readFileLastModifyTime) {
        if (localMusicInfo.getRealMatchId() > 0) {
            localMusicInfo.setMatchId(localMusicInfo.getRealMatchId());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("musicId", localMusicInfo.getfMusicId());
            values.put("bitrate", localMusicInfo.getBitrate());
            values.put("match_id", localMusicInfo.getMatchId());
            values.put("real_match_id", localMusicInfo.getRealMatchId());
            values.put("path", mark ? FileUtils.getFileName(localMusicInfo.getFilePath()) : localMusicInfo.getFilePath());
            values.put("deleted", apkAlertInited ? 1 : 0);
            values.put("album_inner_art", localMusicInfo.getInnerAlbumImage() != null ? localMusicInfo.getInnerAlbumImage() : "");

            long lastModifyTime = readFileLastModifyTime ? new File(localMusicInfo.getFilePath()).lastModified() : 0;
            values.put("last_modify_time", lastModifyTime);
            values.put("albumname_py", toSortKey(localMusicInfo.getAlbumName()));
            values.put("artistname_py", toSortKey(localMusicInfo.getSingerName()));
            values.put("musicname_py", toSortKey(localMusicInfo.getMusicName(false)));
            values.put("artistname", localMusicInfo.getSingerName());
            values.put("albumname", localMusicInfo.getAlbumName());
            values.put("musicname", localMusicInfo.getMusicName(false));
            values.put("restore_by_user_or_not", 0);

            // SQLiteDatabase.insert returns -1 on failure, which leaves the info's id unchanged
            // and returns false.
            long insertedId = getDatabase().insert(CloudMusicDatabaseHelper.localTrackTable, null, values);
            if (insertedId != -1) {
                localMusicInfo.setId(-insertedId);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the key used for ordering and grouping. A blank name gives "_w". Otherwise the
     * trimmed name's pinyin first letters are uppercased, and a key whose first character is
     * outside A to Z gets "_" in front: a result of "3d" becomes "_3D", so such names sort after
     * the letters.
     */
    private String toSortKey(String input) {
        String result;

        if (StringUtils.isBlank(input)) {
            result = "_w";
        } else {
            // 去除两端空格
            input = input.trim();
            result = PinyinUtils.getPinyinFirstLetter(input).toUpperCase();
            if (result.codePointAt(0) < 'A' || result.codePointAt(0) > 'Z') {
                result = underscoreMarker + result;
            }
        }

        return result;
    }

    /**
     * Maps a sort key to its group label. Null gives "W", any key starting with "_" (including the
     * blank-name key "_w") gives "*", and any other key is returned whole, not cut to one
     * character.
     */
    private String toCategoryChar(String input) {
        String result = input == null ? defaultCategory : input;

        if (result.startsWith(underscoreMarker)) {
            return starMarker;
        }

        return result;
    }

    /**
     * Each name sort falls back to the raw name to order rows that share a pinyin key; time sort
     * puts the newest first. sortNone adds no clause.
     */
    private String orderClause(int sortType) {
        String orderBy;

        if (sortType == SortType.sortNone) {
            orderBy = "";
        } else if (sortType == SortType.sortByAlbum) {
            orderBy = " ORDER BY " + "albumname_py ASC,albumname ASC";
        } else if (sortType == SortType.sortByArtist) {
            orderBy = " ORDER BY " + "artistname_py ASC,artistname ASC";
        } else if (sortType == SortType.sortByMusic) {
            orderBy = " ORDER BY " + "musicname_py ASC,musicname ASC";
        } else if (sortType == SortType.sortByTime) {
            orderBy = " ORDER BY " + "last_modify_time DESC";
        } else {
            // queryMusic builds its SQL inside its try block, so a bad sortType there ends as an
            // empty list rather than an exception to the caller.
            throw new IllegalArgumentException("sortType error:" + sortType);
        }

        return orderBy;
    }

    /**
     * The INNER JOIN drops local rows whose musicId has no row in the track table, so such deleted
     * rows are not returned.
     */
    public List<LocalMusicInfo> getDeletedMusic() {
        Cursor cursor = null;
        List<LocalMusicInfo> result = new ArrayList<LocalMusicInfo>();

        try {
            cursor = getDatabase().rawQuery(String.format("SELECT *, %s.%s as %s, %s.%s as %s FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE deleted=1",
                    CloudMusicDatabaseHelper.localTrackTable, "path", filePathAlias,
                    CloudMusicDatabaseHelper.localTrackTable, "id", localMusicIdAlias,
                    CloudMusicDatabaseHelper.localTrackTable, CloudMusicDatabaseHelper.trackTable,
                    CloudMusicDatabaseHelper.localTrackTable, "musicId",
                    CloudMusicDatabaseHelper.trackTable, "id"), null);
            while (cursor.moveToNext()) {
                LocalMusicInfo localMusicInfo = readJoinedMusicInfo(cursor, filePathAlias, localMusicIdAlias);
                result.add(localMusicInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Receives each batch from queryMusic on the calling thread while the cursor is still open;
     * isFirstBatch is true only for the first call.
     */
    public interface BatchCallback {
        void onBatchLoaded(List<LocalMusicInfo> loadedLocalMusics, boolean isFirstBatch);
    }

    /**
     * @param deleted    null搜索全部，true搜索已删除，false搜索未删除
     * @param deletedSet 保存被删除的本地歌曲路径
     * @param sortType   LocalMusicDao.SortType
     * @param callback   分批加载回调
     * @param perCount   每页数量
     */
    public List<LocalMusicInfo> queryMusic(Boolean deleted, Set<String> deletedSet, int sortType, BatchCallback callback, int perCount) {
        Cursor cursor = null;
        List<LocalMusicInfo> result = new ArrayList<LocalMusicInfo>();

        try {
            // The INNER JOIN on musicId drops local rows that have no matching track row, both
            // from the result and from deletedSet.
            cursor = getDatabase().rawQuery(String.format("SELECT *, %s.%s as %s, %s.%s as %s FROM %s INNER JOIN %s ON %s.%s = %s.%s" + orderClause(sortType),
                    CloudMusicDatabaseHelper.localTrackTable, "path", filePathAlias,
                    CloudMusicDatabaseHelper.localTrackTable, "id", localMusicIdAlias,
                    CloudMusicDatabaseHelper.localTrackTable, CloudMusicDatabaseHelper.trackTable,
                    CloudMusicDatabaseHelper.localTrackTable, "musicId",
                    CloudMusicDatabaseHelper.trackTable, "id"), null);
            List<LocalMusicInfo> perResults = new ArrayList<LocalMusicInfo>();
            boolean hasNext = cursor.moveToNext();

            // With no rows the callback still fires once with an empty first batch, so a listener
            // can clear its list.
            if (!hasNext) {
                if (callback != null) {
                    callback.onBatchLoaded(new ArrayList<LocalMusicInfo>(), true);
                }
                return result;
            }

            boolean first = true;
            while (hasNext) {
                LocalMusicInfo localMusicInfo = readSortedMusicInfo(cursor, sortType, filePathAlias, localMusicIdAlias);
                boolean isDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

                // A null filter keeps every row; Boolean true keeps only deleted rows and false
                // only undeleted ones. The null test comes first so the Boolean is never unboxed
                // when null.
                if (deleted == null || (deleted && isDeleted) || (!deleted && !isDeleted)) {
                    result.add(localMusicInfo);
                    perResults.add(localMusicInfo);
                }

                String filePath = localMusicInfo.getFilePath();
                // Every deleted row's path is collected, whichever rows the filter keeps.
                if (deletedSet != null && isDeleted) {
                    deletedSet.add(filePath);
                }

                hasNext = cursor.moveToNext();
                // A batch is flushed once it holds more than perCount items or at the last row.
                // With perCount 2 and five kept rows the batches are 3 and 2. The last flush may
                // be an empty list when the final rows were filtered out.
                if (callback != null && (perResults.size() > perCount || !hasNext)) {
                    callback.onBatchLoaded(perResults, first);
                    perResults = new ArrayList<LocalMusicInfo>();
                    first = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * For a downloaded file the row stores only the file name, so that is what is matched. Returns
     * true even when no row was removed.
     */
    public boolean deleteByPath(String filePath, boolean downloaded) {
        try {
            getDatabase().delete(CloudMusicDatabaseHelper.localTrackTable, String.format("%s=?", "path"),
                    new String[]{downloaded ? FileUtils.getFileName(filePath) : filePath});
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Accepts negated ids because every "-" is stripped; true unless the delete throws.
     */
    public boolean deleteByIds(Collection<Long> ids) {
        try {
            getDatabase().delete(CloudMusicDatabaseHelper.localTrackTable, String.format("%s IN (%s)",
                    "id", StringUtils.join(ids, ",").replaceAll("-", "")), null);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public List<Long> getUndeletedIds() {
        Cursor cursor = null;
        List<Long> result = new ArrayList<Long>();

        try {
            cursor = getDatabase().rawQuery("SELECT id FROM " + CloudMusicDatabaseHelper.localTrackTable
                    + " WHERE deleted=0", null);
            while (cursor.moveToNext()) {
                // Negated to the in-memory id form.
                long musicId = -1 * cursor.getLong(cursor.getColumnIndex("id"));
                result.add(musicId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Returns undeleted row ids with their positive sign: rows without a positive match id first,
     * then matched rows, each group keeping query order. Example: rows (1,0), (2,55), (3,-1) give
     * [1, 3, 2].
     */
    public List<Long> getIdsOrderedByMatch() {
        Cursor cursor = null;
        List<Long> result = new ArrayList<Long>();

        try {
            // A LinkedHashMap keeps query order, so removing the unmatched entries leaves the
            // matched ones in order.
            Map<Long, Long> idAndMatchIds = new LinkedHashMap<Long, Long>();
            cursor = getDatabase().rawQuery("SELECT id, match_id FROM " + CloudMusicDatabaseHelper.localTrackTable
                    + " WHERE deleted=0", null);
            while (cursor.moveToNext()) {
                idAndMatchIds.put(cursor.getLong(cursor.getColumnIndex("id")),
                        cursor.getLong(cursor.getColumnIndex("match_id")));
            }

            Iterator<Map.Entry<Long, Long>> iterator = idAndMatchIds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Long> entry = iterator.next();
                if (entry.getValue() <= 0) {
                    result.add(entry.getKey());
                    iterator.remove();
                }
            }

            result.addAll(idAndMatchIds.keySet());
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Reads one joined row at the given offset with no ORDER BY and no deleted filter; returns
     * null when the offset is past the end or the query fails.
     */
    public LocalMusicInfo getAtOffset(long startOffset) {
        Cursor cursor = null;
        LocalMusicInfo localMusicInfo = null;

        try {
            cursor = getDatabase().rawQuery(String.format("SELECT *, %s.%s as %s, %s.%s as %s FROM %s INNER JOIN %s ON %s.%s = %s.%s limit 1 offset " + startOffset,
                    CloudMusicDatabaseHelper.localTrackTable, "path", filePathAlias,
                    CloudMusicDatabaseHelper.localTrackTable, "id", localMusicIdAlias,
                    CloudMusicDatabaseHelper.localTrackTable, CloudMusicDatabaseHelper.trackTable,
                    CloudMusicDatabaseHelper.localTrackTable, "musicId",
                    CloudMusicDatabaseHelper.trackTable, "id"), null);
            if (cursor.moveToFirst()) {
                localMusicInfo = readJoinedMusicInfo(cursor, filePathAlias, localMusicIdAlias);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return localMusicInfo;
    }

    /**
     * Uses the same join as queryMusic, so ids whose local row has no track row are missing from
     * the result; the result follows the query's row order, not the order of localIds.
     */
    public List<LocalMusicInfo> getByIds(Collection<Long> localIds) {
        Cursor cursor = null;
        List<LocalMusicInfo> result = new ArrayList<LocalMusicInfo>();

        try {
            cursor = getDatabase().rawQuery(String.format("SELECT *, %s.%s as %s, %s.%s as %s FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE "
                            + CloudMusicDatabaseHelper.localTrackTable + ".id IN (" + StringUtils.join(localIds, ",").replaceAll("-", "") + ")",
                    CloudMusicDatabaseHelper.localTrackTable, "path", filePathAlias,
                    CloudMusicDatabaseHelper.localTrackTable, "id", localMusicIdAlias,
                    CloudMusicDatabaseHelper.localTrackTable, CloudMusicDatabaseHelper.trackTable,
                    CloudMusicDatabaseHelper.localTrackTable, "musicId",
                    CloudMusicDatabaseHelper.trackTable, "id"), null);
            while (cursor.moveToNext()) {
                LocalMusicInfo localMusicInfo = readJoinedMusicInfo(cursor, filePathAlias, localMusicIdAlias);
                result.add(localMusicInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Builds an info from local-table columns only. The id is negated, a bare path is resolved,
     * and the match id comes from real_match_id if positive, else match_id if positive, else it is
     * left unset.
     */
    private LocalMusicInfo readMusicInfo(Cursor cursor) {
        LocalMusicInfo info = new LocalMusicInfo();
        info.setId(-1 * cursor.getLong(cursor.getColumnIndex("id")));
        info.setfMusicId(cursor.getLong(cursor.getColumnIndex("musicId")));
        info.setBitrate(cursor.getInt(cursor.getColumnIndex("bitrate")));
        info.setFilePath(cursor.getString(cursor.getColumnIndex("path")));
        info.setDownloaded(!info.getFilePath().startsWith(File.separator));

        if (info.isDownloaded()) {
            info.setFilePath(AppConstants.resolveFilePath(info.getFilePath(), 0, 0));
        }

        long matchId = cursor.getLong(cursor.getColumnIndex("real_match_id"));
        if (matchId > 0) {
            info.setMatchId(matchId);
            info.setRealMatchId(matchId);
        } else {
            matchId = cursor.getLong(cursor.getColumnIndex("match_id"));
            if (matchId > 0) {
                info.setMatchId(matchId);
            }
        }

        info.setInnerAlbumImage(cursor.getString(cursor.getColumnIndex("album_inner_art")));
        return info;
    }

    /**
     * Expects a row of the local and track join. The track columns fill the info first, then local
     * values override them. Each sort type uses its own key as the info's pinyin; time sort stores
     * the time as text, and any other type leaves the pinyin unset.
     */
    private LocalMusicInfo readSortedMusicInfo(Cursor cursor, int sortType, String filePathColumnName, String localMusicIdColumnName) {
        LocalMusicInfo info;

        info = new LocalMusicInfo();
        // Runs before the local fields are set, so the local id, path and bitrate below replace
        // any track-table values of the same meaning.
        MusicDao.fillFromCursor(info, cursor);
        info.setIsRestoredByUser(cursor.getInt(cursor.getColumnIndex("restore_by_user_or_not")) == 1);
        info.setId(-1 * cursor.getLong(cursor.getColumnIndex(localMusicIdColumnName)));
        info.setBitrate(cursor.getInt(cursor.getColumnIndex("bitrate")));
        info.setfMusicId(cursor.getLong(cursor.getColumnIndex("musicId")));
        info.setFilePath(cursor.getString(cursor.getColumnIndex(filePathColumnName)));
        info.setDownloaded(!info.getFilePath().startsWith(File.separator));
        info.setTime(cursor.getLong(cursor.getColumnIndex("last_modify_time")));

        if (sortType == SortType.sortByAlbum) {
            info.setPinyin(cursor.getString(cursor.getColumnIndex("albumname_py")));
        } else if (sortType == SortType.sortByArtist) {
            info.setPinyin(cursor.getString(cursor.getColumnIndex("artistname_py")));
        } else if (sortType == SortType.sortByMusic) {
            info.setPinyin(cursor.getString(cursor.getColumnIndex("musicname_py")));
        } else if (sortType == SortType.sortByTime) {
            info.setPinyin(cursor.getString(cursor.getColumnIndex("last_modify_time")));
        }

        if (info.isDownloaded()) {
            info.setFilePath(AppConstants.resolveFilePath(info.getFilePath(), 0, 0));
        }

        long matchId = cursor.getLong(cursor.getColumnIndex("real_match_id"));
        if (matchId > 0) {
            info.setMatchId(matchId);
            info.setRealMatchId(matchId);
        } else {
            matchId = cursor.getLong(cursor.getColumnIndex("match_id"));
            if (matchId > 0) {
                info.setMatchId(matchId);
            }
        }

        // For a restored row the stored local names replace the track metadata. The stored music
        // name is used only if not blank and the name from the track row is not the localized
        // "unknown" text; otherwise the name is taken from the file name.
        if (info.isRestoredByUser()) {
            String musicName = cursor.getString(cursor.getColumnIndex("musicname"));
            if (!StringUtils.isBlank(musicName)) {
                String unknown = NeteaseMusicApplication.getInstance().getResources().getString(R.string.unknown);
                if (!unknown.equals(info.getMusicName())) {
                    info.setMusicName(musicName);
                } else {
                    info.setMusicNameWithFileName();
                }
            } else {
                info.setMusicNameWithFileName();
            }

            String albumName = cursor.getString(cursor.getColumnIndex("albumname"));
            // The album id is set to 0 so the album is not tied to a catalog album.
            info.getAlbum().setName(albumName);
            info.getAlbum().setId(0);

            String artistName = cursor.getString(cursor.getColumnIndex("artistname"));
            // A single artist built from the stored name replaces any artists from the track row.
            Artist artist = new Artist();
            artist.setName(artistName);
            List<Artist> artists = new ArrayList<Artist>();
            artists.add(artist);
            info.setArtists(artists);
        }

        info.setInnerAlbumImage(cursor.getString(cursor.getColumnIndex("album_inner_art")));
        // Group labels come from the stored sort keys of each name, so restored and non-restored
        // rows are grouped the same way.
        info.setCategoryChar(toCategoryChar(cursor.getString(cursor.getColumnIndex("musicname_py"))));
        info.getAlbum().setCategoryChar(toCategoryChar(cursor.getString(cursor.getColumnIndex("albumname_py"))));
        // Guarded because a non-restored track row may have no artists.
        if (info.getArtists().size() > 0) {
            info.getArtists().get(0).setCategoryChar(toCategoryChar(cursor.getString(cursor.getColumnIndex("artistname_py"))));
        }

        info.setLastModifyTime(cursor.getLong(cursor.getColumnIndex("last_modify_time")));
        MusicDao.applyExtraInfo(info, cursor.getString(cursor.getColumnIndex("extra_info")));
        MusicDao.applyPrivilegeInfo(info, cursor.getString(cursor.getColumnIndex("privilege_info")));

        return info;
    }

    private LocalMusicInfo readJoinedMusicInfo(Cursor cursor, String filePathColumnName, String localMusicIdColumnName) {
        // Passing -1 skips the sort-key pinyin, since -1 matches none of the sort types.
        return readSortedMusicInfo(cursor, -1, filePathColumnName, localMusicIdColumnName);
    }

    // 将路径转义后拼成 SQL 的 IN 列表内容
    private static String toQuotedPathList(Collection<String> paths) {
        // Each embedded double quote is doubled and every path is wrapped in double quotes.
        // Example: a"b and c give "a""b","c".
        List<String> escaped = new ArrayList<String>();
        for (String path : paths) {
            escaped.add(path == null ? null : path.replace("\"", "\"\""));
        }
        return "\"" + TextUtils.join("\",\"", escaped) + "\"";
    }

    /**
     * Sets the private-cloud id on every row whose path is in the set and returns how many rows
     * changed, or 0 on error.
     */
    public int updatePrivateCloudId(HashSet<String> saveFilePaths, MusicInfo musicInfo) {
        try {
            ContentValues values = new ContentValues();
            values.put("private_cloud_id", musicInfo.getPrivateCloudSongId());

            int modCount = getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "path IN (" + toQuotedPathList(saveFilePaths) + ")", null);
            // Downloaded files are stored by bare file name, so when no full path matched, the
            // update is tried again with the part after the last separator: "/music/x/song.mp3"
            // becomes "song.mp3".
            if (modCount == 0) {
                //second chance
                HashSet<String> secondTryPaths = new HashSet<String>();
                for (String path : saveFilePaths) {
                    int lastSlash = path.lastIndexOf(File.separator);
                    if (lastSlash >= 0) {
                        secondTryPaths.add(path.substring(lastSlash + 1, path.length()));
                    } else {
                        secondTryPaths.add(path);
                    }
                }

                modCount = getDatabase().update(CloudMusicDatabaseHelper.localTrackTable, values, "path IN (" + toQuotedPathList(secondTryPaths) + ")", null);
                return modCount;
            }
            return modCount;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return 0;
    }
}
