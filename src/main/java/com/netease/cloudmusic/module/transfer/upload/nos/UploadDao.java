/*
 * Persists one resumable-upload record per local file in the "upload" table, which is keyed by
 * file_path. insertUpload writes the full record. updateToken and updateContext change single
 * columns of an existing row, and deleteUpload removes it. queryUpload rebuilds an UploadInfo from
 * the row. Each write returns 1 when no Throwable is raised and -1 otherwise, and a query returns
 * null when there is no row or the read fails.
 */
package com.netease.cloudmusic.module.transfer.upload.nos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.cloudmusic.module.transfer.base.AbstractDatabase;
import com.netease.cloudmusic.module.upload.db.UploadDbHelper;

public class UploadDao extends AbstractDatabase {
    private static UploadDao instance;

    private UploadDao() {
    }

    /**
     * Creates the single instance on first call and hands the same object back afterwards.
     */
    public static UploadDao getInstance() {
        if (instance == null) {
            instance = new UploadDao();
        }
        return instance;
    }

    /**
     * Supplies the one writable database held by UploadDbHelper, so every UploadDao call works on
     * the same transfer.db connection.
     */
    @Override
    public SQLiteDatabase getDatabase() {
        return UploadDbHelper.getInstance().getDatabase();
    }

    /**
     * The stored path comes from the filePath argument, not from uploadInfo.getFilePath(), which
     * this method never reads.
     */
    public int insertUpload(String filePath, UploadInfo uploadInfo) {
        int rv = 1;
        try {
            ContentValues values = new ContentValues();
            values.put("file_path", filePath);
            values.put("bucket_name", uploadInfo.getBucketName());
            values.put("object_name", uploadInfo.getObjectName());
            values.put("token", uploadInfo.getToken());
            values.put("file_id", uploadInfo.getFileId());
            values.put("md5", uploadInfo.getMd5());
            values.put("context", uploadInfo.getContext());
            // file_path is the primary key, so CONFLICT_REPLACE overwrites an existing row for the
            // same path with all the new column values instead of failing.
            database.insertWithOnConflict("upload", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable e) {
            rv = -1;
            e.printStackTrace();
        }
        return rv;
    }

    public int updateToken(String filePath, String token) {
        int rv = 1;
        try {
            ContentValues uploadValues = new ContentValues();
            uploadValues.put("token", token);
            // If no row has this path, nothing changes but rv stays 1, so insertUpload must run
            // first for the new token to be kept.
            database.update("upload", uploadValues, "file_path=?", new String[]{filePath});
        } catch (Throwable t) {
            rv = -1;
            handleError(t);
            t.printStackTrace();
        }
        return rv;
    }

    public int updateContext(String filePath, String context) {
        int rv = 1;
        try {
            ContentValues uploadValues = new ContentValues();
            uploadValues.put("context", context);
            // Same pattern as updateToken, for the context column only; a missing row is likewise
            // reported as 1.
            database.update("upload", uploadValues, "file_path=?", new String[]{filePath});
        } catch (Throwable t) {
            rv = -1;
            handleError(t);
            t.printStackTrace();
        }
        return rv;
    }

    public int deleteUpload(String filePath) {
        int rv = 1;
        try {
            database.delete("upload", "file_path=?", new String[]{filePath});
        } catch (Throwable e) {
            rv = -1;
            handleError(e);
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Returns null both when no row matches and when the query throws, so a caller cannot tell the
     * two apart.
     */
    public UploadInfo queryUpload(String filePath) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM upload WHERE file_path=?", new String[]{filePath});
            // Because file_path is unique, at most one row can match; moveToNext on a fresh cursor
            // moves to that first row.
            if (cursor.moveToNext()) {
                UploadInfo uploadInfo = new UploadInfo();
                uploadInfo.setBucketName(cursor.getString(cursor.getColumnIndex("bucket_name")));
                uploadInfo.setObjectName(cursor.getString(cursor.getColumnIndex("object_name")));
                uploadInfo.setToken(cursor.getString(cursor.getColumnIndex("token")));
                uploadInfo.setFileId(cursor.getLong(cursor.getColumnIndex("file_id")));
                uploadInfo.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                // filePath is never set, so the returned object's getFilePath() stays null;
                // callers already hold the path they queried with.
                uploadInfo.setContext(cursor.getString(cursor.getColumnIndex("context")));
                return uploadInfo;
            } else {
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit path, including when rawQuery threw and cursor is still null.
            closeCursor(cursor);
        }
    }
}
