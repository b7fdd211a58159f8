/*
 * Stores local radio program records in one table keyed by the recording's file name and maps rows
 * to LocalProgram objects. Multi-row reads go through queryPrograms, which orders by upload_time
 * newest first and returns an empty list on any error; single-value lookups return -1 or null when
 * the file is absent or the query fails. Each one-field method builds a ContentValues of one or
 * two columns and passes it to update, which returns the rows changed, 0 for an unknown file name.
 * Lists such as song ids and share types are stored comma-joined and read back with parseLongs.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Radio programs waiting for upload, kept in the upload_program table, keyed by the recording's file name.
 * state: 0 waiting, 1 uploading, 2 failed, 3 published. Writes return the number of rows changed, -1 on an error.
 */
public class ProgramStore extends BaseDao {
    private static final String TABLE = "upload_program";
    private static ProgramStore instance;

    public static synchronized ProgramStore getInstance() {
        if (instance == null) {
            instance = new ProgramStore();
        }
        return instance;
    }

    /**
     * readProgram reads by position, so this order fixes its indices (0 file_name, 5 song_ids, 11
     * file_size, 14 publish_time); inserting a column before the end shifts every later one.
     */
    private static final String COLUMNS = "file_name, upload_id, program_id, name, desc, song_ids, cover_id, radio_id, radio_name, "
            + "share_types, uploaded_part_count, file_size, state, upload_time, publish_time";

    private LocalProgram readProgram(Cursor cursor) {
        LocalProgram program = new LocalProgram();
        program.setFileName(cursor.getString(0));
        program.setId(cursor.getLong(2));
        program.setName(cursor.getString(3));
        program.setIntroduction(cursor.getString(4));
        program.setSongIds(parseLongs(cursor.getString(5)));
        program.setCoverDocId(cursor.getLong(6));
        // The radio is rebuilt from only its id and name columns.
        Radio radio = new Radio(cursor.getLong(7));
        radio.setName(cursor.getString(8));
        program.setRadio(radio);
        ArrayList<Integer> shareTypes = new ArrayList<Integer>();
        // Share types are parsed as longs and narrowed to int.
        for (Long t : parseLongs(cursor.getString(9))) {
            shareTypes.add(t.intValue());
        }
        program.setShareTypes(shareTypes);
        program.setUploadedPartCount(cursor.getLong(10));
        // file_size is read into progress, the same field getProgramStatus stores into file_size.
        program.setProgress(cursor.getLong(11));
        program.setState(cursor.getInt(12));
        program.setTime(cursor.getLong(13));
        program.setCreateTime(cursor.getLong(14));
        return program;
    }

    private static ArrayList<Long> parseLongs(String joined) {
        ArrayList<Long> list = new ArrayList<Long>();
        if (StringUtils.isNotBlank(joined)) {
            // Each token is trimmed and bad ones skipped; e.g. "12, x,34" gives [12, 34].
            for (String s : joined.split(",")) {
                try {
                    list.add(Long.parseLong(s.trim()));
                } catch (NumberFormatException e) {
                    // Skips bad data
                }
            }
        }
        return list;
    }

    private ArrayList<LocalProgram> queryPrograms(String selection, String[] args) {
        ArrayList<LocalProgram> list = new ArrayList<LocalProgram>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + TABLE
                    + (selection != null ? " WHERE " + selection : "") + " ORDER BY upload_time DESC", args);
            while (cursor.moveToNext()) {
                list.add(readProgram(cursor));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
        return list;
    }

    public LocalProgram findProgram(String fileName) {
        ArrayList<LocalProgram> list = queryPrograms("file_name=?", new String[]{fileName});
        // Takes the newest row when several match.
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<LocalProgram> getLocalPrograms() {
        return queryPrograms(null, null);
    }

    /** Programs not yet published */
    public ArrayList<LocalProgram> getPendingPrograms() {
        // Every state but 3, so failed programs are included.
        return queryPrograms("state<>?", new String[]{"3"});
    }

    public long getStoreSize() {
        try {
            // Counts all rows; an error also yields 0, the same as an empty table.
            return DatabaseUtils.queryNumEntries(getDatabase(), TABLE);
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    /** The file's upload state; -1 when it isn't in the table */
    public int getUploadState(String fileName) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("SELECT state FROM " + TABLE + " WHERE file_name=?", new String[]{fileName});
            // -1 is returned both for a file not in the table and for a failed query.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
    }

    /** The recording's file name of a published program */
    public String getProgramKey(long programId) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("SELECT file_name FROM " + TABLE + " WHERE program_id=?", new String[]{String.valueOf(programId)});
            // null when no row has this program id or the query fails; with several matches the
            // first row found is used.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
    }

    /** A new program goes into the table (a file of the same name is replaced), waiting for upload */
    public int getProgramStatus(LocalProgram program) {
        ContentValues values = new ContentValues();
        values.put("file_name", program.getFileName());
        values.put("program_id", program.getId());
        values.put("name", program.getName());
        values.put("desc", program.getIntroduction());
        // A null list is stored as "", which parseLongs reads back as an empty list.
        values.put("song_ids", program.getSongIds() == null ? "" : StringUtils.join(program.getSongIds(), ","));
        values.put("cover_id", program.getCoverDocId());
        // Without a radio the radio columns are not set at all.
        if (program.getRadio() != null) {
            values.put("radio_id", program.getRadio().getRadioId());
            values.put("radio_name", program.getRadio().getName());
        }
        values.put("share_types", program.getShareTypes() == null ? "" : StringUtils.join(program.getShareTypes(), ","));
        values.put("uploaded_part_count", program.getUploadedPartCount());
        values.put("file_size", program.getProgress());
        // State goes back to 0 and upload_time to now, so a re-added file waits again and sorts
        // first in queryPrograms.
        values.put("state", 0);
        values.put("upload_time", System.currentTimeMillis());
        try {
            // insertWithOnConflict gives the new row id or -1, mapped here to 1 or -1.
            return getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0 ? 1 : -1;
        } catch (Throwable t) {
            showError(t);
            return -1;
        }
    }

    /** Deletes the program's record */
    public int getFileStatus(String fileName) {
        try {
            // Returns rows deleted: 0 when the file isn't in the table.
            return getDatabase().delete(TABLE, "file_name=?", new String[]{fileName});
        } catch (Throwable t) {
            showError(t);
            return -1;
        }
    }

    private int update(String fileName, ContentValues values) {
        try {
            // Matches by file name only; 0 rows when the name is unknown.
            return getDatabase().update(TABLE, values, "file_name=?", new String[]{fileName});
        } catch (Throwable t) {
            showError(t);
            return -1;
        }
    }

    /** Renames */
    public int findProgramId(String fileName, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return update(fileName, values);
    }

    /** Records the program id and the time once published */
    public int setLongValue(String fileName, long programId) {
        ContentValues values = new ContentValues();
        values.put("program_id", programId);
        // The publish time is the time of this call.
        values.put("publish_time", System.currentTimeMillis());
        return update(fileName, values);
    }

    /** The upload session's id */
    public int getLongValue(String fileName, long uploadId) {
        ContentValues values = new ContentValues();
        values.put("upload_id", uploadId);
        return update(fileName, values);
    }

    public int setIntValue(String fileName, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        return update(fileName, values);
    }

    /** The number of chunks uploaded */
    public int getIntValue(String fileName, int uploadedParts) {
        ContentValues values = new ContentValues();
        values.put("uploaded_part_count", uploadedParts);
        return update(fileName, values);
    }

    /** The resume marker that the chunk upload service gave */
    public int getStringValue(String fileName, String latestTag) {
        ContentValues values = new ContentValues();
        values.put("latest_tag", latestTag);
        return update(fileName, values);
    }

    /** The time of the next retry after a failure */
    public int setRetryTime(String fileName, long time) {
        ContentValues values = new ContentValues();
        // Rewrites upload_time, which both getRetryTimes and queryPrograms sort on.
        values.put("upload_time", time);
        return update(fileName, values);
    }

    /** The retry times of failed programs, earliest first */
    public LinkedList<Long> getRetryTimes() {
        LinkedList<Long> times = new LinkedList<Long>();
        Cursor cursor = null;
        try {
            // Only state 2 rows, ascending by upload_time, so the list's head is the earliest.
            cursor = getDatabase().rawQuery("SELECT upload_time FROM " + TABLE + " WHERE state=? ORDER BY upload_time", new String[]{"2"});
            while (cursor.moveToNext()) {
                times.add(cursor.getLong(0));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
        return times;
    }
}
