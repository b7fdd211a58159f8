/*
 * Keeps per-user upload records in the upload_music table and serves the queries and updates the
 * upload pipeline makes as each file moves through its states. getDatabase supplies
 * UploadDbHelper's database, and the methods run against the database field from AbstractDatabase.
 * Records travel as DownloadInfo objects whose fields are reused for upload columns: insertAll
 * writes name, album, artist and bitrate from url, md5, savePath and type, and writes md5,
 * check_id, file_id and song_id from ETag, lastModified, downloadedBytes and totalBytes. The
 * readers map them back the same way. Reads catch any Throwable and return whatever they gathered;
 * writes log the error and return a failure code.
 */
package com.netease.cloudmusic.module.download.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.cloudmusic.activity.UploadMusicActivity.UploadItem;
import com.netease.cloudmusic.module.transfer.base.AbstractDatabase;
import com.netease.cloudmusic.module.upload.db.UploadDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class UploadMusicDao extends AbstractDatabase {
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach this
     * instance.
     */
    private static final UploadMusicDao INSTANCE = new UploadMusicDao();

    @Override
    public SQLiteDatabase getDatabase() {
        return UploadDbHelper.getInstance().getDatabase();
    }

    private UploadMusicDao() {
    }

    public static UploadMusicDao getInstance() {
        return INSTANCE;
    }

    // Quotes each value as an SQL string literal for an IN list
    private static String toSqlList(Collection<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            // String.valueOf turns a null element into the text null before quoting. Each value is
            // escaped, so a path containing a quote stays one literal: a and b'c become
            // 'a','b''c'. An empty collection gives an empty string.
            DatabaseUtils.appendEscapedSQLString(builder, String.valueOf(value));
        }
        return builder.toString();
    }

    /**
     * @return Records by file path
     */
    HashMap<String, DownloadInfo> getMusicsByPaths(ArrayList<String> filePaths, long userId) {
        HashMap<String, DownloadInfo> result = new HashMap<String, DownloadInfo>();
        Cursor cursor = null;
        try {
            // These six columns come back on the record as fileName, ETag, lastModified,
            // downloadedBytes, totalBytes and state, the same fields insertAll writes them from.
            String[] queryColumns = {"file_path", "md5", "check_id", "file_id", "song_id", "state"};
            String selection = "user_id=? AND file_path IN (" + toSqlList(filePaths) + ")";
            // The paths are inlined through toSqlList, while the user id stays a bound argument.
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{"" + userId});

            while (cursor.moveToNext()) {
                DownloadInfo record = new DownloadInfo();
                String filePath = cursor.getString(cursor.getColumnIndex(queryColumns[0]));
                record.setFileName(filePath);
                record.setETag(cursor.getString(cursor.getColumnIndex(queryColumns[1])));
                record.setLastModified(cursor.getString(cursor.getColumnIndex(queryColumns[2])));
                record.setDownloadedBytes(cursor.getLong(cursor.getColumnIndex(queryColumns[3])));
                record.setTotalBytes(cursor.getLong(cursor.getColumnIndex(queryColumns[4])));
                record.setState(cursor.getInt(cursor.getColumnIndex(queryColumns[5])));
                // If the same path came back more than once, the later row replaces the earlier
                // one in the map.
                result.put(filePath, record);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * @return (song ids in state 5, song ids in state 7)
     */
    Pair<HashSet<Long>, HashSet<Long>> getSongIdPairs(long userId) {
        HashSet<Long> finishedSongIds = new HashSet<Long>();
        HashSet<Long> otherSongIds = new HashSet<Long>();
        Pair<HashSet<Long>, HashSet<Long>> result = new Pair<HashSet<Long>, HashSet<Long>>(finishedSongIds, otherSongIds);
        Cursor cursor = null;
        try {
            String[] queryColumns = {"song_id", "state"};
            String selection = "user_id=? AND state IN (?, ?)";
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{"" + userId, "" + 5, "" + 7});

            while (cursor.moveToNext()) {
                // Column 1 is state and column 0 is song_id, in queryColumns order. Because the
                // query admits only states 5 and 7, the else branch collects state 7. Song ids
                // shared by several files appear once per set.
                int state = cursor.getInt(1);
                if (state == 5) {
                    finishedSongIds.add(cursor.getLong(0));
                } else {
                    otherSongIds.add(cursor.getLong(0));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * @return File path set.
     */
    HashSet<String> getFilePathsBySong(long songId, long userId) {
        HashSet<String> filePaths = new HashSet<String>();
        Cursor cursor = null;
        try {
            String[] queryColumns = {"file_path"};
            String selection = "song_id=? AND user_id=?";
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{"" + songId, "" + userId});

            // A song id shared by several files yields all their paths, with duplicates dropped by
            // the set.
            while (cursor.moveToNext()) {
                filePaths.add(cursor.getString(0));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return filePaths;
    }

    /**
     * @return (count in state 5, count in state 5 or below).
     */
    Pair<Integer, Integer> getStateCounts(long userId) {
        // Both counts run inside one transaction so they read the same table contents. The
        // transaction is ended in finally and marked successful only when both queries complete.
        database.beginTransaction();
        int countFinished = 0;
        int countNonWaiting = 0;

        Cursor cursor = null;
        try {
            String[] queryColumns = {"COUNT(*)"};
            String selection = "user_id=? AND state" + "=?";
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{"" + userId, "" + 5});
            while (cursor.moveToNext()) {
                countFinished = cursor.getInt(0);
            }
            // The first cursor is closed here because the variable is reused for the second query,
            // and finally only closes the last one.
            cursor.close();

            // The second count includes state 5 itself. For example, rows in states 0, 4, 5 and 7
            // give the pair (1, 3).
            selection = "user_id=? AND state" + "<=?";
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{"" + userId, "" + 5});
            while (cursor.moveToNext()) {
                countNonWaiting = cursor.getInt(0);
            }

            database.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            database.endTransaction();
        }
        return new Pair<Integer, Integer>(countFinished, countNonWaiting);
    }

    int countByUser(long userId) {
        int count = 0;
        Cursor cursor = null;
        try {
            String[] queryColumns = {"COUNT(*)"};
            String selection = "user_id=?";
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{"" + userId});

            // COUNT(*) yields one row, so the loop reads it once; the count stays 0 if the query
            // fails.
            while (cursor.moveToNext()) {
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
     * Builds every record of the user as an UploadItem and returns them twice: as a list in cursor
     * order, and as a map keyed by file path that holds the same item objects.
     */
    Pair<ArrayList<UploadItem>, HashMap<String, UploadItem>> loadAllByUser(long userId) {
        ArrayList<UploadItem> uploadItemList = new ArrayList<UploadItem>();
        HashMap<String, UploadItem> uploadItemMap = new HashMap<String, UploadItem>();
        Pair<ArrayList<UploadItem>, HashMap<String, UploadItem>> uploadItems =
                new Pair<ArrayList<UploadItem>, HashMap<String, UploadItem>>(uploadItemList, uploadItemMap);

        Cursor cursor = null;
        try {
            String[] queryColumns = {"file_path", "name", "album", "artist", "bitrate", "file_length", "time", "state", "fail_reason"};
            String selection = "user_id=?";
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{"" + userId});

            LocalUploadQueue queue = LocalUploadQueue.getInstance();
            while (cursor.moveToNext()) {
                DownloadInfo record = new DownloadInfo();
                String filePath = cursor.getString(cursor.getColumnIndex(queryColumns[0]));
                record.setFileName(filePath);
                // name, album and artist go into url, md5 and savePath; bitrate goes into type,
                // file_length into startTime and time into uploadTime, mirroring the columns
                // insertAll writes.
                record.setUrl(cursor.getString(cursor.getColumnIndex(queryColumns[1])));
                record.setMd5(cursor.getString(cursor.getColumnIndex(queryColumns[2])));
                record.setSavePath(cursor.getString(cursor.getColumnIndex(queryColumns[3])));
                record.setType(cursor.getInt(cursor.getColumnIndex(queryColumns[4])));
                record.setStartTime(cursor.getLong(cursor.getColumnIndex(queryColumns[5])));
                record.setUploadTime(cursor.getLong(cursor.getColumnIndex(queryColumns[6])));
                int state = cursor.getInt(cursor.getColumnIndex(queryColumns[7]));
                // The stored state is not used as is. LocalUploadQueue.resolveState gets the path,
                // the stored state and the user, and its return value is what the item carries.
                state = queue.resolveState(filePath, state, userId);
                record.setState(state);
                int failReason = cursor.getInt(cursor.getColumnIndex(queryColumns[8]));
                record.setFailReason(failReason);

                UploadItem item = new UploadItem(record);
                uploadItemList.add(item);

                // A repeated path keeps both items in the list, but the map points to the later
                // one.
                uploadItemMap.put(filePath, item);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return uploadItems;
    }

    int getState(String filePath, long userId) {
        // -1 is returned when no row matches or the query fails; if several rows match, the last
        // one read wins.
        int state = -1;
        Cursor cursor = null;
        try {
            String[] queryColumns = {"state"};
            String selection = "file_path=? AND user_id=?";
            cursor = database.rawQuery("SELECT " + TextUtils.join(",", queryColumns) + " FROM upload_music WHERE " + selection,
                    new String[]{filePath, "" + userId});

            while (cursor.moveToNext()) {
                state = cursor.getInt(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return state;
    }

    /*####################################### WRITE #######################################*/

    int insertAll(ArrayList<UploadTask> tasks, long userId) {
        // All tasks are written in one transaction. If any insert throws, endTransaction runs
        // without the success mark, so none of the rows is kept, and the method returns -1.
        // Success returns 1, not a row count.
        try {
            database.beginTransaction();
            try {
                int count = tasks.size();
                for (int i = 0; i < count; ++i) {
                    UploadTask task = tasks.get(i);
                    String filePath = task.getFilePath();
                    DownloadInfo record = task.getRecord();

                    ContentValues v = new ContentValues();
                    v.put("file_path", filePath);
                    v.put("user_id", userId);
                    v.put("name", record.getUrl());
                    v.put("album", record.getMd5());
                    v.put("artist", record.getSavePath());
                    v.put("bitrate", record.getType());
                    v.put("md5", record.getETag());
                    v.put("check_id", record.getLastModified());
                    v.put("file_id", record.getDownloadedBytes());
                    v.put("song_id", record.getTotalBytes());
                    // file_length is measured from disk at insert time; File.length gives 0 for a
                    // file that does not exist.
                    v.put("file_length", new File(filePath).length());
                    v.put("time", System.currentTimeMillis());
                    // Every inserted or replaced row starts at state 0, and time records the
                    // insertion moment in milliseconds.
                    v.put("state", 0);
                    // CONFLICT_REPLACE makes an insert that conflicts with an existing row replace
                    // it instead of failing the batch.
                    database.insertWithOnConflict("upload_music", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return 1;
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    int deleteByPaths(HashSet<String> filePaths, long userId) {
        try {
            // Returns the number of deleted rows, or -1 on error. The paths are inlined with
            // toSqlList, and only the user id is bound.
            return database.delete("upload_music",
                    "file_path IN (" + toSqlList(filePaths) + ") AND user_id=?",
                    new String[]{"" + userId});
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    int deleteBySong(long songId, long userId) {
        try {
            database.delete("upload_music",
                    "song_id=? AND user_id=?",
                    new String[]{"" + songId, "" + userId});
            // Returns 1 whether or not any row matched, and 0 on error, unlike the other writers,
            // which return -1.
            return 1;
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return 0;
        }
    }

    int updateStateByPaths(HashSet<String> filePaths, int state, int reason, long userId) {
        try {
            ContentValues v = new ContentValues();
            v.put("state", state);
            // A negative reason leaves fail_reason untouched, so callers can change only the
            // state; a reason of 0 or above is written.
            if (reason >= 0) {
                v.put("fail_reason", reason);
            }
            return database.update("upload_music", v,
                    "file_path IN (" + toSqlList(filePaths) + ") AND user_id=?",
                    new String[]{"" + userId});
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    int updateMd5(String filePath, String md5, long userId) {
        try {
            ContentValues v = new ContentValues();
            v.put("md5", md5);
            // Returns the number of rows updated, or -1 on error. UploadTask stores the hash here
            // right after computing it.
            return database.update("upload_music", v,
                    "file_path=? AND user_id=?", new String[]{filePath, "" + userId});
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stores the check id and file id together because UploadTask receives both from one server
     * call; the file id written at that point is 0 or -1.
     */
    int updateCheckInfo(String filePath, String checkId, long fileId, long userId) {
        try {
            ContentValues v = new ContentValues();
            v.put("check_id", checkId);
            v.put("file_id", fileId);
            return database.update("upload_music", v,
                    "file_path=? AND user_id=?", new String[]{filePath, "" + userId});
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    int updateState(String filePath, int state, int reason, long userId) {
        try {
            ContentValues v = new ContentValues();
            v.put("state", state);
            // Here reason 0 leaves fail_reason unchanged, unlike updateStateByPaths, which writes
            // 0.
            if (reason != 0) {
                v.put("fail_reason", reason);
            }
            // Reason 4 also clears md5 and check_id. UploadTask treats an empty ETag or
            // lastModified as missing, so a record read back through getMusicsByPaths makes the
            // next run hash the file and query the server again.
            if (reason == 4) {
                v.put("md5", (String) null);
                v.put("check_id", (String) null);
            }
            return database.update("upload_music", v,
                    "file_path=? AND user_id=?", new String[]{filePath, "" + userId});
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    int updateFileId(String filePath, long fileId, long userId) {
        try {
            ContentValues v = new ContentValues();
            // UploadTask stores here the id that NosUploader returned for the file.
            v.put("file_id", fileId);
            return database.update("upload_music", v,
                    "file_path=? AND user_id=?", new String[]{filePath, "" + userId});
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    int updateSongAndState(String filePath, long songId, int state, long userId) {
        try {
            ContentValues v = new ContentValues();
            // Both values are written in one update; UploadTask calls this with state 5 once the
            // song details are accepted.
            v.put("song_id", songId);
            v.put("state", state);
            return database.update("upload_music", v,
                    "file_path=? AND user_id=?", new String[]{filePath, "" + userId});
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sets songs of the first set to state 7 and songs of the second set to state 6.
     *
     * @return (file paths of the first set, file paths of the second set)
     */
    Pair<HashSet<String>, HashSet<String>> updateSongStates(HashSet<Long> removedSongIds,
                                                            HashSet<Long> arrivedSongIds, long userId) {
        // Each set is handled the same way: the paths matching its song ids are collected, and
        // then those rows are updated with the same selection string, so the returned paths are
        // the rows changed. Both passes are committed together in one transaction.
        HashSet<String> removedFilePaths = new HashSet<String>();
        HashSet<String> arrivedFilePaths = new HashSet<String>();
        Pair<HashSet<String>, HashSet<String>> result = new Pair<HashSet<String>, HashSet<String>>(removedFilePaths, arrivedFilePaths);

        try {
            database.beginTransaction();
            Cursor cursor = null;
            try {
                // Song ids are Longs, so they are joined straight into the SQL without quoting.
                // For example, ids 12 and 15 give song_id IN (12,15) AND user_id=?.
                String selection = "song_id IN (" + TextUtils.join(",", removedSongIds) + ") AND user_id=?";
                cursor = database.rawQuery("SELECT file_path FROM upload_music WHERE " + selection, new String[]{"" + userId});
                while (cursor.moveToNext()) {
                    removedFilePaths.add(cursor.getString(0));
                }
                // The cursor is closed before the variable is reused; finally only closes the
                // second cursor.
                cursor.close();

                ContentValues v = new ContentValues();
                v.put("state", 7);
                database.update("upload_music", v, selection, new String[]{"" + userId});

                selection = "song_id IN (" + TextUtils.join(",", arrivedSongIds) + ") AND user_id=?";
                cursor = database.rawQuery("SELECT file_path FROM upload_music WHERE " + selection, new String[]{"" + userId});
                while (cursor.moveToNext()) {
                    arrivedFilePaths.add(cursor.getString(0));
                }
                cursor.close();

                v = new ContentValues();
                v.put("state", 6);
                database.update("upload_music", v, selection, new String[]{"" + userId});

                database.setTransactionSuccessful();

            } finally {
                closeCursor(cursor);
                database.endTransaction();
            }

        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
        }

        return result;
    }
}
