/*
 * Opens and maintains the app's single SQLite database file, "cloudmusic.db", at schema version
 * 18. getInstance lazily builds one shared helper from the application context, and its
 * constructor opens the writable database at once, retrying transient errors. The open triggers
 * the standard SQLiteOpenHelper callbacks: onCreate builds every table and index at the latest
 * schema for a new file, while onUpgrade steps an existing file forward one version at a time.
 * hasColumn lets one upgrade step skip a column that is already there.
 */
package com.netease.cloudmusic.localmusic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.utils.AppPreferences;

public class CloudMusicDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table names used by the static CREATE strings below. Those strings are formatted once, when
     * the class initializes, so they must stay declared above them; reassigning these fields later
     * does not change SQL that is already built.
     */
    public static String localTrackTable = "local_track";
    public static String trackTable = "track";
    /**
     * Table name first, then 17 column names. Each name takes the type at the same position in the
     * template, so both lists must be edited together. The path column is NOT NULL UNIQUE, so each
     * file path has at most one row, and inserting a duplicate path fails the constraint. The id
     * column is generated by autoincrement.
     */
    public static final String createLocalTrackTableSql = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY autoincrement, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s VARCHAR NOT NULL UNIQUE, %s INTEGER DEFAULT 0, %s VARCHAR , %s INTEGER DEFAULT 0, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0)",
            localTrackTable, "id", "musicId", "match_id", "real_match_id","bitrate", "path", "deleted", "album_inner_art", "last_modify_time", "artistname_py","albumname_py","musicname_py","artistname","albumname","musicname","restore_by_user_or_not","private_cloud_id");

    /**
     * Set only inside the synchronized getInstance, and never cleared.
     */
    private static CloudMusicDatabaseHelper instance = null;

    /**
     * Null if the constructor gave up after its retry deadline without opening the database.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Synchronized so that concurrent first calls create only one helper and one open connection.
     * The first call performs the open and any create or upgrade on the calling thread, and it can
     * block for about ten seconds while retrying.
     */
    public static synchronized CloudMusicDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new CloudMusicDatabaseHelper(NeteaseMusicApplication.getInstance());
        }
        return instance;
    }

    /**
     * The 20 column names fill the two concatenated template pieces in order, and each name pairs
     * with the type at its position. The id column is a plain INTEGER PRIMARY KEY with no
     * autoincrement, so rows are keyed by whatever id the inserter supplies.
     */
    public static final String createTrackTableSql = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY ,%s VARCHAR, %s VARCHAR, %s VARCHAR, %s INTEGER, %s VARCHAR, %s INTEGER, %s INTEGER, %s INTEGER," +
            "%s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR,  %s INTEGER, %s VARCHAR, %s INTEGER, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR)",
            trackTable, "id", "name", "alias", "artists", "album_id", "album_name", "album_art",
            "mv_id", "duration", "hfile", "mfile", "lfile", "audition","version","path","track_no","track_cd","extra_info","transnames","privilege_info");
    /**
     * The %d sets resource_type to default to 1. UNIQUE(resource_id, resource_type, userid) allows
     * one row per user, resource and type, so a second insert of the same triple hits the
     * constraint unless the caller asks for a conflict strategy.
     */
    public static final String createPlayHistoryTableSql = String
            .format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER DEFAULT %d, %s VARCHAR, UNIQUE(%s, %s, %s))",
                    "play_history", "resource_id", "play_timestamp", "userid", "resource_type", 1,
                    "resource_content", "resource_id", "resource_type", "userid");

    private SQLiteDatabase database;


    private CloudMusicDatabaseHelper(Context context) {
        // The version number 18 drives onUpgrade. A schema change needs this number raised, a
        // matching case added to onUpgrade, and the same change made in onCreate or the CREATE
        // constants.
        super(context, "cloudmusic.db", null, 18);
        long startTime = System.currentTimeMillis();
        // Keep retrying on transient errors for up to 10 seconds
        while (true) {
            try {
                database = this.getWritableDatabase();
                break;
            } catch (SQLiteException e) {
                if (SqliteErrorChecker.isTransientError(e)) {
                    // The 200 ms pause between attempts allows roughly 50 attempts before the
                    // deadline.
                    SystemClock.sleep(200);
                } else {
                    throw e;
                }
                // The deadline is checked only after a transient failure. Once ten seconds of
                // wall-clock time have passed, the loop exits with database left null instead of
                // throwing.
                if ((System.currentTimeMillis() - startTime) >= 10 * 1000) {
                    break;
                }
            }
        }
    }

    /**
     * Runs only when the file has no schema yet. It builds the final version-18 layout directly,
     * so its tables, columns and indexes must equal what onUpgrade produces from any older
     * version; otherwise fresh installs and upgraded installs would diverge.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createLocalTrackTableSql);
        db.execSQL(createTrackTableSql);
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist (_id INTEGER PRIMARY KEY, name VARCHAR, art INTEGER, " +
                "track_count INTEGER, creator_id INTEGER, creator_nickname VARCHAR, " +
                "creator_avatar INTEGER, collected_count INTEGER, comment_count INTEGER, " +
                "share_count INTEGER, play_count INTEGER, desc VARCHAR, tags VARCHAR, " +
                "update_time INTEGER, track_number_update_time INTEGER, track_update_time INTEGER, " +
                "special_type INTEGER, extra_info VARCHAR)");
        // The composite primary key allows each track at most once per playlist. islocal is filled
        // by whoever inserts; the version-2 upgrade derived it from negative track ids.
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist_track (playlist_id INTEGER, track_id INTEGER, track_order INTEGER, islocal INTEGER DEFAULT 0, PRIMARY KEY(playlist_id, track_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS user_playlist (user_id INTEGER PRIMARY KEY, playlist_ids VARCHAR, extra_info VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_track (_id INTEGER PRIMARY KEY, bitrate INTEGER, file_size INTEGER, state INTEGER, time INTEGER, file_name VARCHAR, fail_reason INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_program (_id INTEGER PRIMARY KEY, main_track_id INTEGER, bitrate INTEGER, name VARCHAR, " +
                "dj_nickname VARCHAR, dj_id INTEGER, brand VARCHAR, serial INTEGER, art INTEGER, duration INTEGER, file_size INTEGER, time INTEGER, state VARCHAR, " +
                "file_name VARCHAR, radio_id INTEGER, radio_name VARCHAR, radio_collect_count INTEGER, radio_categary VARCHAR, create_time INTEGER, " +
                "play_count INTEGER, introduction VARCHAR, comment_count INTEGER, liked_count INTEGER, thread_id VARCHAR, hfile VARCHAR, mfile VARCHAR, " +
                "lfile VARCHAR, track_count INTEGER, subscribed INTEGER, liked INTEGER, reward INTEGER, fail_reason INTEGER)");
        // The primary key is radioId alone, so the table keeps a single playback record per radio.
        db.execSQL("CREATE TABLE IF NOT EXISTS radio_playrecord (radioId INTEGER, programId INTEGER, position INTEGER, updateTime INTEGER, programName VARCHAR, isComplete INTEGER DEFAULT 0, serial INTEGER, PRIMARY KEY(radioId))");
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_program (file_name VARCHAR PRIMARY KEY, upload_id INTEGER, program_id INTEGER, name VARCHAR, " +
                "desc VARCHAR, song_ids VARCHAR, cover_id INTEGER, radio_id INTEGER, radio_name VARCHAR, dfs_id INTEGER, " +
                "share_types VARCHAR, md5 VARCHAR, uploaded_part_count INTEGER, " +
                "latest_tag VARCHAR, file_size INTEGER, state INTEGER DEFAULT 0, upload_time INTEGER, publish_time INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS mv (_id INTEGER PRIMARY KEY, name VARCHAR, art INTEGER, artist_name VARCHAR, " +
                "artist_id INTEGER, publish_time VARCHAR, desc VARCHAR, brief_desc VARCHAR, " +
                "duration INTEGER, play_count INTEGER, comment_count INTEGER, collect_count INTEGER, collected INTEGER, " +
                "thread_id VARCHAR, video_info VARCHAR, extra_info VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_mv (_id INTEGER PRIMARY KEY, bitrate INTEGER, file_size INTEGER, time INTEGER, state INTEGER, file_name VARCHAR, fail_reason INTEGER)");
        db.execSQL(createPlayHistoryTableSql);
        db.execSQL("CREATE TABLE IF NOT EXISTS alarm (_id INTEGER PRIMARY KEY, title VARCHAR, small_cover VARCHAR, big_cover VARCHAR, file_size INTEGER, alarm_order INTEGER, new INTEGER, vip INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS private_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, from_user_id INTEGER, to_user_id INTEGER, msg_content VARCHAR, picture_url VARCHAR, send_status INTEGER, message_type INTEGER, message_time INTEGER )");

        // Indexes are created after their tables because CREATE INDEX fails on a missing table.
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS path_index ON %s (%s)", trackTable, "path"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS deleted_index ON %s (%s)", localTrackTable, "deleted"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS album_py_index ON %s (%s, %s)", localTrackTable,"albumname_py","albumname"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS artist_py_index ON %s (%s, %s)", localTrackTable,"artistname_py","artistname"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS musicname_py_index ON %s (%s)", localTrackTable,"musicname_py"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS lastmodifytime_index ON %s (%s)", localTrackTable, "last_modify_time"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS musicid_index ON %s (%s)", localTrackTable,"musicId"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS realmatch_musicid_index ON %s (%s)", localTrackTable,"real_match_id"));
        // These two composite indexes on playlist_track both start with playlist_id, followed by
        // track_order or islocal. They cover filtering by playlist combined with ordering by
        // position or filtering by the local flag.
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS playlist_id_index ON %s (%s, %s)", "playlist_track", "playlist_id", "track_order"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS playlist_islocal_index ON %s (%s, %s)", "playlist_track", "playlist_id", "islocal"));
        db.execSQL("CREATE INDEX IF NOT EXISTS track_id_index ON playlist_track (track_id)");
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS play_timestamp_index ON %s (%s)", "play_history", "play_timestamp"));
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS ftt_index ON %s (%s, %s, %s)", "private_msg", "to_user_id", "from_user_id", "message_time"));
    }

    /**
     * Each version from oldVersion+1 to newVersion is applied in ascending order, and every case
     * ends in break, so steps never fall through. For example, going from 9 to 18 visits 10
     * through 18: cases 10, 11, 15, 16 and 18 run, while 12, 13, 14 and 17 reach default and
     * change nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int version = oldVersion+1; version <= newVersion; version++) {
            switch (version) {
                case 2:
                    // ADD COLUMN fills existing rows with the default, 0. The UPDATE then sets
                    // islocal to 1 for rows whose track_id is negative, so every row stays 0
                    // except those.
                    db.execSQL("ALTER TABLE playlist_track ADD COLUMN islocal INTEGER DEFAULT 0");
                    db.execSQL("UPDATE playlist_track SET islocal=1 WHERE track_id<0");
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS playlist_islocal_index ON %s (%s, %s)", "playlist_track", "playlist_id", "islocal"));
                    // IF NOT EXISTS makes this CREATE harmless if the table is already present.
                    // The ALTER statements that follow have no such guard and throw if a column
                    // already exists.
                    db.execSQL("CREATE TABLE IF NOT EXISTS radio_playrecord (radioId INTEGER, programId INTEGER, position INTEGER, updateTime INTEGER, programName VARCHAR, isComplete INTEGER DEFAULT 0, serial INTEGER, PRIMARY KEY(radioId))");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN radio_id INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN radio_name VARCHAR");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN radio_collect_count INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN radio_categary VARCHAR");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN create_time INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN play_count INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN introduction VARCHAR");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN comment_count INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN liked_count INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN thread_id VARCHAR");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN hfile VARCHAR");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN mfile VARCHAR");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN lfile VARCHAR");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN track_count INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN subscribed INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN liked INTEGER");
                    break;
                case 3:
                    db.execSQL("CREATE TABLE IF NOT EXISTS upload_program (file_name VARCHAR PRIMARY KEY, upload_id INTEGER, program_id INTEGER, name VARCHAR, " +
                            "desc VARCHAR, song_ids VARCHAR, cover_id INTEGER, radio_id INTEGER, radio_name VARCHAR, dfs_id INTEGER, " +
                            "share_types VARCHAR, md5 VARCHAR, uploaded_part_count INTEGER, " +
                            "latest_tag VARCHAR, file_size INTEGER, state INTEGER DEFAULT 0, upload_time INTEGER, publish_time INTEGER)");
                    break;
                case 4:
                    db.execSQL("ALTER TABLE " + trackTable + " ADD COLUMN track_cd VARCHAR");
                    db.execSQL("ALTER TABLE " + trackTable + " ADD COLUMN track_no INTEGER");
                    break;
                case 5:
                    db.execSQL(createPlayHistoryTableSql);
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS play_timestamp_index ON %s (%s)", "play_history", "play_timestamp"));
                    break;
                case 6:
                    db.execSQL("CREATE TABLE IF NOT EXISTS mv (_id INTEGER PRIMARY KEY, name VARCHAR, art INTEGER, artist_name VARCHAR, " +
                            "artist_id INTEGER, publish_time VARCHAR, desc VARCHAR, brief_desc VARCHAR, " +
                            "duration INTEGER, play_count INTEGER, comment_count INTEGER, collect_count INTEGER, collected INTEGER, " +
                            "thread_id VARCHAR, video_info VARCHAR, extra_info VARCHAR)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS download_mv (_id INTEGER PRIMARY KEY, bitrate INTEGER, file_size INTEGER, time INTEGER, state INTEGER, file_name VARCHAR, fail_reason INTEGER)");
                    break;
                case 7:
                    db.execSQL("ALTER TABLE " + trackTable + " ADD COLUMN transnames VARCHAR");
                    break;
                case 8:
                    db.execSQL("ALTER TABLE " + trackTable + " ADD COLUMN privilege_info VARCHAR");
                    db.execSQL("ALTER TABLE download_track ADD COLUMN fail_reason INTEGER");
                    db.execSQL("ALTER TABLE download_program ADD COLUMN fail_reason INTEGER");
                    // The only ALTER guarded by a column check: the download_mv table created at
                    // version 6 already has fail_reason, so the check skips adding it a second
                    // time.
                    if(!hasColumn(db, "download_mv", "fail_reason")){
                        db.execSQL("ALTER TABLE download_mv ADD COLUMN fail_reason INTEGER");
                    }
                    break;
                case 10:
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN artistname VARCHAR");
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN albumname VARCHAR");
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN musicname_py VARCHAR");
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN albumname_py VARCHAR");
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN artistname_py VARCHAR");
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS album_py_index ON %s (%s, %s)",
                            localTrackTable, "albumname_py", "albumname"));
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS artist_py_index ON %s (%s, %s)",
                            localTrackTable, "artistname_py", "artistname"));
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS musicname_py_index ON %s (%s)",
                            localTrackTable, "musicname_py"));
                    // Records in a separate preferences file that this step ran. apply() writes
                    // the flag asynchronously, and nothing here reads it.
                    AppPreferences.getPreferencesByName("update258File").edit().putBoolean("needUpgradeTo58", true).apply();
                    break;
                case 11:
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN musicname VARCHAR");
                    // With DEFAULT 0, existing rows read 0 here, while the musicname column added
                    // just above is NULL for old rows.
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN restore_by_user_or_not INTEGER DEFAULT 0");
                    break;
                case 15:
                    db.execSQL("CREATE TABLE IF NOT EXISTS alarm (_id INTEGER PRIMARY KEY, title VARCHAR, small_cover VARCHAR, big_cover VARCHAR, file_size INTEGER, alarm_order INTEGER, new INTEGER, vip INTEGER )");
                    // Existing local_track rows get 0 for private_cloud_id.
                    db.execSQL("ALTER TABLE " + localTrackTable + " ADD COLUMN private_cloud_id INTEGER DEFAULT 0");
                    break;
                case 16:
                    db.execSQL("CREATE TABLE IF NOT EXISTS private_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, from_user_id INTEGER, to_user_id INTEGER, msg_content VARCHAR, picture_url VARCHAR, send_status INTEGER, message_type INTEGER, message_time INTEGER )");
                    db.execSQL(String.format("CREATE INDEX IF NOT EXISTS ftt_index ON %s (%s, %s, %s)", "private_msg", "to_user_id", "from_user_id", "message_time"));
                    break;
                // Existing download_program rows get reward 0. Version 17 has no case and passes
                // through default.
                case 18:
                    db.execSQL("ALTER TABLE download_program ADD COLUMN reward INTEGER DEFAULT 0");
                    break;
                default:
                    break;
            }
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cursor.moveToNext()){
                String currentColumnName = cursor.getString(cursor.getColumnIndex("name"));
                if(currentColumnName.equals(columnName)){
                    return true;
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return false;
    }
}
