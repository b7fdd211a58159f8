/*
 * Opens transfer.db at schema version 2 through a single eagerly built helper and keeps one
 * writable connection for the whole process. onCreate builds three tables on a fresh install.
 * onUpgrade steps through versions one at a time, adding tables that later versions introduced.
 */
package com.netease.cloudmusic.module.upload.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.cloudmusic.NeteaseMusicApplication;

public class UploadDbHelper extends SQLiteOpenHelper {
    /**
     * Built when the class loads, which calls NeteaseMusicApplication.getInstance(), so the
     * application object must exist before getInstance() is first called.
     */
    private static final UploadDbHelper instance = new UploadDbHelper(NeteaseMusicApplication.getInstance());
    private SQLiteDatabase database;

    private UploadDbHelper(Context context) {
        super(context, "transfer.db", null, 2);
        // Opening the writable database here runs onCreate or onUpgrade right away, so the schema
        // is ready before any DAO uses getDatabase().
        database = getWritableDatabase();
    }

    public static UploadDbHelper getInstance() {
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key (file_path, user_id) lets the same file path be stored once per user.
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_music (file_path VARCHAR , user_id INTEGER, name VARCHAR, "
                + "album VARCHAR, artist VARCHAR, bitrate INTEGER, md5 VARCHAR, check_id VARCHAR, file_id INTEGER, "
                + "song_id INTEGER, file_length INTEGER, time INTEGER, state INTEGER, "
                + "fail_reason INTEGER, PRIMARY KEY(file_path, user_id))");
        // file_path as the sole primary key is what makes UploadDao's CONFLICT_REPLACE insert act
        // as an overwrite.
        db.execSQL("CREATE TABLE IF NOT EXISTS upload (file_path VARCHAR PRIMARY KEY, bucket_name VARCHAR, "
                + "object_name VARCHAR, token VARCHAR, file_id INTEGER, md5 VARCHAR, context VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS post_status (_id VARCHAR PRIMARY KEY, uid INTEGER, status VARCHAR, "
                + "resource VARCHAR, pic_path VARCHAR, tag_id INTEGER, tag_name VARCHAR, sync_targets VARCHAR, "
                + "pic_info VARCHAR, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each loop pass applies the step that reaches version i + 1; with oldVersion 1 and
        // newVersion 2, i is 1, so only case 2 runs.
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i + 1) {
                case 2:
                    // Uses the same definition as onCreate, and IF NOT EXISTS makes it harmless if
                    // the table is already present.
                    db.execSQL("CREATE TABLE IF NOT EXISTS post_status (_id VARCHAR PRIMARY KEY, uid INTEGER, status VARCHAR, "
                            + "resource VARCHAR, pic_path VARCHAR, tag_id INTEGER, tag_name VARCHAR, sync_targets VARCHAR, "
                            + "pic_info VARCHAR, time INTEGER)");
                    break;
            }
        }
    }
}
