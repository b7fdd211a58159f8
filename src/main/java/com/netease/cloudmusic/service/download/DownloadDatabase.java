/*
 * Opens download.db at schema version 1 with two tables, music and program. loadMusics and
 * loadPrograms each read every row of one table, copying the columns by position into
 * LocalMusicInfo or LocalProgram objects, and return them in a new list. A table with no rows
 * gives an empty list.
 */
package com.netease.cloudmusic.service.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalProgram;

import java.util.ArrayList;

/**
 * The download list of old versions (download.db). DownloadManager imports its rows into
 * cloudmusic.db once and then deletes the file.
 */
public class DownloadDatabase extends SQLiteOpenHelper {

    public DownloadDatabase(Context context) {
        // Version 1 with the default cursor factory; onUpgrade is empty because no other version
        // is declared.
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps onCreate from failing on a file that already has the tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS music (_id INTEGER PRIMARY KEY, name VARCHAR, file_name VARCHAR, "
                + "bitrate INTEGER, state INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS program (_id INTEGER PRIMARY KEY, name VARCHAR, file_name VARCHAR, "
                + "state INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<LocalMusicInfo> loadMusics() {
        ArrayList<LocalMusicInfo> musics = new ArrayList<LocalMusicInfo>();
        // The column order in the SELECT fixes the indices read below. Index 3 is bitrate here but
        // state in loadPrograms, so the two lists must change together.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT _id, name, file_name, bitrate, state, time FROM music", null);
        // The finally closes the cursor even when a setter throws partway through the rows.
        try {
            while (cursor.moveToNext()) {
                LocalMusicInfo music = new LocalMusicInfo();
                music.setId(cursor.getLong(0));
                music.setMusicName(cursor.getString(1));
                music.setFileName(cursor.getString(2));
                music.setCurrentBitRate(cursor.getInt(3));
                music.setState(cursor.getInt(4));
                music.setTime(cursor.getLong(5));
                musics.add(music);
            }
        } finally {
            cursor.close();
        }
        return musics;
    }

    public ArrayList<LocalProgram> loadPrograms() {
        ArrayList<LocalProgram> programs = new ArrayList<LocalProgram>();
        // The program table has no bitrate column, so state and time sit one index lower than in
        // music.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, name, file_name, state, time FROM program", null);
        try {
            while (cursor.moveToNext()) {
                LocalProgram program = new LocalProgram();
                program.setId(cursor.getLong(0));
                program.setName(cursor.getString(1));
                program.setFileName(cursor.getString(2));
                program.setState(cursor.getInt(3));
                program.setTime(cursor.getLong(4));
                programs.add(program);
            }
        } finally {
            cursor.close();
        }
        return programs;
    }
}
