/*
 * Stores the app's scanned local songs in a SQLite file, along with a second table that links
 * local songs to playlists by match id. One shared helper is created lazily from the application
 * context. onCreate builds the version-4 schema on a fresh install, while onUpgrade replays each
 * version step in turn for older files. The query methods walk a cursor and turn rows into
 * LocalMusicInfo objects, id sets or maps, negating stored row ids so local songs carry negative
 * ids.
 */
package com.netease.cloudmusic.localmusic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class LocalMusicDatabase extends SQLiteOpenHelper {
    private static LocalMusicDatabase instance = null;
    private static String localMusicTable = "scanmusic";
    private static String addMusicTable = "musicadd";

    /**
     * Synchronized so that two threads calling this first at the same moment still end up sharing
     * one helper.
     */
    public static synchronized LocalMusicDatabase getInstance() {
        if (instance == null) {
            instance = new LocalMusicDatabase(NeteaseMusicApplication.getInstance());
        }
        return instance;
    }

    private LocalMusicDatabase(Context context) {
        // Version 4 must equal the highest case handled in onUpgrade, or existing files would
        // never receive the newer columns.
        super(context, "localmusic.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Full schema for fresh installs: path is NOT NULL UNIQUE, so each file path appears at
        // most once, and isdownload gets its default of 0 through the %d argument.
        db.execSQL(String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY autoincrement, %s INTEGER, %s VARCHAR, %s VARCHAR, %s INTEGER, %s INTEGER, %s VARCHAR,%s VARCHAR, %s VARCHAR NOT NULL UNIQUE, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s VARCHAR, %s INTEGER DEFAULT %d, %s INTEGER DEFAULT 0)", localMusicTable, "id", "duration", "music_name", "singer_name", "bitrate", "match_id", "album_image", "album_name", "path", "deleted", "mv_id", "artist_id", "album_id", "album_image_online", "isdownload", Integer.valueOf(0), "last_modify_time"));
        db.execSQL(String.format("CREATE INDEX deleted_index ON %s (%s)", localMusicTable, "deleted"));
        db.execSQL(String.format("CREATE INDEX matchid_index ON %s (%s)", localMusicTable, "match_id"));
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY autoincrement, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)", addMusicTable, "id", "playlist_id", "match_id", "music_id", "time"));
        // Each pair of playlist_id and match_id may occur only once, so a second insert of the
        // same pair fails.
        db.execSQL(String.format("CREATE UNIQUE INDEX playlistid_index ON %s (%s, %s)", addMusicTable, "playlist_id", "match_id"));
        db.execSQL(String.format("CREATE INDEX id_index ON %s (%s)", addMusicTable, "music_id"));
    }

    /**
     * Copies one cursor row into a LocalMusicInfo; columns are looked up by name, so the cursor
     * must contain every column read here.
     */
    private LocalMusicInfo readMusicInfo(Cursor cursor) {
        LocalMusicInfo music = new LocalMusicInfo();
        music.setDownloaded(cursor.getInt(cursor.getColumnIndex("isdownload")) == 1);
        music.setInnerAlbumImage(cursor.getString(cursor.getColumnIndex("album_image")));
        music.getAlbum().setName(cursor.getString(cursor.getColumnIndex("album_name")));
        music.getAlbum().setImage(cursor.getString(cursor.getColumnIndex("album_image_online")));
        music.getAlbum().setId(cursor.getLong(cursor.getColumnIndex("album_id")));
        music.setMusicName(cursor.getString(cursor.getColumnIndex("music_name")));
        Artist artist = new Artist();
        artist.setName(cursor.getString(cursor.getColumnIndex("singer_name")));
        artist.setId(cursor.getLong(cursor.getColumnIndex("artist_id")));
        music.getArtists().add(artist);
        // Local entries carry the negated row id
        music.setId(cursor.getLong(cursor.getColumnIndex("id")) * -1L);
        music.setBitrate(cursor.getInt(cursor.getColumnIndex("bitrate")));
        music.setFilePath(cursor.getString(cursor.getColumnIndex("path")));
        int index2;
        // Unknown titles fall back to the file name without its extension
        if (NeteaseMusicApplication.getInstance().getResources().getString(R.string.unknown).equals(music.getMusicName()) && music.getFilePath() != null) {
            // Example: for /music/tune.mp3 the result is tune; for /a.b/song the last dot comes
            // before the last separator, so index2 <= index1 and the whole name song is kept; a
            // name with no dot is also kept whole.
            int index1 = music.getFilePath().lastIndexOf(File.separator) + 1;
            index2 = music.getFilePath().lastIndexOf(".");
            if (index2 <= index1 || index2 == -1) {
                index2 = music.getFilePath().length();
            }
            music.setMusicName(music.getFilePath().substring(index1, index2));
        }
        // This runs after the name fallback above, which still needs the stored path; for
        // downloaded rows the path is rebuilt by AppConstants.getMusicFilePath from the file name
        // alone, so the stored directory is dropped.
        if (cursor.getInt(cursor.getColumnIndex("isdownload")) == 1) {
            music.setFilePath(AppConstants.getMusicFilePath(music.getFilePath().substring(music.getFilePath().lastIndexOf(File.separator) + 1), 0L, 0));
        }
        music.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        music.setMatchId(cursor.getLong(cursor.getColumnIndex("match_id")));
        music.setMvId(cursor.getLong(cursor.getColumnIndex("mv_id")));
        return music;
    }

    public List<LocalMusicInfo> getLocalMusic(Boolean deleted) {
        List<LocalMusicInfo> musicList = new ArrayList();
        // A null flag returns every row, while true or false filters on deleted=1 or deleted=0.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM " + localMusicTable + (deleted == null ? "" : " WHERE deleted=" + (deleted.booleanValue() ? 1 : 0)), null);
        while (cursor.moveToNext()) {
            musicList.add(readMusicInfo(cursor));
        }
        cursor.close();
        return musicList;
    }

    public HashSet<Long> getDeletedIds() {
        HashSet<Long> deletedIdSet = new HashSet();
        Cursor cursor = getWritableDatabase().rawQuery("SELECT id FROM " + localMusicTable + " WHERE deleted=1", null);
        while (cursor.moveToNext()) {
            // Negated to match the ids that readMusicInfo assigns, for example row 7 becomes -7,
            // so the set can be tested directly against LocalMusicInfo ids.
            deletedIdSet.add(Long.valueOf(cursor.getLong(0) * -1));
        }
        cursor.close();
        return deletedIdSet;
    }

    public HashMap<Long, Long> getMatchMusicMap() {
        HashMap<Long, Long> matchMusicMap = new HashMap();
        Cursor cursor = getWritableDatabase().rawQuery("SELECT match_id,music_id FROM " + addMusicTable, null);
        while (cursor.moveToNext()) {
            // Keyed by the negated music_id and valued by match_id; if several rows share a
            // music_id, the last one read replaces the earlier ones.
            matchMusicMap.put(Long.valueOf(cursor.getLong(1) * -1), Long.valueOf(cursor.getLong(0)));
        }
        cursor.close();
        return matchMusicMap;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        // Applies every step from oldVersion+1 up to currentVersion in order, so a file at version
        // 1 receives steps 2, 3 and 4 one after another.
        for (int i=oldVersion+1;i<=currentVersion;i++) {
            switch (i) {
                case 2:
                    Log.d("LocalMusicDB", "localMusicDB onUpgrade,currentVersion:2");
                    db.execSQL(String.format("CREATE INDEX matchid_index ON %s (%s)", localMusicTable, "match_id"));
                    db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY autoincrement, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)", addMusicTable, "id", "playlist_id", "match_id", "music_id", "time"));
                    db.execSQL(String.format("CREATE UNIQUE INDEX playlistid_index ON %s (%s, %s)", addMusicTable, "playlist_id", "match_id"));
                    db.execSQL(String.format("CREATE INDEX id_index ON %s (%s)", addMusicTable, "music_id"));
                    break;
                case 3:
                    Log.d("LocalMusicDB", "localMusicDB onUpgrade,currentVersion:3");
                    // Existing rows get isdownload 0, the same default that onCreate gives new
                    // installs.
                    db.execSQL("ALTER TABLE " + localMusicTable + " ADD COLUMN isdownload INTEGER DEFAULT 0");
                    break;
                case 4:
                    Log.d("LocalMusicDB", "localMusicDB onUpgrade,currentVersion:4");
                    // onCreate already defines these columns, so adding them here gives upgraded
                    // files the same shape as fresh ones, with 0 or null in existing rows.
                    db.execSQL("ALTER TABLE " + localMusicTable + " ADD COLUMN last_modify_time INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + localMusicTable + " ADD COLUMN mv_id INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + localMusicTable + " ADD COLUMN artist_id INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + localMusicTable + " ADD COLUMN album_id INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + localMusicTable + " ADD COLUMN album_image_online VARCHAR");
                default:
                    break;
            }
        }
    }
}
