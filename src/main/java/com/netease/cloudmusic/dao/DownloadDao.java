/*
 * Keeps the download records for tracks, programs and MVs in three SQLite tables, download_track,
 * download_program and download_mv, and turns their rows into LocalMusicInfo, LocalProgram,
 * LocalMV, DownloadingEntry and DownloadJob objects. Writes go through the build*Values helpers
 * and reads through readTrack, readProgram and readMv, so a column added on one side must be added
 * to its pair. The numeric type 1, 2 or 3 picks the track, program or MV table. Readers split rows
 * on the state column: the finished and completed queries take state 2 rows, usually only when the
 * file on disk is non-empty, while the downloading, unfinished and job queries take other states.
 * Most public methods catch their own failures and return -1, null, or an empty or partial result
 * instead of throwing; trailing one-line wrappers expose the same operations under a second set of
 * names.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.netease.cloudmusic.CloudMusicPaths;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.LoadingActivity;
import com.netease.cloudmusic.localmusic.CloudMusicDatabaseHelper;
import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.exception.NoSongsException;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.DownloadingEntry;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.LocalMV;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.service.download.DownloadJob;
import com.netease.cloudmusic.service.download.DownloadManager;
import com.netease.cloudmusic.service.download.MusicDownloadTask;
import com.netease.cloudmusic.service.download.ProgramDownloadTask;
import com.netease.cloudmusic.service.download.MvDownloadTask;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.PinyinUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadDao extends BaseDao {
    /**
     * The one shared instance, built on the first getInstance call and returned by every later
     * call; the private constructor leaves getInstance as the only way to get one.
     */
    private static DownloadDao instance2;

    private DownloadDao() {

    }

    public static DownloadDao getInstance() {
        if (instance2 == null) {
            instance2 = new DownloadDao();
        }
        return instance2;
    }

    /**
     * Writes local track rows in one transaction. Each track first goes into the music table
     * through MusicDao, then its download_track row is written. When progress is true, rows that
     * already exist are kept (CONFLICT_IGNORE) and the listener gets a share of 15 progress units
     * per track; when false, existing rows are overwritten (CONFLICT_REPLACE). Returns 1 after
     * commit, or -1 if anything throws, and in that case endTransaction rolls back every row
     * written so far, the music rows included.
     */
    public int saveTracks(ArrayList<LocalMusicInfo> tracks, boolean progress, LoadingActivity.ProgressListener progressListener) {
        int res;
        try {
            db.beginTransaction();
            try {
                MusicDao musicDao = MusicDao.getInstance();
                ContentValues _cv;
                double x = 0;
                // Spreads 15 units evenly over the list: with 3 tracks each onProgress call
                // reports 5.0, and with an empty list the full 15 is reported at once, so the
                // listener receives the same total either way.
                if (progress && progressListener != null) {
                    int l = tracks.size();
                    if (l == 0) {
                        progressListener.onProgress(15);
                    } else {
                        x = 15.0 / l;
                    }
                }
                for (LocalMusicInfo musicInfo : tracks) {
                    musicDao.insertMusic(musicInfo, true);
                    // preInsert is false, so musicInfo must really be a LocalMusicInfo:
                    // buildTrackValues casts it to read its own state, time and file name.
                    _cv = buildTrackValues(musicInfo, false);
                    db.insertWithOnConflict("download_track", null, _cv, progress ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
                    if (progress && progressListener != null) {
                        progressListener.onProgress(x);
                    }
                }
                // Reached only when every insert returned normally; without it endTransaction
                // discards all rows written in this batch.
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Same pattern as saveTracks for download_program, with two differences: programs are not
     * written to the music table first, and the progress budget is 4 units. For example, 2
     * programs report 2.0 each, and an empty list reports 4 at once. Returns 1 after commit or -1
     * after rollback.
     */
    public int savePrograms(ArrayList<LocalProgram> programs, boolean progress, LoadingActivity.ProgressListener progressListener) {
        int res;
        try {
            db.beginTransaction();
            try {
                ContentValues _cv;
                double x = 0;
                if (progress && progressListener != null) {
                    int l = programs.size();
                    if (l == 0) {
                        progressListener.onProgress(4);
                    } else {
                        x = 4.0 / l;
                    }
                }
                for (LocalProgram program : programs) {
                    _cv = buildProgramValues(program, false);
                    db.insertWithOnConflict("download_program", null, _cv, progress ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
                    if (progress && progressListener != null) {
                        progressListener.onProgress(x);
                    }
                }
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Stores each MV's metadata through MvDao before its download_mv row, always replacing
     * existing rows, all inside one transaction. Returns 1 after commit or -1 after rollback.
     * There is no progress reporting here.
     */
    public int saveMvs(ArrayList<LocalMV> mvs) {
        int res;
        try {
            db.beginTransaction();
            try {
                ContentValues _cv;
                for (LocalMV mv : mvs) {
                    MvDao.getInstance().saveMv(mv, true);
                    _cv = buildMvValues(mv, false);
                    db.insertWithOnConflict("download_mv", null, _cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Packs two counts into one long. The high 32 bits hold how many state-2 rows across all three
     * tables have a non-empty file. The low 32 bits hold the number of all rows minus the state-2
     * rows whose file is absent or empty. Example: a track table with 10 rows, 4 finished with
     * files and 1 finished without, plus empty program and MV tables, gives sum 4 and total 9,
     * returned as (4 << 32) | 9. On error the error is shown and whatever was counted so far is
     * returned.
     */
    public long getDownloadedStats() {
        long sum = 0,
                total = 0;
        Cursor cursor = null;
        String[] tables = new String[]{"download_track", "download_program", "download_mv"};
        String[] columns = new String[]{"_id", "file_name", "bitrate"};
        String[] columns2 = new String[]{"file_name"};
        String[] columns3 = new String[]{"file_name"};
        // Per table, the columns needed to rebuild the file path: tracks need id, file name and
        // bitrate, while programs and MVs need only the file name. Entry i lines up with
        // tables[i].
        String[][] sumAll = new String[][]{columns, columns2, columns3};
        // The column compared with 2 in each table's per-row query, paired by index with tables;
        // all three are state.
        String[] maxId = new String[]{"state", "state", "state"};
        try {
            db.beginTransaction();
            try {
                for (int i = 0, l = tables.length; i < l; ++i) {
                    // This COUNT covers every row in the table, whatever its state; finished rows
                    // without a file are subtracted from it below.
                    cursor = db.rawQuery("SELECT COUNT(*) FROM " + tables[i], null);
                    if (cursor.moveToNext()) {
                        total += cursor.getInt(0);
                    }
                    cursor.close();
                    cursor = db.rawQuery("SELECT " + TextUtils.join(",", sumAll[i]) + " FROM " + tables[i] + " WHERE " + maxId[i] + "=?", new String[]{"2"});
                    while (cursor.moveToNext()) {
                        String path;
                        if (i == 0) {
                            long id1 = cursor.getLong(0);
                            int br = cursor.getInt(2);
                            // The bitrate column may hold a negative value (see buildTrackValues),
                            // so its absolute value is used to build the path.
                            path = CloudMusicPaths.getTrackFilePath(cursor.getString(1), id1, Math.abs(br));
                        } else if (i == 1) {
                            path = CloudMusicPaths.getProgramFilePath(cursor.getString(0));
                        } else {
                            path = CloudMusicPaths.getMvFilePath(cursor.getString(0));
                        }
                        if (FileUtils.isFileNonEmpty(new File(path))) {
                            sum++;
                        } else {
                            // A state-2 row without a usable file is taken back out of the total,
                            // not counted as finished.
                            total--;
                        }
                    }
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } finally {
                closeCursor(cursor);
                db.endTransaction();
            }
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
        }
        // Callers get the finished count back with value >>> 32 and the adjusted total with value
        // & 0xFFFFFFFFL.
        return ((sum << 32) | (total));
    }

    /**
     * True when any download_track row, in any state, belongs to a track that playlist_track lists
     * under this playlist. False when none match or the query fails.
     */
    public boolean hasTracksInPlaylist(long playlistId) {
        Cursor cursor = null;
        boolean res = false;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM download_track WHERE _id IN (SELECT track_id FROM playlist_track WHERE playlist_id=?)",
                    new String[]{"" + playlistId});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                res = count > 0;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Looks for an exact file_name match in download_track only; the program and MV tables are not
     * searched. A failure is printed and gives false.
     */
    public boolean hasFileName(String name) {
        Cursor cursor = null;
        boolean res = false;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM download_track WHERE file_name=?", new String[]{name});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                res = count > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return res;
    }

    /**
     * Reads every track id that playlist_track lists for the playlist, whether or not it was
     * downloaded; the set drops repeated ids.
     */
    public HashSet<Long> getPlaylistTrackIds(long playlistId) {
        HashSet<Long> ids = new HashSet<Long>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT track_id FROM playlist_track WHERE playlist_id=?",
                    new String[]{"" + playlistId});
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return ids;
    }

    /**
     * Maps each playlist that contains the track to its count of finished tracks with a file. This
     * runs one countDownloadedTracksInPlaylist query per playlist while this cursor is still open,
     * so a track found in many playlists costs one extra query each.
     */
    public HashMap<Long, Integer> getPlaylistsContainingTrack(long trackId) {
        HashMap<Long, Integer> playlistMap = new HashMap<Long, Integer>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT playlist_id FROM playlist_track WHERE track_id=?",
                    new String[]{"" + trackId});
            while (cursor.moveToNext()) {
                long pid = cursor.getLong(0);
                playlistMap.put(pid, countDownloadedTracksInPlaylist(pid));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return playlistMap;
    }

    /**
     * Counts the playlist's download_track rows in state 2 whose file, built from file name, id
     * and absolute bitrate, exists and is non-empty. The SQL filters on state, and the file check
     * then runs row by row, so rows with missing files are left out of the count without being
     * reported.
     */
    public int countDownloadedTracksInPlaylist(long playlistId) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery("SELECT " + TextUtils.join(",", new String[]{"_id", "file_name", "bitrate"})
                            + " FROM download_track WHERE _id IN (SELECT track_id FROM playlist_track WHERE playlist_id=?) AND state=?",
                    new String[]{"" + playlistId, "2"});
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String fileName = cursor.getString(1);
                int bitrate = cursor.getInt(2);
                if (FileUtils.isFileNonEmpty(new File(CloudMusicPaths.getTrackFilePath(fileName, id, Math.abs(bitrate))))) {
                    count++;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * Loads full track objects for every state-2 row by joining the music table
     * (CloudMusicDatabaseHelper.trackTable) with download_track on t1.id=t2._id, and keeps only
     * those whose file is non-empty. No ORDER BY is given, so the order is whatever SQLite
     * returns.
     */
    public ArrayList<LocalMusicInfo> getFinishedTracks() {
        ArrayList<LocalMusicInfo> tracks = new ArrayList<LocalMusicInfo>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append(CloudMusicDatabaseHelper.trackTable)
                    .append(" t1 INNER JOIN ")
                    .append("download_track")
                    .append(" t2 ON t1.id=t2._id")
                    .append(" WHERE t2.state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMusicInfo info = readTrack(cursor);
                if (FileUtils.isFileNonEmpty(new File(info.getFilePath()))) {
                    tracks.add(info);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return tracks;
    }

    /**
     * Returns a four-slot array: [0] an ArrayList of finished tracks that have a file, newest
     * first by time; [1] a HashSet of their ids; [2] a Long sum of their stored file sizes; [3] an
     * Integer count of state-2 rows whose file is absent or empty. Each kept track also gets its
     * pinyin key and category char set and its social privilege invalidated. On error the array
     * still comes back, filled with whatever was gathered before the failure.
     */
    public Object[] getFinishedTrackStats() {
        ArrayList<LocalMusicInfo> tracks = new ArrayList<LocalMusicInfo>();
        HashSet<Long> ids = new HashSet<Long>();
        Cursor cursor = null;
        long sum = 0;
        int missing = 0;
        try {
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append(CloudMusicDatabaseHelper.trackTable)
                    .append(" t1 INNER JOIN ")
                    .append("download_track")
                    .append(" t2 ON t1.id=t2._id")
                    .append(" WHERE t2.state=?")
                    .append(" ORDER BY time DESC");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMusicInfo info = readTrack(cursor);
                if (FileUtils.isFileNonEmpty(new File(info.getFilePath()))) {
                    tracks.add(info);
                    ids.add(info.getId());
                    sum += info.getCurrentfilesize();
                    // pinyin and category char derived from the track name
                    String[] pinyinkeys = PinyinUtils.getPinyinKeys(info.getMusicName());
                    info.setPinyin(pinyinkeys[0]);
                    info.setCategoryChar(pinyinkeys[1]);
                    info.getSp().invalidateSocialPrivilege();
                } else {
                    missing++;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        Object[] res = new Object[4];
        res[0] = tracks;
        res[1] = ids;
        res[2] = sum;
        res[3] = missing;
        return res;
    }

    /**
     * Like getFinishedTracks but limited to the given ids, which are joined straight into the IN
     * list. Only state-2 rows with non-empty files are returned, so an id that is unfinished or
     * has lost its file is simply absent from the result.
     */
    public ArrayList<LocalMusicInfo> getTracksByIds(Collection<Long> ids) {
        ArrayList<LocalMusicInfo> tracks = new ArrayList<LocalMusicInfo>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append(CloudMusicDatabaseHelper.trackTable)
                    .append(" t1 INNER JOIN ")
                    .append("download_track")
                    .append(" t2 ON t1.id=t2._id")
                    .append(" WHERE t2._id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(") AND t2.state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMusicInfo info = readTrack(cursor);
                if (FileUtils.isFileNonEmpty(new File(info.getFilePath()))) {
                    tracks.add(info);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return tracks;
    }

    /**
     * Returns the ids from the collection that are in state 2 and have a non-empty file. The check
     * uses only three download_track columns, so the music row is never loaded.
     */
    public HashSet<Long> getExistingTrackIds(Collection<Long> ids) {
        HashSet<Long> existingSet = new HashSet<Long>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT ")
                    .append(TextUtils.join(",", new String[]{"_id", "file_name", "bitrate"}))
                    .append(" FROM ")
                    .append("download_track")
                    .append(" WHERE _id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(") AND state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(0);
                String fileName = cursor.getString(1);
                int bitrate = cursor.getInt(2);
                String filePath = CloudMusicPaths.getTrackFilePath(fileName, _id, Math.abs(bitrate));
                if (FileUtils.isFileNonEmpty(new File(filePath))) {
                    existingSet.add(_id);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingSet;
    }

    /**
     * Program form of getFinishedTrackStats with the same four-slot layout. Sizes are the main
     * song's file size, which readProgram fills from the file_size column. No pinyin keys are set.
     */
    public Object[] getFinishedProgramStats() {
        ArrayList<LocalProgram> programs = new ArrayList<LocalProgram>();
        HashSet<Long> ids = new HashSet<Long>();
        Cursor cursor = null;
        long sum = 0;
        int missing = 0;
        try {
            cursor = db.rawQuery("SELECT * FROM download_program WHERE state=? ORDER BY time DESC", new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalProgram program = readProgram(cursor);
                if (FileUtils.isFileNonEmpty(new File(program.getFilePath()))) {
                    programs.add(program);
                    ids.add(program.getId());
                    sum += program.getMainSong().getCurrentfilesize();
                } else {
                    missing++;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        Object[] res = new Object[4];
        res[0] = programs;
        res[1] = ids;
        res[2] = sum;
        res[3] = missing;
        return res;
    }

    /**
     * Finished programs among the given ids whose file at the program path is non-empty;
     * unfinished ids and ids with missing files are dropped without notice.
     */
    public ArrayList<LocalProgram> getProgramsByIds(Collection<Long> ids) {
        ArrayList<LocalProgram> programs = new ArrayList<LocalProgram>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append("download_program")
                    .append(" WHERE _id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(") AND state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalProgram program = readProgram(cursor);
                if (FileUtils.isFileNonEmpty(new File(program.getFilePath()))) {
                    programs.add(program);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return programs;
    }

    /**
     * MV form of the stats methods. It joins mv with download_mv, orders by download time newest
     * first, and returns the same four slots, with slot [2] summing getCurrentFileSize.
     */
    public Object[] getFinishedMvStats() {
        ArrayList<LocalMV> mvs = new ArrayList<LocalMV>();
        HashSet<Long> ids = new HashSet<Long>();
        Cursor cursor = null;
        long sum = 0;
        int missing = 0;
        try {
            cursor = db.rawQuery("SELECT * FROM mv t1 INNER JOIN download_mv t2 ON t1._id=t2._id WHERE t2.state=? ORDER BY t2.time DESC", new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMV mv = readMv(cursor);
                if (FileUtils.isFileNonEmpty(new File(mv.getFilePath()))) {
                    mvs.add(mv);
                    ids.add(mv.getId());
                    sum += mv.getCurrentFileSize();
                } else {
                    missing++;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        Object[] res = new Object[4];
        res[0] = mvs;
        res[1] = ids;
        res[2] = sum;
        res[3] = missing;
        return res;
    }

    /**
     * Wraps the id in a one-element list and asks queryTracksInto for an ArrayList, then returns
     * the first row, or null when download_track has no row for that id. Unlike the finished
     * queries, neither state nor file presence is checked.
     */
    public LocalMusicInfo getTrackById(long id) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        ArrayList<LocalMusicInfo> res = queryTracksInto(ids, ArrayList.class);
        return res.size() > 0 ? res.get(0) : null;
    }

    /**
     * Creates returnType through its public no-argument constructor, then fills it from the music
     * table joined with download_track for the given ids, in any state. A HashMap result is keyed
     * by track id, an ArrayList is filled in cursor order, and any other type comes back empty. If
     * construction or the query throws, the error is printed; a construction failure leaves the
     * result null.
     */
    public <T> T queryTracksInto(Collection<Long> ids, Class<T> returnType) {
        Cursor cursor = null;
        T res = null;
        try {
            res = returnType.getConstructor().newInstance();
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append(CloudMusicDatabaseHelper.trackTable)
                    .append(" t1 INNER JOIN ")
                    .append("download_track")
                    .append(" t2 ON t1.id=t2._id")
                    .append(" WHERE t2._id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(")");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                LocalMusicInfo info = readTrack(cursor);
                // Raw casts are used because T is known only at run time. If the same id appears
                // twice, a HashMap keeps the last row read.
                if (res instanceof HashMap) {
                    ((HashMap) res).put(info.getId(), info);
                } else if (res instanceof ArrayList) {
                    ((ArrayList) res).add(info);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return res;
    }

    /**
     * Single-program form of queryProgramsInto; returns null when download_program has no row for
     * the id, and does not check state or file.
     */
    public LocalProgram getProgramById(long id) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        ArrayList<LocalProgram> res = queryProgramsInto(ids, ArrayList.class);
        return res.size() > 0 ? res.get(0) : null;
    }

    /**
     * Same reflective fill as queryTracksInto, but it reads download_program alone, because
     * program rows carry their own metadata columns.
     */
    public <T> T queryProgramsInto(Collection<Long> ids, Class<T> returnType) {
        Cursor cursor = null;
        T res = null;
        try {
            res = returnType.getConstructor().newInstance();
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append("download_program")
                    .append(" WHERE _id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(")");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                LocalProgram info = readProgram(cursor);
                if (res instanceof HashMap) {
                    ((HashMap) res).put(info.getId(), info);
                } else if (res instanceof ArrayList) {
                    ((ArrayList) res).add(info);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return res;
    }

    /**
     * Same as getMvById: returns the MV in whatever state its row is in, or null.
     */
    public LocalMV getDownloadedMv(long id) {
        return getMvById(id);
    }

    /**
     * Same four-slot array as getFinishedMvStats.
     */
    public Object[] loadDownloadedMvs() {
        return getFinishedMvStats();
    }

    public LocalMV getMvById(long id) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        ArrayList<LocalMV> res = queryMvsInto(ids, ArrayList.class);
        return res.size() > 0 ? res.get(0) : null;
    }

    /**
     * Joins mv with download_mv so each row carries both the MV metadata that MvDao.readMv reads
     * and the download columns that readMv adds. Otherwise it behaves like queryTracksInto:
     * reflective construction, HashMap keyed by id or ArrayList in cursor order.
     */
    public <T> T queryMvsInto(Collection<Long> ids, Class<T> returnType) {
        Cursor cursor = null;
        T res = null;
        try {
            res = returnType.getConstructor().newInstance();
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append("mv")
                    .append(" t1 INNER JOIN ")
                    .append("download_mv")
                    .append(" t2 ON t1._id=t2._id")
                    .append(" WHERE t1._id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(")");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                LocalMV info = readMv(cursor);
                if (res instanceof HashMap) {
                    ((HashMap) res).put(info.getId(), info);
                } else if (res instanceof ArrayList) {
                    ((ArrayList) res).add(info);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return res;
    }

    /**
     * Collects every row whose state is not 2 from all three tables and returns them as {list,
     * map}, where the map is keyed by Identifier(type, id). The state stored in the row is
     * replaced by what the DownloadManager reports for that job, so the in-memory job state takes
     * precedence over the database. Track and program entries start with a downloaded size of 0,
     * and MV entries use the current length of their temp file. A failure part way through keeps
     * the entries already added from earlier tables.
     */
    public Object[] getDownloadingSnapshot() {
        ArrayList<DownloadingEntry> list = new ArrayList<DownloadingEntry>();
        ConcurrentHashMap<Identifier, DownloadingEntry> entries = new ConcurrentHashMap<Identifier, DownloadingEntry>();
        Object[] res = new Object[]{list, entries};
        Cursor cursor = null;
        try {
            DownloadManager downloadManager = NeteaseMusicApplication.getInstance().getDownloadManager();
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append(CloudMusicDatabaseHelper.trackTable)
                    .append(" t1 INNER JOIN ")
                    .append("download_track")
                    .append(" t2 ON t1.id=t2._id")
                    .append(" WHERE t2.state<>?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMusicInfo info = readTrack(cursor);
                long id = info.getId();
                // The type code passed to getJobState matches the one in this entry's Identifier,
                // 1 for tracks, so both describe the same job.
                info.setState(downloadManager.getJobState(1, id, info, true));
                DownloadingEntry entry = new DownloadingEntry(id, 1, info, 0);
                list.add(entry);
                entries.put(new Identifier(1, id), entry);
            }
            // Each cursor is closed before the variable is reused for the next query; the finally
            // block closes only the last one.
            cursor.close();
            sql = "SELECT * FROM download_program WHERE state<>?";
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalProgram program = readProgram(cursor);
                program.getMainSong();
                long id = program.getId();
                program.setState(downloadManager.getJobState(2, id, program, true));
                DownloadingEntry entry = new DownloadingEntry(id, 2, program, 0);
                list.add(entry);
                entries.put(new Identifier(2, id), entry);
            }
            cursor.close();
            sql = "SELECT * FROM mv t1 INNER JOIN download_mv t2 ON t1._id=t2._id WHERE t2.state<>?";
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMV mv = readMv(cursor);
                // File.length returns 0 when the temp file does not exist, so an MV whose download
                // has not written anything starts at 0.
                long downloadedSize = new File(CloudMusicPaths.getMvTempFilePath(mv.getId(), mv.getCurrentBitrate())).length();
                long id = mv.getId();
                mv.setState(downloadManager.getJobState(3, id, mv, true));
                DownloadingEntry entry = new DownloadingEntry(id, 3, mv, downloadedSize);
                list.add(entry);
                entries.put(new Identifier(3, id), entry);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return res;
    }

    /**
     * Rebuilds entries for just the requested identifiers. It splits them by type code, skips a
     * table when no ids of its type were given, and queries each table by _id without any state
     * filter. New entries are put into the caller's map, replacing any entry with the same
     * Identifier, and are also returned as a list. Identifiers with a type other than 1, 2 or 3,
     * or with no matching row, produce nothing.
     */
    public ArrayList<DownloadingEntry> loadDownloadingEntries(HashSet<Identifier> ids, ConcurrentHashMap<Identifier, DownloadingEntry> entries) {
        ArrayList<DownloadingEntry> list = new ArrayList<DownloadingEntry>();
        Cursor cursor = null;
        try {
            HashSet<Long> trackIds = new HashSet<Long>();
            HashSet<Long> programIds = new HashSet<Long>();
            HashSet<Long> mvIds = new HashSet<Long>();
            for (Identifier identifier : ids) {
                switch (identifier.type) {
                    case 1:
                        trackIds.add(identifier.id);
                        break;
                    case 2:
                        programIds.add(identifier.id);
                        break;
                    case 3:
                        mvIds.add(identifier.id);
                        break;
                }
            }
            DownloadManager downloadManager = NeteaseMusicApplication.getInstance().getDownloadManager();
            if (trackIds.size() > 0) {
                StringBuilder builder = new StringBuilder("SELECT * FROM ")
                        .append(CloudMusicDatabaseHelper.trackTable)
                        .append(" t1 INNER JOIN ")
                        .append("download_track")
                        .append(" t2 ON t1.id=t2._id")
                        .append(" WHERE t2._id IN (")
                        .append(TextUtils.join(",", trackIds))
                        .append(")");
                cursor = db.rawQuery(builder.toString(), null);
                while (cursor.moveToNext()) {
                    LocalMusicInfo info = readTrack(cursor);
                    long id = info.getId();
                    info.setState(downloadManager.getJobState(1, id, info, true));
                    DownloadingEntry entry = new DownloadingEntry(id, 1, info, 0);
                    list.add(entry);
                    entries.put(new Identifier(1, id), entry);
                }
                cursor.close();
            }
            if (programIds.size() > 0) {
                StringBuilder builder = new StringBuilder("SELECT * FROM ")
                        .append("download_program")
                        .append(" WHERE _id IN (")
                        .append(TextUtils.join(",", programIds))
                        .append(")");
                cursor = db.rawQuery(builder.toString(), null);
                while (cursor.moveToNext()) {
                    LocalProgram program = readProgram(cursor);
                    program.getMainSong();
                    long id = program.getId();
                    program.setState(downloadManager.getJobState(2, id, program, true));
                    DownloadingEntry entry = new DownloadingEntry(id, 2, program, 0);
                    list.add(entry);
                    entries.put(new Identifier(2, id), entry);
                }
                cursor.close();
            }
            if (mvIds.size() > 0) {
                StringBuilder builder = new StringBuilder("SELECT * FROM ")
                        .append("mv")
                        .append(" t1 INNER JOIN ")
                        .append("download_mv")
                        .append(" t2 ON t1._id=t2._id")
                        .append(" WHERE t2._id IN (")
                        .append(TextUtils.join(",", mvIds))
                        .append(")");
                cursor = db.rawQuery(builder.toString(), null);
                while (cursor.moveToNext()) {
                    LocalMV mv = readMv(cursor);
                    // Same temp-file length rule as in getDownloadingSnapshot: a missing temp file
                    // counts as 0 bytes.
                    long downloadedSize = new File(CloudMusicPaths.getMvTempFilePath(mv.getId(), mv.getCurrentBitrate())).length();
                    long id = mv.getId();
                    mv.setState(downloadManager.getJobState(3, id, mv, true));
                    DownloadingEntry entry = new DownloadingEntry(id, 3, mv, downloadedSize);
                    list.add(entry);
                    entries.put(new Identifier(3, id), entry);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Returns state-2 rows whose file is absent or empty as full objects in one list: tracks
     * first, then programs, then MVs. Callers must check each element's class before using it.
     */
    public ArrayList<Serializable> getMissingFiles() {
        ArrayList<Serializable> list = new ArrayList<Serializable>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append(CloudMusicDatabaseHelper.trackTable)
                    .append(" t1 INNER JOIN ")
                    .append("download_track")
                    .append(" t2 ON t1.id=t2._id")
                    .append(" WHERE t2.state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMusicInfo info = readTrack(cursor);
                if (!FileUtils.isFileNonEmpty(new File(info.getFilePath()))) {
                    list.add(info);
                }
            }
            cursor.close();
            String sqly = "SELECT * FROM download_program WHERE state=?";
            cursor = db.rawQuery(sqly, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalProgram program = readProgram(cursor);
                if (!FileUtils.isFileNonEmpty(new File(program.getFilePath()))) {
                    list.add(program);
                }
            }
            cursor.close();
            String sqlz = "SELECT * FROM mv t1 INNER JOIN download_mv t2 ON t1._id=t2._id WHERE t2.state=?";
            cursor = db.rawQuery(sqlz, new String[]{"2"});
            while (cursor.moveToNext()) {
                LocalMV mv = readMv(cursor);
                if (!FileUtils.isFileNonEmpty(new File(mv.getFilePath()))) {
                    list.add(mv);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * For finished tracks whose file is non-empty, maps id to {fileName, bitrate}. The bitrate is
     * the stored value, which can be negative, while the path check uses its absolute value.
     */
    public ConcurrentHashMap<Long, Object[]> getExistingTrackFileInfo(Collection<Long> ids) {
        ConcurrentHashMap<Long, Object[]> existingSet = new ConcurrentHashMap<Long, Object[]>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT ")
                    .append(TextUtils.join(",", new String[]{"_id", "file_name", "bitrate"}))
                    .append(" FROM ")
                    .append("download_track")
                    .append(" WHERE _id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(") AND state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(0);
                String fileName = cursor.getString(1);
                int bitrate = cursor.getInt(2);
                String filePath = CloudMusicPaths.getTrackFilePath(fileName, _id, Math.abs(bitrate));
                if (FileUtils.isFileNonEmpty(new File(filePath))) {
                    existingSet.put(_id, new Object[]{fileName, bitrate});
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingSet;
    }

    /**
     * Filters by program _id but keys the result by main_track_id, the first selected column. The
     * path is built from the file name alone, and each value pairs that file name with the stored
     * bitrate.
     */
    public ConcurrentHashMap<Long, Object[]> getExistingProgramFileInfo(Collection<Long> ids) {
        ConcurrentHashMap<Long, Object[]> existingSet = new ConcurrentHashMap<Long, Object[]>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT ")
                    .append(TextUtils.join(",", new String[]{"main_track_id", "file_name", "bitrate"}))
                    .append(" FROM ")
                    .append("download_program")
                    .append(" WHERE _id IN (")
                    .append(TextUtils.join(",", ids))
                    .append(") AND state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(0);
                String fileName = cursor.getString(1);
                int bitrate = cursor.getInt(2);
                String filePath = CloudMusicPaths.getProgramFilePath(fileName);
                if (FileUtils.isFileNonEmpty(new File(filePath))) {
                    existingSet.put(_id, new Object[]{fileName, bitrate});
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingSet;
    }

    /**
     * Ids of every state-2 track whose file is non-empty, in cursor order.
     */
    public ArrayList<Long> getCompletedTrackIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT ")
                    .append(TextUtils.join(",", new String[]{"_id", "file_name", "bitrate"}))
                    .append(" FROM ")
                    .append("download_track")
                    .append(" WHERE state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(0);
                String fileName = cursor.getString(1);
                int bitrate = cursor.getInt(2);
                String filePath = CloudMusicPaths.getTrackFilePath(fileName, _id, Math.abs(bitrate));
                if (FileUtils.isFileNonEmpty(new File(filePath))) {
                    ids.add(_id);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return ids;
    }

    /**
     * Same for programs. The path needs only the file name, and the id column is read only after
     * the file check passes.
     */
    public ArrayList<Long> getCompletedProgramIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            StringBuilder builder = new StringBuilder("SELECT ")
                    .append(TextUtils.join(",", new String[]{"_id", "file_name"}))
                    .append(" FROM ")
                    .append("download_program")
                    .append(" WHERE state=?");
            String sql = builder.toString();
            cursor = db.rawQuery(sql, new String[]{"2"});
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(1);
                String filePath = CloudMusicPaths.getProgramFilePath(fileName);
                if (FileUtils.isFileNonEmpty(new File(filePath))) {
                    ids.add(cursor.getLong(0));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return ids;
    }

    /**
     * Light track objects for the given ids in any state. They hold only id, file name, bitrate
     * and the file path built from these, with none of the music-table fields, so code that needs
     * the name or artists must use the joined queries instead.
     */
    public ArrayList<LocalMusicInfo> getTrackStubs(Collection<Long> trackIds) {
        Cursor cursor = null;
        ArrayList<LocalMusicInfo> infos = new ArrayList<LocalMusicInfo>();
        try {
            String sql = "SELECT " + TextUtils.join(",", new String[]{"_id", "file_name", "bitrate"}) + " FROM download_track WHERE _id IN (" + TextUtils.join(",", trackIds) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                LocalMusicInfo info = new LocalMusicInfo();
                long id = cursor.getLong(0);
                info.setId(id);
                String fileName = cursor.getString(1);
                info.setFileName(fileName);
                int br = cursor.getInt(2);
                info.setCurrentBitRate(br);
                String path = CloudMusicPaths.getTrackFilePath(fileName, id, br);
                info.setFilePath(path);
                infos.add(info);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return infos;
    }

    /**
     * Map form of getTrackStubs that also fills state from the row. An id without a download_track
     * row has no key.
     */
    public HashMap<Long, LocalMusicInfo> getTrackStubMap(Collection<Long> trackIds) {
        Cursor cursor = null;
        HashMap<Long, LocalMusicInfo> infos = new HashMap<Long, LocalMusicInfo>();
        try {
            String sql = "SELECT " + TextUtils.join(",", new String[]{"_id", "file_name", "bitrate", "state"}) + " FROM download_track WHERE _id IN (" + TextUtils.join(",", trackIds) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                LocalMusicInfo info = new LocalMusicInfo();
                long id = cursor.getLong(0);
                info.setId(id);
                String fileName = cursor.getString(1);
                info.setFileName(fileName);
                int br = cursor.getInt(2);
                info.setCurrentBitRate(br);
                info.setState(cursor.getInt(3));
                String path = CloudMusicPaths.getTrackFilePath(fileName, id, br);
                info.setFilePath(path);
                infos.put(id, info);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return infos;
    }

    /**
     * Returns null when the track has no download_track row, because HashMap.get finds no key.
     */
    public LocalMusicInfo getBasicTrackById(long id) {
        return getTrackStubMap(Arrays.asList(id)).get(id);
    }

    /**
     * Program stub holding id, file name, state and the derived path. It stays null when no row
     * matches; if several rows matched, the last one read would be returned.
     */
    public LocalProgram getProgramStubById(long id) {
        Cursor cursor = null;
        LocalProgram program = null;
        try {
            String sql = "SELECT " + TextUtils.join(",", new String[]{"_id", "file_name", "state"}) + " FROM download_program WHERE _id=?";
            cursor = db.rawQuery(sql, new String[]{"" + id});
            while (cursor.moveToNext()) {
                program = new LocalProgram();
                long _id = cursor.getLong(0);
                program.setId(_id);
                String fileName = cursor.getString(1);
                program.setFileName(fileName);
                program.setState(cursor.getInt(2));
                String path = CloudMusicPaths.getProgramFilePath(fileName);
                program.setFilePath(path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return program;
    }

    /**
     * Program stubs for the given ids, each also carrying the art column as its cover doc id.
     */
    public ArrayList<LocalProgram> getProgramStubs(Collection<Long> programIds) {
        Cursor cursor = null;
        ArrayList<LocalProgram> programs = new ArrayList<LocalProgram>();
        try {
            String sql = "SELECT " + TextUtils.join(",", new String[]{"_id", "file_name", "art"}) + " FROM download_program WHERE _id IN (" + TextUtils.join(",", programIds) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                LocalProgram program = new LocalProgram();
                long id = cursor.getLong(0);
                program.setId(id);
                String fileName = cursor.getString(1);
                program.setFileName(fileName);
                long art = cursor.getLong(2);
                program.setCoverDocId(art);
                String path = CloudMusicPaths.getProgramFilePath(fileName);
                program.setFilePath(path);
                programs.add(program);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return programs;
    }

    /**
     * Joins download_mv with mv only to read the mv table's art column as the cover id. Because
     * the join is inner, an MV without a row in mv is left out.
     */
    public ArrayList<LocalMV> getMvStubs(Collection<Long> mvIds) {
        Cursor cursor = null;
        ArrayList<LocalMV> mvs = new ArrayList<LocalMV>();
        try {
            String sql = "SELECT " + TextUtils.join(",", new String[]{"t1._id", "file_name", "art"}) + " FROM "
                    + "download_mv t1 INNER JOIN mv t2 ON t1._id=t2._id WHERE t1._id IN (" + TextUtils.join(",", mvIds) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                LocalMV mv = new LocalMV();
                long id = cursor.getLong(0);
                mv.setId(id);
                String fileName = cursor.getString(1);
                mv.setFileName(fileName);
                long cover = cursor.getLong(2);
                mv.setCoverId(cover);
                String path = CloudMusicPaths.getMvFilePath(fileName);
                mv.setFilePath(path);
                mvs.add(mv);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return mvs;
    }

    /**
     * MV form of getProgramStubById. It reads download_mv alone and returns null when no row
     * matches.
     */
    public LocalMV getMvStubById(long id) {
        Cursor cursor = null;
        LocalMV mv = null;
        try {
            String sql = "SELECT " + TextUtils.join(",", new String[]{"_id", "file_name", "state"}) + " FROM download_mv WHERE _id=?";
            cursor = db.rawQuery(sql, new String[]{"" + id});
            while (cursor.moveToNext()) {
                mv = new LocalMV();
                long mvId = cursor.getLong(0);
                mv.setId(mvId);
                String fileName = cursor.getString(1);
                mv.setFileName(fileName);
                mv.setState(cursor.getInt(2));
                String path = CloudMusicPaths.getMvFilePath(fileName);
                mv.setFilePath(path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return mv;
    }

    /**
     * Identifiers of every row whose state is not 2, tagged 1, 2 or 3 by table. They have the same
     * typed form that loadDownloadingEntries and resetToWaiting accept.
     */
    public HashSet<Identifier> getUnfinishedIdentifiers() {
        HashSet<Identifier> ids = new HashSet<Identifier>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM download_track WHERE state<>?", new String[]{"2"});
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(0);
                ids.add(new Identifier(1, _id));
            }
            cursor.close();
            cursor = db.rawQuery("SELECT _id FROM download_program WHERE state<>?", new String[]{"2"});
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(0);
                ids.add(new Identifier(2, _id));
            }
            cursor.close();
            cursor = db.rawQuery("SELECT _id FROM download_mv WHERE state<>?", new String[]{"2"});
            while (cursor.moveToNext()) {
                long _id = cursor.getLong(0);
                ids.add(new Identifier(3, _id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return ids;
    }

    /**
     * Ids from the collection that have a download_track row in any state; files on disk are not
     * checked.
     */
    public HashSet<Long> getExistingTrackIdsIn(Collection<Long> ids) {
        Cursor cursor = null;
        HashSet<Long> existingIds = new HashSet<Long>();
        try {
            String sql = "SELECT _id FROM download_track WHERE _id IN (" + TextUtils.join(",", ids) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                existingIds.add(id);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingIds;
    }

    /**
     * Program form of getExistingTrackIdsIn: ids with a download_program row in any state.
     */
    public HashSet<Long> getExistingProgramIdsIn(Collection<Long> ids) {
        Cursor cursor = null;
        HashSet<Long> existingIds = new HashSet<Long>();
        try {
            String sql = "SELECT _id FROM download_program WHERE _id IN (" + TextUtils.join(",", ids) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                existingIds.add(id);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingIds;
    }

    /**
     * Which of the given file names already appear in download_track. The names are escaped into
     * string literals by toSqlStringList, not bound as parameters.
     */
    public HashSet<String> getExistingTrackFileNames(Collection<String> fileNames) {
        Cursor cursor = null;
        HashSet<String> existingNames = new HashSet<String>();
        try {
            String sql = "SELECT file_name FROM download_track WHERE file_name IN (" + toSqlStringList(fileNames) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                existingNames.add(id);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingNames;
    }

    /**
     * Same lookup against download_program.
     */
    public HashSet<String> getExistingProgramFileNames(Collection<String> fileNames) {
        Cursor cursor = null;
        HashSet<String> existingNames = new HashSet<String>();
        try {
            String sql = "SELECT file_name FROM download_program WHERE file_name IN (" + toSqlStringList(fileNames) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                existingNames.add(id);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingNames;
    }

    /**
     * Same lookup against download_mv.
     */
    public HashSet<String> getExistingMvFileNames(Collection<String> fileNames) {
        Cursor cursor = null;
        HashSet<String> existingNames = new HashSet<String>();
        try {
            String sql = "SELECT file_name FROM download_mv WHERE file_name IN (" + toSqlStringList(fileNames) + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                existingNames.add(id);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return existingNames;
    }

    // comma-separated, escaped string literals for an IN clause; an empty collection yields ''
    private static String toSqlStringList(Collection<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            // String.valueOf turns a null element into the text null, which is then quoted and
            // matched as an ordinary name.
            DatabaseUtils.appendEscapedSQLString(builder, String.valueOf(value));
        }
        if (builder.length() == 0) {
            builder.append("''");
        }
        return builder.toString();
    }

    /**
     * Each entry is the local cache path that ImageUrlUtils gives for the CDN URL of a cover doc
     * id. The doc ids come from album_art of tracks that have a download row, art of every program
     * row, and art of every downloaded MV, in any state. The set removes repeats.
     */
    public HashSet<String> getCoverUrls() {
        Cursor cursor = null;
        HashSet<String> urls = new HashSet<String>();
        try {
            String sql = "SELECT " + "album_art" + " FROM " + CloudMusicDatabaseHelper.trackTable + " INNER JOIN download_track ON id=_id";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long docId = cursor.getLong(0);
                urls.add(ImageUrlUtils.getCachePathByUrl(ImageUrlUtils.buildCdnUrl(docId)));
            }
            cursor.close();
            sql = "SELECT art FROM download_program";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long docId = cursor.getLong(0);
                urls.add(ImageUrlUtils.getCachePathByUrl(ImageUrlUtils.buildCdnUrl(docId)));
            }
            cursor.close();
            sql = "SELECT art FROM mv t1 INNER JOIN download_mv t2 ON t1._id=t2._id";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long docId = cursor.getLong(0);
                urls.add(ImageUrlUtils.getCachePathByUrl(ImageUrlUtils.buildCdnUrl(docId)));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return urls;
    }

    /**
     * Rebuilds download jobs from the tables. With pause true it picks rows in state 0 or 3;
     * otherwise it picks every row not in state 2. Each picked row is queued to be set to state 0,
     * wrapped in the task class for its type, and given its stored time as progress. The state
     * changes are then applied in one transaction, and if that fails an empty list is returned.
     */
    public ArrayList<DownloadJob> getDownloadTasks(Context context, boolean pause) {
        ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();
        Cursor cursor = null;
        try {
            ArrayList<HashMap<String, Object>> updateStates = new ArrayList<HashMap<String, Object>>();
            StringBuilder builder = new StringBuilder("SELECT * FROM ")
                    .append(CloudMusicDatabaseHelper.trackTable)
                    .append(" t1 INNER JOIN ")
                    .append("download_track")
                    .append(" t2 ON t1.id=t2._id");
            // The number of placeholders must match parameters: two for the pause form and one
            // otherwise. The same parameters array is reused for the program and MV queries.
            builder.append(pause ? " WHERE t2.state=? OR t2.state=?" : " WHERE t2.state<>?");
            String sql = builder.toString();
            String[] parameters = pause ? new String[]{"0", "3"} : new String[]{"2"};
            cursor = db.rawQuery(sql, parameters);
            while (cursor.moveToNext()) {
                LocalMusicInfo info = readTrack(cursor);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("id", info.getId());
                params.put("type", 1);
                params.put("state", 0);
                updateStates.add(params);
                DownloadJob job = new MusicDownloadTask(info, context);
                // Progress starts as the row's time column, the value the final sort orders by.
                job.setProgress(info.getTime());
                jobs.add(job);
            }
            cursor.close();
            builder = new StringBuilder("SELECT * FROM ")
                    .append("download_program");
            builder.append(pause ? " WHERE state=? OR state=?" : " WHERE state<>?");
            sql = builder.toString();
            cursor = db.rawQuery(sql, parameters);
            while (cursor.moveToNext()) {
                LocalProgram program = readProgram(cursor);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("id", program.getId());
                params.put("type", 2);
                params.put("state", 0);
                updateStates.add(params);
                DownloadJob job = new ProgramDownloadTask(program, context);
                job.setProgress(program.getTime());
                jobs.add(job);
            }
            cursor.close();
            builder = new StringBuilder("SELECT * FROM ")
                    .append("mv")
                    .append(" t1 INNER JOIN ")
                    .append("download_mv")
                    .append(" t2 ON t1._id=t2._id");
            builder.append(pause ? " WHERE state=? OR state=?" : " WHERE state<>?");
            sql = builder.toString();
            cursor = db.rawQuery(sql, parameters);
            while (cursor.moveToNext()) {
                LocalMV mv = readMv(cursor);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("id", mv.getId());
                params.put("type", 3);
                params.put("state", 0);
                updateStates.add(params);
                DownloadJob job = new MvDownloadTask(mv, context);
                job.setProgress(mv.getTime());
                jobs.add(job);
            }
            cursor.close();
            // All three selects finish before any state changes, so every row was picked by the
            // state it had on entry.
            int r = updateStates(updateStates);
            if (r < 0) {
                jobs.clear();
                return jobs;
            }
            // Sorts ascending by progress, which here is the stored time, so the job with the
            // earliest time comes first. Equal values keep their relative order because
            // Collections.sort is stable.
            Collections.sort(jobs, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareTasks((DownloadJob)lhs, (DownloadJob) rhs);
                }
                public int compareTasks(DownloadJob lhs, DownloadJob rhs) {
                    if (lhs.getProgress() < rhs.getProgress()) {
                        return -1;
                    } else if (lhs.getProgress() == rhs.getProgress()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return jobs;
    }

    /**
     * Sums the rows in state 0 or 3 across the three tables inside one transaction. Errors other
     * than NoSongsException are shown, and the partial count is returned.
     */
    public int countUnfinishedItems() {
        int count = 0;
        Cursor cursor = null;
        db.beginTransaction();
        try {
            String[] tables = new String[]{"download_track", "download_program", "download_mv"};
            for (int i = 0; i < tables.length; ++i) {
                String sql = "SELECT COUNT(*) FROM " + tables[i] + " WHERE state=? OR state=?";
                cursor = db.rawQuery(sql, new String[]{"0", "3"});
                while (cursor.moveToNext()) {
                    count += cursor.getInt(0);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            if (!(t instanceof NoSongsException)) {
                showError(t);
            }
            t.printStackTrace();
        } finally {
            closeCursor(cursor);
            db.endTransaction();
        }
        return count;
    }

    /**
     * Type 1 picks download_track, 2 picks download_program, and any other value picks
     * download_mv. Returns the number of rows updated (0 when the id has no row), or -1 after
     * showing the error.
     */
    public int updateFileInfo(int type, long id, int bitrate, long filesize) {
        int res;
        ContentValues cv = new ContentValues();
        cv.put("bitrate", bitrate);
        cv.put("file_size", filesize);
        String table = type == 1 ? "download_track" :
                (type == 2 ? "download_program" : "download_mv");
        try {
            res = db.update(table, cv, "_id=?", new String[]{"" + id});
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * fail_reason is written only when state is 3; for any other state the row keeps its old
     * fail_reason. Table choice and return values are the same as in updateFileInfo.
     */
    public int updateState(long id, int type, int state, int detail) {
        int res;
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        if (state == 3) {
            cv.put("fail_reason", detail);
        }
        String table = type == 1 ? "download_track" :
                (type == 2 ? "download_program" : "download_mv");
        try {
            res = db.update(table, cv, "_id=?", new String[]{"" + id});
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Writes state and file_name in a single update, so both change in the same statement. Table
     * choice and return values are the same as in updateFileInfo.
     */
    public int updateStateAndFileName(long id, int type, int state, String fileName) {
        int res;
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        cv.put("file_name", fileName);
        String table = type == 1 ? "download_track" :
                (type == 2 ? "download_program" : "download_mv");
        try {
            res = db.update(table, cv, "_id=?", new String[]{"" + id});
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Sets every listed row to state 1 in one transaction. A -1 from updateState, which has
     * already shown its own error, is turned into a NoSongsException so the transaction rolls back
     * without showing the error twice; any other throwable is shown. An id with no row updates 0
     * rows and does not fail the batch. Returns 1 or -1.
     */
    public int resetToWaiting(Collection<Identifier> allJobIds) {
        int res;
        try {
            db.beginTransaction();
            try {
                for (Identifier identifier : allJobIds) {
                    int r = updateState(identifier.id, identifier.type, 1, 0);
                    if (r < 0) {
                        throw new NoSongsException();
                    }
                }
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            if (!(t instanceof NoSongsException)) {
                showError(t);
            }
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Private batch update used by getDownloadTasks. Each map must hold a Long under id and
     * Integers under type and state, or the casts throw and the whole batch rolls back. Rollback
     * and return values follow the same rules as resetToWaiting.
     */
    private int updateStates(ArrayList<HashMap<String, Object>> ids) {
        int res;
        try {
            db.beginTransaction();
            try {
                for (Map<String, Object> m : ids) {
                    int r = updateState((Long) m.get("id"), (Integer) m.get("type"), (Integer) m.get("state"), 0);
                    if (r < 0) {
                        throw new NoSongsException();
                    }
                }
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            if (!(t instanceof NoSongsException)) {
                showError(t);
            }
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Changes only the file_name of a track row. Errors are printed but not shown. Returns the
     * number of rows updated or -1.
     */
    public int updateTrackFileName(long id, String fileName) {
        int res;
        try {
            ContentValues cv = new ContentValues();
            cv.put("file_name", fileName);
            String table = "download_track";
            res = db.update(table, cv, "_id=?", new String[]{"" + id});
        } catch (Throwable t) {
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Deletes download_track rows by id and returns how many were removed. Rows that MusicDao
     * wrote to the music table remain.
     */
    public int deleteTracks(Collection<Long> ids) {
        int res;
        try {
            res = db.delete("download_track", "_id IN (" + TextUtils.join(",", ids) + ")", null);
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Program form of deleteTracks; returns the number of deleted rows or -1.
     */
    public int deletePrograms(Collection<Long> ids) {
        int res;
        try {
            res = db.delete("download_program", "_id IN (" + TextUtils.join(",", ids) + ")", null);
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * MV form of deleteTracks; the mv metadata rows written by MvDao remain.
     */
    public int deleteMvs(Collection<Long> ids) {
        int res;
        try {
            res = db.delete("download_mv", "_id IN (" + TextUtils.join(",", ids) + ")", null);
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Splits identifiers by type code, ignoring unknown types, then deletes from all three tables
     * in one transaction, so either all deletes commit or none do. A type with no ids still runs
     * its delete with an empty IN list. Returns 1 or -1, not a row count.
     */
    public int deleteByIdentifiers(Collection<Identifier> identifiers) {
        ArrayList<Long> tids = new ArrayList<Long>();
        ArrayList<Long> pids = new ArrayList<Long>();
        ArrayList<Long> mids = new ArrayList<Long>();
        for (Identifier identifier : identifiers) {
            switch (identifier.type) {
                case 1:
                    tids.add(identifier.id);
                    break;
                case 2:
                    pids.add(identifier.id);
                    break;
                case 3:
                    mids.add(identifier.id);
                    break;
            }
        }
        int res;
        try {
            db.beginTransaction();
            try {
                db.delete("download_track", "_id IN (" + TextUtils.join(",", tids) + ")", null);
                db.delete("download_program", "_id IN (" + TextUtils.join(",", pids) + ")", null);
                db.delete("download_mv", "_id IN (" + TextUtils.join(",", mids) + ")", null);
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Inserts new queue rows for mixed jobs in one transaction, choosing by getJobType and casting
     * to the matching task class; other type codes are skipped. insertTrackTask lets exceptions
     * through, so one failing track rolls back the whole batch. insertProgramTask and insertMvTask
     * catch their own errors and return -1, and that value is not checked here.
     */
    public int saveTasks(ArrayList<DownloadJob> tasks) {
        int res;
        try {
            db.beginTransaction();
            try {
                for (DownloadJob job : tasks) {
                    switch (job.getJobType()) {
                        case 1:
                            insertTrackTask((MusicDownloadTask) job);
                            break;
                        case 2:
                            insertProgramTask((ProgramDownloadTask) job);
                            break;
                        case 3:
                            insertMvTask((MvDownloadTask) job);
                            break;
                    }
                }
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Track-only batch: each task goes through insertTrackTask, and one throwing insert rolls back
     * all of them.
     */
    public int saveTrackTasks(ArrayList<MusicDownloadTask> tasks) {
        int res;
        try {
            db.beginTransaction();
            try {
                for (MusicDownloadTask task : tasks) {
                    insertTrackTask(task);
                }
                db.setTransactionSuccessful();
                res = 1;
            } finally {
                db.endTransaction();
            }
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Writes the music row through MusicDao first, then a fresh download_track row with state 0,
     * the current time and an empty file name. CONFLICT_REPLACE overwrites any existing row for
     * the id, which resets its state, time and file name.
     */
    private void insertTrackTask(MusicDownloadTask job) {
        MusicInfo info = job.getMusic();
        MusicDao.getInstance().insertMusic(info, false);
        ContentValues _cv = buildTrackValues(info, true);
        db.insertWithOnConflict("download_track", null, _cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Program rows hold all program metadata themselves, so nothing is written to the music table.
     * An existing row for the id is replaced with state 0, the current time and an empty file
     * name. Returns 1 or -1.
     */
    public int insertProgramTask(ProgramDownloadTask job) {
        int res;
        try {
            Program program = job.getProgram();
            ContentValues _cv = buildProgramValues(program, true);
            db.insertWithOnConflict("download_program", null, _cv, SQLiteDatabase.CONFLICT_REPLACE);
            res = 1;
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Stores MV metadata through MvDao before the download_mv row, so the inner joins in the MV
     * readers find both rows. Returns 1 or -1.
     */
    public int insertMvTask(MvDownloadTask job) {
        int res;
        try {
            MV mv = job.getMv();
            MvDao.getInstance().saveMv(mv, false);
            ContentValues _cv = buildMvValues(mv, true);
            db.insertWithOnConflict("download_mv", null, _cv, SQLiteDatabase.CONFLICT_REPLACE);
            res = 1;
        } catch (Throwable t) {
            showError(t);
            t.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Maps a track to download_track columns. A negative target bitrate is stored in the bitrate
     * column in place of the current one, and readTrack reverses this: a stored -320 reads back as
     * current bitrate 320 with target -320. With preInsert true, state 0, the current time and an
     * empty file name are written; with false they are copied from the object, which must then be
     * a LocalMusicInfo or the cast throws.
     */
    private ContentValues buildTrackValues(MusicInfo musicInfo, boolean preInsert) {
        ContentValues _cv = new ContentValues();
        _cv.put("_id", musicInfo.getId());
        if (musicInfo.getTargetBitrate() < 0) {
            _cv.put("bitrate", musicInfo.getTargetBitrate());
        } else {
            _cv.put("bitrate", musicInfo.getCurrentBitRate());
        }
        _cv.put("file_size", musicInfo.getCurrentfilesize());
        _cv.put("state", preInsert ? 0 : ((LocalMusicInfo) musicInfo).getState());
        _cv.put("time", preInsert ? System.currentTimeMillis() : ((LocalMusicInfo) musicInfo).getTime());
        _cv.put("file_name", preInsert ? "" : ((LocalMusicInfo) musicInfo).getFileName());
        return _cv;
    }

    /**
     * Flattens a program, its main song, DJ and radio into one download_program row. The main song
     * and DJ must not be null. Radio columns go into the values only when a radio is present.
     * preInsert works as in buildTrackValues, with LocalProgram as the required class.
     */
    private ContentValues buildProgramValues(Program program, boolean preInsert) {
        ContentValues _cv = new ContentValues();
        _cv.put("_id", program.getId());
        MusicInfo main = program.getMainSong();
        _cv.put("main_track_id", main.getId());
        _cv.put("bitrate", main.getCurrentBitRate());
        _cv.put("name", program.getName());
        Profile dj = program.getDj();
        _cv.put("dj_nickname", dj.getNickname());
        _cv.put("dj_id", dj.getUserId());
        _cv.put("brand", program.getBrand());
        _cv.put("serial", program.getSerial());
        _cv.put("art", program.getCoverDocId());
        _cv.put("duration", program.getDuration());
        _cv.put("file_size", main.getCurrentfilesize());
        _cv.put("time", preInsert ? System.currentTimeMillis() : ((LocalProgram) program).getTime());
        _cv.put("state", preInsert ? 0 : ((LocalProgram) program).getState());
        _cv.put("file_name", preInsert ? "" : ((LocalProgram) program).getFileName());
        Radio radio = program.getRadio();
        if (radio != null) {
            _cv.put("radio_id", radio.getRadioId());
            _cv.put("radio_name", radio.getName());
            _cv.put("radio_collect_count", radio.getSubCount());
            _cv.put("radio_categary", radio.getCategory());
            _cv.put("subscribed", radio.isSubscribed());
        }
        _cv.put("create_time", program.getCreateTime());
        _cv.put("play_count", program.getListenerCount());
        _cv.put("introduction", program.getIntroduction());
        _cv.put("comment_count", program.getCommentCount());
        _cv.put("liked_count", program.getLikedCount());
        _cv.put("thread_id", program.getThreadId());
        _cv.put("track_count", program.getTrackCount());
        // Boolean values are stored as integers, and readProgram reads them back as true only when
        // the integer equals 1.
        _cv.put("liked", program.isLiked());
        _cv.put("reward", program.isReward());
        return _cv;
    }

    /**
     * MV form that holds only the download columns; MV metadata is written separately through
     * MvDao.
     */
    private ContentValues buildMvValues(MV mv, boolean preInsert) {
        ContentValues _cv = new ContentValues();
        _cv.put("_id", mv.getId());
        _cv.put("bitrate", mv.getCurrentBitrate());
        _cv.put("file_size", mv.getCurrentFileSize());
        _cv.put("time", preInsert ? System.currentTimeMillis() : ((LocalMV) mv).getTime());
        _cv.put("state", preInsert ? 0 : ((LocalMV) mv).getState());
        _cv.put("file_name", preInsert ? "" : ((LocalMV) mv).getFileName());
        return _cv;
    }

    /**
     * Needs a cursor over the music table joined with download_track. The id and music columns are
     * read through MusicDao.fillFromCursor, the download columns by name, and then the extra and
     * privilege info. The id is also used for both match ids. The file path is not stored; it is
     * derived from file name, id and absolute bitrate.
     */
    private LocalMusicInfo readTrack(Cursor cursor) {
        LocalMusicInfo info = new LocalMusicInfo();
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        info.setId(id);
        info.setMatchId(id);
        info.setRealMatchId(id);
        MusicDao.fillFromCursor(info, cursor);
        // A negative value is the stored form of a target bitrate (see buildTrackValues); the
        // current bitrate always gets the absolute value.
        int br = cursor.getInt(cursor.getColumnIndex("bitrate"));
        info.setCurrentBitRate(Math.abs(br));
        if (br < 0) {
            info.setTargetBitrate(br);
        }
        info.setCurrentfilesize(cursor.getLong(cursor.getColumnIndex("file_size")));
        info.setState(cursor.getInt(cursor.getColumnIndex("state")));
        info.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        info.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
        info.setFilePath(CloudMusicPaths.getTrackFilePath(info.getFileName(), info.getId(), info.getCurrentBitRate()));
        info.setFailReason(cursor.getInt(cursor.getColumnIndex("fail_reason")));
        MusicDao.applyExtraInfo(info, cursor.getString(cursor.getColumnIndex("extra_info")));
        MusicDao.applyPrivilegeInfo(info, cursor.getString(cursor.getColumnIndex("privilege_info")));
        return info;
    }

    /**
     * Rebuilds a program from one download_program row and builds its main song from the same
     * columns. The program name becomes the song name, the DJ is added as an artist, the cover doc
     * id goes on the song's album, and duration, size, file name and path are copied. A Radio is
     * always attached, even when the radio columns were never written.
     */
    private LocalProgram readProgram(Cursor cursor) {
        LocalProgram program = new LocalProgram();
        program.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        LocalMusicInfo main = new LocalMusicInfo();
        long id = cursor.getLong(cursor.getColumnIndex("main_track_id"));
        main.setId(id);
        main.setMatchId(id);
        main.setRealMatchId(id);
        main.setCurrentBitRate(cursor.getInt(cursor.getColumnIndex("bitrate")));
        program.setMainSong(main);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        program.setName(name);
        main.setMusicName(name);
        Profile profile = new Profile();
        String nickname = cursor.getString(cursor.getColumnIndex("dj_nickname"));
        profile.setNickname(nickname);
        long dj_id = cursor.getLong(cursor.getColumnIndex("dj_id"));
        profile.setUserId(dj_id);
        main.getArtists().add(new Artist(dj_id, nickname));
        program.setDj(profile);
        program.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
        program.setSerial(cursor.getInt(cursor.getColumnIndex("serial")));
        long docId = cursor.getLong(cursor.getColumnIndex("art"));
        program.setCoverDocId(docId);
        main.getAlbum().setImageDocId(docId);
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        program.setDuration(duration);
        main.setDuration((int) duration);
        main.setCurrentfilesize(cursor.getInt(cursor.getColumnIndex("file_size")));
        program.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        program.setState(cursor.getInt(cursor.getColumnIndex("state")));
        String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        program.setFileName(fileName);
        main.setFileName(fileName);
        String filePath = CloudMusicPaths.getProgramFilePath(fileName);
        program.setFilePath(filePath);
        main.setFilePath(filePath);
        Radio radio = new Radio();
        radio.setRadioId(cursor.getLong(cursor.getColumnIndex("radio_id")));
        radio.setName(cursor.getString(cursor.getColumnIndex("radio_name")));
        radio.setSubCount(cursor.getInt(cursor.getColumnIndex("radio_collect_count")));
        radio.setCategory(cursor.getString(cursor.getColumnIndex("radio_categary")));
        radio.setDj(profile);
        program.setRadio(radio);
        program.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
        program.setListenerCount(cursor.getInt(cursor.getColumnIndex("play_count")));
        program.setIntroduction(cursor.getString(cursor.getColumnIndex("introduction")));
        program.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
        program.setLikedCount(cursor.getInt(cursor.getColumnIndex("liked_count")));
        program.setThreadId(cursor.getString(cursor.getColumnIndex("thread_id")));
        program.setTrackCount(cursor.getInt(cursor.getColumnIndex("track_count")));
        radio.setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")) == 1);
        program.setLiked(cursor.getInt(cursor.getColumnIndex("liked")) == 1);
        program.setReward(cursor.getInt(cursor.getColumnIndex("reward")) == 1);
        program.setDownloadFailReason(cursor.getInt(cursor.getColumnIndex("fail_reason")));
        return program;
    }

    /**
     * Needs a cursor joining mv with download_mv. MvDao.readMv fills the MV metadata, then the
     * download columns are set on top, and the path is derived from the file name alone.
     */
    private LocalMV readMv(Cursor cursor) {
        LocalMV mv = new LocalMV();
        MvDao.readMv(mv, cursor);
        mv.setCurrentBitrate(cursor.getInt(cursor.getColumnIndex("bitrate")));
        mv.setCurrentFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
        mv.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        mv.setState(cursor.getInt(cursor.getColumnIndex("state")));
        String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        mv.setFileName(fileName);
        String filePath = CloudMusicPaths.getMvFilePath(fileName);
        mv.setFilePath(filePath);
        mv.setDownloadFailReason(cursor.getInt(cursor.getColumnIndex("fail_reason")));
        return mv;
    }

    // The names DownloadManager calls these by.
    public int insertMusics(ArrayList<LocalMusicInfo> tracks, boolean progress, LoadingActivity.ProgressListener progressListener) {
        return saveTracks(tracks, progress, progressListener);
    }

    public int insertPrograms(ArrayList<LocalProgram> programs, boolean progress, LoadingActivity.ProgressListener progressListener) {
        return savePrograms(programs, progress, progressListener);
    }

    public int insertMvs(ArrayList<LocalMV> mvs) {
        return saveMvs(mvs);
    }

    public long getDownloadedCount() {
        // Returns the packed value from getDownloadedStats, finished count in the high half and
        // adjusted total in the low half, not a single count.
        return getDownloadedStats();
    }

    public boolean containsFileName(String name) {
        // Searches download_track file names only.
        return hasFileName(name);
    }

    public ArrayList<DownloadingEntry> getDownloadingEntries(HashSet<Identifier> ids, ConcurrentHashMap<Identifier, DownloadingEntry> entries) {
        return loadDownloadingEntries(ids, entries);
    }

    public int countUnfinished() {
        // Counts rows in state 0 or 3 across all three tables.
        return countUnfinishedItems();
    }

    public HashMap<Long, LocalMusicInfo> getTrackMap(Collection<Long> trackIds) {
        // Returns stub objects only; see getTrackStubMap.
        return getTrackStubMap(trackIds);
    }

    public LocalMusicInfo queryTrack(long id) {
        // Stub lookup holding id, file name, bitrate, state and path, unlike getTrackById, which
        // loads the full joined row.
        return getBasicTrackById(id);
    }

    public LocalProgram queryProgram(long id) {
        return getProgramStubById(id);
    }

    public LocalMV queryMv(long id) {
        return getMvStubById(id);
    }

    public HashSet<Long> getFinishedIdsIn(Collection<Long> ids) {
        // Returns only ids in state 2 whose file is non-empty.
        return getExistingTrackIds(ids);
    }

    public ArrayList<LocalMusicInfo> getTracksIn(Collection<Long> trackIds) {
        return getTrackStubs(trackIds);
    }

    public ArrayList<LocalProgram> getProgramsIn(Collection<Long> programIds) {
        return getProgramStubs(programIds);
    }

    public ArrayList<LocalMV> getMvsIn(Collection<Long> mvIds) {
        return getMvStubs(mvIds);
    }

    public int updateFileName(long id, String fileName) {
        return updateTrackFileName(id, fileName);
    }

    public int insertJobs(ArrayList<DownloadJob> tasks) {
        // Mixed-type batch; one failing track insert rolls back the batch.
        return saveTasks(tasks);
    }

    public int deleteEntries(Collection<Identifier> identifiers) {
        // Returns 1 or -1, not a count of deleted rows.
        return deleteByIdentifiers(identifiers);
    }

    public int insertMusicJobs(ArrayList<MusicDownloadTask> tasks) {
        return saveTrackTasks(tasks);
    }

    public int insertProgramJob(ProgramDownloadTask job) {
        return insertProgramTask(job);
    }

    public int insertMvJob(MvDownloadTask job) {
        return insertMvTask(job);
    }

    public int resetEntries(Collection<Identifier> allJobIds) {
        // Sets every listed row to state 1 in one transaction.
        return resetToWaiting(allJobIds);
    }

    public ArrayList<DownloadJob> loadJobs(Context context, boolean pause) {
        // pause true selects rows in state 0 or 3, false selects every row not in state 2; the
        // selected rows are set to state 0 before the jobs are returned.
        return getDownloadTasks(context, pause);
    }
}
