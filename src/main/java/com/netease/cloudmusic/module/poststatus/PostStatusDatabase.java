/*
 * Stores shared status posts in the post_status table of the database from UploadDbHelper and
 * reads them back either as ShareStatusTask objects for resending or as UserTrack objects for
 * display. Each row is scoped to the session's current user id, and every query filters on it. The
 * attached resource is packed by encodeResource into a two-element JSON array of type code and
 * fields, and decodeResource unpacks it. Picture paths are kept as a JSON string array, and share
 * targets as a comma-joined string. Write methods report 1 on success and -1 when anything throws;
 * read methods return an empty list or zero instead of failing.
 */
package com.netease.cloudmusic.module.poststatus;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.UserTrackPicInfo;
import com.netease.cloudmusic.module.transfer.base.AbstractDatabase;
import com.netease.cloudmusic.module.upload.db.UploadDbHelper;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostStatusDatabase extends AbstractDatabase {

    private static final PostStatusDatabase instance = new PostStatusDatabase();

    private PostStatusDatabase() {}

    public static PostStatusDatabase getInstance() {
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return UploadDbHelper.getInstance().getDatabase();
    }

    /**
     * Inserts all tasks in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped, so endTransaction rolls back the whole batch and the method returns -1. A row whose
     * _id already exists is skipped without error because insert uses CONFLICT_IGNORE, so a batch
     * with duplicates still returns 1.
     */
    int insertBatch(ArrayList<ShareStatusTask> tasks) {
        try {
            database.beginTransaction();
            try {
                for (int i = 0, size = tasks.size(); i< size; i++) {
                    insert(tasks.get(i));
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return 1;
        }
        catch (Throwable e) {
            logError(e);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Builds one row from the task and the current session user id. Share targets are joined with
     * commas, so targets [2, 5] are stored as "2,5" and an empty list as "". The time column
     * receives task.getOwnerId().
     */
    private void insert(ShareStatusTask task) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, task.getStatusId());
        values.put(KEY_USER_ID, SessionManager.getInstance().getUserId());
        values.put(KEY_STATUS_MSG, task.getMessage());
        values.put(KEY_RESOURCE, encodeResource(task.getType(), task.getResource()));
        values.put(KEY_PIC_PATH, JsonUtils.stringListToJson(task.getPictureIds()).toString());
        values.put(KEY_TAG_ID, task.getSourceId());
        values.put(KEY_TAG_NAME, task.getTopic());
        values.put(KEY_SYNC_TYPE, TextUtils.join(",", task.getShareTargets()));
        values.put(KEY_TIME, task.getOwnerId());
        database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores the serialized LyricsSource list in the pic_info column of the row with this id. The
     * method returns 1 even when no row matches, because only a thrown exception yields -1.
     */
    int updatePicInfo(String statusId, ArrayList<LyricsSource> picInfos) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PIC_INFO, LyricsSource.listToJson(picInfos));
            database.update(TABLE_NAME, values, "_id=?", new String[] { statusId });
            return 1;
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Rewrites the time column of every task's row from getOwnerId() inside one transaction, so
     * either all rows change or none do. queryByIds calls this after reading its rows.
     */
    int updateTimes(ArrayList<ShareStatusTask> tasks) {
        try {
            database.beginTransaction();
            try  {
                for (int i = 0, size = tasks.size(); i < size; i++) {
                    ShareStatusTask task = tasks.get(i);
                    ContentValues values = new ContentValues();
                    values.put(KEY_TIME, task.getOwnerId());
                    database.update(TABLE_NAME, values, "_id=?", new String[] { task.getStatusId() });
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return 1;
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns 1 whenever delete does not throw, including when no row had this id;
     * PostStatusManager.removeJob broadcasts the removal based on this value.
     */
    int deleteById(String id) {
        try {
            database.delete(TABLE_NAME, "_id=?", new String[] { id });
            return 1;
        } catch (Throwable e) {
            logError(e);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Both bounds are exclusive. With startTime 100 and endTime 200, a row with time 100 or 200 is
     * left out and a row with time 150 is returned. Each track's state comes from
     * PostStatusManager.getStatus, so tasks that are still queued are reported as such.
     */
    ArrayList<UserTrack> queryTracksInRange(long startTime, long endTime) {
        ArrayList<UserTrack> tracks = new ArrayList<>();
        Cursor cursor = null;
        try {
            PostStatusManager manager = PostStatusManager.getInstance();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(TextUtils.join(",", queryTrackColumns))
                    .append(" FROM ").append(TABLE_NAME)
                    .append(" WHERE ").append(KEY_TIME).append(">?")
                    .append(" AND ").append(KEY_TIME).append("<?")
                    .append(" AND ").append(KEY_USER_ID).append("=?");
            cursor = database.rawQuery(sql.toString(), new String[] {
                    "" + startTime, "" + endTime, "" + SessionManager.getInstance().getUserId() });
            // A row that fails to parse throws out of the loop; the catch then returns only the
            // tracks collected before it.
            while (cursor.moveToNext()) {
                UserTrack track = cursorToTrack(cursor);
                track.setTrackState(manager.getStatus(track.getUuid()));
                tracks.add(track);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return tracks;
    }

    /**
     * Returns the current user's rows whose ids are not in the given list, newest time first.
     * PostStatusManager passes the ids it holds in memory, so the result is the posts that are
     * stored but not waiting to be sent.
     */
    ArrayList<UserTrack> queryTracksExcluding(ArrayList<String> exclude) {
        ArrayList<UserTrack> tracks = new ArrayList<>();
        Cursor cursor = null;
        try {
            ArrayList<String> args = toSqlArgs(exclude);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(TextUtils.join(",", queryTrackColumns))
                    .append(" FROM ").append(TABLE_NAME)
                    .append(" WHERE ").append(KEY_ID).append(" NOT IN (")
                        .append(placeholders(args.size())).append(")")
                    .append(" AND ").append(KEY_USER_ID).append("=?")
                    .append(" ORDER BY ").append(KEY_TIME).append(" DESC");
            args.add("" + SessionManager.getInstance().getUserId());
            cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                UserTrack track = cursorToTrack(cursor);
                // State 4 matches the value getStatus reports for an id that is neither persisted
                // nor queued.
                track.setTrackState(4);
                tracks.add(track);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return tracks;
    }

    /**
     * Counts the same rows that queryTracksExcluding would return, using the same exclusion
     * arguments. The result stays 0 if the query throws.
     */
    int countExcluding(ArrayList<String> exclude) {
        int result = 0;
        Cursor cursor = null;
        try {
            ArrayList<String> args = toSqlArgs(exclude);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT COUNT(*) FROM ").append(TABLE_NAME)
                    .append(" WHERE ").append(KEY_ID).append(" NOT IN (")
                        .append(placeholders(args.size())).append(")")
                    .append(" AND ").append(KEY_USER_ID).append("=?");
            args.add("" + SessionManager.getInstance().getUserId());
            cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Loads full tasks for the given ids that belong to the current user, newest time first. Each
     * task is rebuilt with the current clock time as its last constructor argument, and its stored
     * pic_info is reattached.
     */
    ArrayList<ShareStatusTask> queryByIds(ArrayList<String> ids) {
        ArrayList<ShareStatusTask> tasks = new ArrayList<>();
        Cursor cursor = null;
        try {
            ArrayList<String> args = toSqlArgs(ids);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ").append(TABLE_NAME)
                    .append(" WHERE ").append(KEY_ID).append(" IN (")
                        .append(placeholders(args.size())).append(")")
                    .append(" AND ").append(KEY_USER_ID).append("=?")
                    .append(" ORDER BY ").append(KEY_TIME).append(" DESC");
            args.add("" + SessionManager.getInstance().getUserId());
            cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(KEY_ID));
                String message = cursor.getString(cursor.getColumnIndex(KEY_STATUS_MSG));
                // A resource whose type has no case below, or whose field object is empty, decodes
                // to a null resource.
                Pair<Integer, ?> target = decodeResource(cursor.getString(cursor.getColumnIndex(KEY_RESOURCE)));
                ArrayList<String> pictures = new ArrayList<>();
                JSONArray array = new JSONArray(cursor.getString(cursor.getColumnIndex(KEY_PIC_PATH)));
                for (int i = 0, size = array.length(); i < size; i++)
                    pictures.add(array.getString(i));
                long topicId = cursor.getLong(cursor.getColumnIndex(KEY_TAG_ID));
                String topicName = cursor.getString(cursor.getColumnIndex(KEY_TAG_NAME));
                ArrayList<Integer> shareTargets = new ArrayList<>();
                // The stored text "2,5" gives targets [2, 5]. The text "" splits to one empty
                // piece, which is skipped, so it gives an empty list.
                for (String s : cursor.getString(cursor.getColumnIndex(KEY_SYNC_TYPE)).split(","))
                    if (!TextUtils.isEmpty(s))
                        shareTargets.add(Integer.valueOf(s));
                ArrayList<LyricsSource> picInfos = new ArrayList<>();
                String picInfoJson = cursor.getString(cursor.getColumnIndex(KEY_PIC_INFO));
                // pic_info is only written by updatePicInfo, so a row that never had it set may
                // hold no JSON here; such a row gets an empty picture-info list.
                if (!TextUtils.isEmpty(picInfoJson)) {
                    JSONArray picInfoJsonArray = new JSONArray(picInfoJson);
                    for (int i = 0, size = picInfoJsonArray.length(); i < size; i++) {
                        JSONObject obj = picInfoJsonArray.getJSONObject(i);
                        picInfos.add(new LyricsSource(obj.getLong("originId"),
                                obj.getLong("squareId"),
                                obj.getLong("rectangleId"),
                                obj.getString("format")));
                    }
                }
                ShareStatusTask task = new ShareStatusTask(id, message, target.first, target.second, pictures,
                        topicId, topicName, shareTargets, System.currentTimeMillis());
                task.setPictures(picInfos);
                tasks.add(task);
            }
            // All rows have been read before the cursor is closed and the times are written back
            // through updateTimes in its own transaction.
            cursor.close();
            updateTimes(tasks);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return tasks;
    }

    // ids are bound as arguments; an empty list still binds one empty id
    private static ArrayList<String> toSqlArgs(ArrayList<String> ids) {
        ArrayList<String> args = new ArrayList<>();
        for (String id : ids) {
            args.add(String.valueOf(id));
        }
        if (args.isEmpty()) {
            args.add("");
        }
        return args;
    }

    /**
     * Builds one placeholder per argument; a count of 3 yields "?,?,?". It matches the size of the
     * list from toSqlArgs.
     */
    private static String placeholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private UserTrack cursorToTrack(Cursor cursor) throws JSONException {
        UserTrack track = new UserTrack();
        track.setUuid(cursor.getString(cursor.getColumnIndex(KEY_ID)));
        track.setMsg(cursor.getString(cursor.getColumnIndex(KEY_STATUS_MSG)));
        Pair<Integer, ?> resource = decodeResource(cursor.getString(cursor.getColumnIndex(KEY_RESOURCE)));
        track.setTypeByResourceType(resource.first);
        track.setResource(resource.second);
        ArrayList<UserTrackPicInfo> picInfos = new ArrayList<>();
        JSONArray pics = new JSONArray(cursor.getString(cursor.getColumnIndex(KEY_PIC_PATH)));
        for (int i = 0, size = pics.length(); i < size; i++) {
            UserTrackPicInfo picInfo = new UserTrackPicInfo();
            picInfo.setOriginUrl("file://" + pics.getString(i));
            picInfos.add(picInfo);
        }
        track.setPics(picInfos);
        track.setActId(cursor.getLong(cursor.getColumnIndex(KEY_TAG_ID)));
        track.setActName(cursor.getString(cursor.getColumnIndex(KEY_TAG_NAME)));
        long time = cursor.getLong(cursor.getColumnIndex(KEY_TIME));
        track.setShowTime(time);
        track.setEventTime(time);
        track.setUser(SessionManager.getInstance().getProfile());
        return track;
    }

    /**
     * Encodes the resource as "[type, {fields}]". For example, type 60 with an artist gives [60,
     * {"id":…, "name":…, "alias":[…], "art":…}]. Each case casts target to the class that
     * decodeResource rebuilds for the same code. A type with no case stores an empty object, which
     * decodeResource turns back into a null resource. The keys written here must match the keys
     * decodeResource reads, or decoding throws JSONException.
     */
    private String encodeResource(int type, Object target) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        switch (type) {
            case 4:
                MusicInfo musicInfo = (MusicInfo) target;
                object.put("id", musicInfo.getId());
                object.put("name", musicInfo.getMusicName());
                object.put("alias", JsonUtils.stringListToJson(musicInfo.getAlias()));
                object.put("transNames", JsonUtils.stringListToJson(musicInfo.getTransNames()));
                Album album = musicInfo.getAlbum();
                object.put("albumId", album.getId());
                object.put("albumArt", album.getImageDocId());

                JSONArray artists = new JSONArray();
                List<Artist> artistList = musicInfo.getArtists();
                // Song artists are written without an image field (excludePic true); jsonToArtist
                // tolerates a missing "art".
                for (int i = 0, size = artistList.size(); i < size; i++)
                    artists.put(artistToJson(artistList.get(i), true));
                object.put("artists", artists);
                break;
            case 3:
                Album a = (Album) target;
                object.put("id", a.getId());
                object.put("name", a.getName());
                object.put("art", a.getImageDocId());
                Artist artist = a.getArtist();
                object.put("artistId", artist.getId());
                object.put("artistName", a.getArtistsName());
                object.put("artistAlias", JsonUtils.stringListToJson(artist.getAlias()));
                break;
            case 0:
                PlayList p = (PlayList) target;
                object.put("id", p.getId());
                object.put("name", p.getName());
                object.put("art", p.getCoverDocId());
                Profile creator = p.getCreateUser();
                object.put("creatorId", creator.getUserId());
                object.put("creatorName", creator.getNickname());
                break;
            case 60:
                Artist ar = (Artist) target;
                object = artistToJson(ar, false);
                break;
            case 1:
                Program program = (Program) target;
                object.put("id", program.getId());
                object.put("name", program.getName());
                object.put("art", program.getCoverDocId());
                Radio radio = program.getRadio();
                object.put("radioId", radio.getRadioId());
                object.put("radioName", radio.getName());
                object.put("djId", radio.getDJId());
                object.put("categoryId", radio.getCategoryId());
                object.put("categoryName", radio.getCategory());
                break;
            case 14:
                Radio rd = (Radio) target;
                object.put("id", rd.getRadioId());
                object.put("name", rd.getName());
                object.put("art", rd.getPicUrl());
                object.put("djId", rd.getDJId());
                object.put("djName", rd.getDJNickName());
                object.put("categoryId", rd.getCategoryId());
                object.put("categoryName", rd.getCategory());
                break;
            default:
                break;
        }
        array.put(type);
        array.put(object);
        return array.toString();
    }

    /**
     * Reverses encodeResource. An empty field object, or a type with no case, gives a pair whose
     * second element is null. Only the fields that were stored are restored, so, for example, a
     * program's radio dj gets only a user id and no nickname.
     */
    private Pair<Integer, ?> decodeResource(String resource) throws JSONException {
        JSONArray json = new JSONArray(resource);
        int type = json.getInt(0);
        JSONObject object = json.getJSONObject(1);
        Pair<Integer, ?> result;
        if (object.length() == 0) {
            result = new Pair<>(type, null);
        } else {
            switch (type) {
                case 4:
                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.setId(object.getLong("id"));
                    musicInfo.setMusicName(object.getString("name"));
                    musicInfo.setAlias(JsonUtils.jsonToStringList(object.getJSONArray("alias")));
                    musicInfo.setTransNames(JsonUtils.jsonToStringList(object.getJSONArray("transNames")));
                    Album album = new Album();
                    album.setId(object.getLong("albumId"));
                    album.setImageDocId(object.getLong("albumArt"));
                    musicInfo.setAlbum(album);
                    JSONArray artists = object.getJSONArray("artists");
                    ArrayList<Artist> artistList = new ArrayList<>();
                    for (int i = 0, size = artists.length(); i < size; i++)
                        artistList.add(jsonToArtist(artists.getJSONObject(i)));
                    musicInfo.setArtists(artistList);
                    result = new Pair<>(type, musicInfo);
                    break;
                case 3:
                    Album a = new Album();
                    a.setId(object.getLong("id"));
                    a.setName(object.getString("name"));
                    a.setImageDocId(object.getLong("art"));
                    Artist artist = new Artist();
                    artist.setId(object.getLong("artistId"));
                    artist.setName(object.getString("artistName"));
                    artist.setAlias(JsonUtils.jsonToStringList(object.getJSONArray("artistAlias")));
                    a.setArtist(artist);
                    result = new Pair<>(type, a);
                    break;
                case 0:
                    PlayList p = new PlayList();
                    p.setId(object.getLong("id"));
                    p.setName(object.getString("name"));
                    p.setCoverDocId(object.getLong("art"));
                    Profile creator = new Profile();
                    creator.setUserId(object.getLong("creatorId"));
                    creator.setNickname(object.getString("creatorName"));
                    p.setCreateUser(creator);
                    result = new Pair<>(type, p);
                    break;
                case 60:
                    Artist ar = jsonToArtist(object);
                    result = new Pair<>(type, ar);
                    break;
                case 1:
                    Program program = new Program();
                    program.setId(object.getLong("id"));
                    program.setName(object.getString("name"));
                    program.setCoverDocId(object.getLong("art"));
                    Radio radio = new Radio();
                    radio.setRadioId(object.getLong("radioId"));
                    radio.setName(object.getString("radioName"));
                    Profile dj = new Profile();
                    dj.setUserId(object.getLong("djId"));
                    radio.setDj(dj);
                    radio.setCategoryId(object.getLong("categoryId"));
                    radio.setCategory(object.getString("categoryName"));
                    program.setRadio(radio);
                    result = new Pair<>(type, program);
                    break;
                case 14:
                    Radio rd = new Radio();
                    rd.setRadioId(object.getLong("id"));
                    rd.setName(object.getString("name"));
                    rd.setPicUrl(object.getString("art"));
                    Profile djRd = new Profile();
                    djRd.setUserId(object.getLong("djId"));
                    djRd.setNickname(object.getString("djName"));
                    rd.setDj(djRd);
                    rd.setCategoryId(object.getLong("categoryId"));
                    rd.setCategory(object.getString("categoryName"));
                    result = new Pair<>(type, rd);
                    break;
                default:
                    result = new Pair<>(type, null);
                    break;
            }
        }
        return result;
    }

    /**
     * With excludePic false, "art" holds the artist image URL; with true, the key is omitted
     * entirely.
     */
    private JSONObject artistToJson(Artist artist, boolean excludePic) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", artist.getId());
        result.put("name", artist.getName());
        result.put("alias", JsonUtils.stringListToJson(artist.getAlias()));
        if (!excludePic) {
            result.put("art", artist.getImageUrl());
        }
        return result;
    }

    private Artist jsonToArtist(JSONObject object) throws JSONException {
        Artist artist = new Artist();
        artist.setId(object.getLong("id"));
        artist.setName(object.getString("name"));
        artist.setAlias(JsonUtils.jsonToStringList(object.getJSONArray("alias")));
        // isNull is true both when "art" is missing and when it holds JSON null, so song artists
        // encoded without an image keep their default image URL.
        if (!object.isNull("art"))
            artist.setImageUrl(object.getString("art"));
        return artist;
    }

    /*package*/ static final String TABLE_NAME = "post_status";
    /*package*/ static final String KEY_ID = BaseColumns._ID;
    /*package*/ static final String KEY_USER_ID = "uid";
    /*package*/ static final String KEY_STATUS_MSG = "status";
    /*package*/ static final String KEY_RESOURCE = "resource";
    /*package*/ static final String KEY_TAG_ID = "tag_id";
    /*package*/ static final String KEY_TAG_NAME = "tag_name";
    /*package*/ static final String KEY_SYNC_TYPE = "sync_targets";
    /*package*/ static final String KEY_PIC_PATH = "pic_path";
    /*package*/ static final String KEY_TIME = "time";
    /*package*/ static final String KEY_PIC_INFO = "pic_info";

    /**
     * Columns for cursorToTrack, which reads these columns by name. Adding a column read there
     * means adding it here too.
     */
    private final String[] queryTrackColumns = { KEY_ID, KEY_STATUS_MSG, KEY_RESOURCE, KEY_PIC_PATH,
            KEY_TAG_ID, KEY_TAG_NAME, KEY_TIME };
}
