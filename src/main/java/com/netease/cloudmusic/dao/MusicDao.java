/*
 * Stores and reads track records in the app's SQLite track table. Each row keeps its file
 * locations in the "path" column as a JSON array of strings, which can hold absolute paths or bare
 * file names that are resolved against the app's storage at read time. toContentValues turns a
 * MusicInfo into a row, and cursorToMusicInfo rebuilds it, returning a LocalMusicInfo only when a
 * stored path points at a file that exists. Bulk reads go through queryMusicInfos, which keeps the
 * order in which ids were requested. One shared instance comes from getInstance.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.CloudMusicDatabaseHelper;
import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PrivateCloudSong;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicDao extends BaseDao {
    /**
     * Lazily created by getInstance and shared by every caller afterwards.
     */
    private static MusicDao instance;

    private MusicDao() {
    }

    /**
     * Returns the first candidate whose file is on disk, or null when none exists. This includes
     * blank or unparsable input, because the parser then yields an empty list.
     */
    private String findExistingPath(String paths) {
        // Resolved names come first in the parsed list, so a resolved file name is tried before
        // any absolute path in the same array.
        Iterator<String> iterator = parseResolvedPaths(paths).iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private List<String> parseResolvedPaths(String paths) {
        return parsePathArray(paths, true);
    }

    // Relative file names are resolved to full paths and put in front when resolve is set.
    private List<String> parsePathArray(String paths, boolean resolve) {
        if (StringUtils.isBlank(paths)) {
            return Collections.emptyList();
        }
        try {
            List<String> result = new ArrayList<>();
            JSONArray ara = new JSONArray(paths);
            for (int i = 0; i < ara.length(); i++) {
                String filename = ara.getString(i);
                // An entry counts as absolute only if it starts with the platform separator.
                // Without resolve, every entry is returned exactly as stored.
                if (filename.startsWith(File.separator) || !resolve) {
                    result.add(filename);
                } else {
                    result.add(0, AppConstants.resolvePath(filename, 0L, 0));
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Returns null when there are no arguments or when every argument is blank. Writing that null
     * to the path column clears it. Blank entries are dropped, so ("", "/x.mp3") stores a
     * one-element array.
     */
    private String toJsonPaths(String... paths) {
        if (paths.length == 0) {
            return null;
        }
        JSONArray ara = new JSONArray();
        for (String path : paths) {
            if (StringUtils.isNotBlank(path)) {
                ara.put(path);
            }
        }
        if (ara.length() <= 0) {
            return null;
        }
        return ara.toString();
    }

    /**
     * Replaces the whole path array of the row. It returns true even when no row has the id,
     * because the update count is not checked. Only an exception makes it return false.
     */
    public boolean updateLocalPath(long trackId, String... paths) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("path", toJsonPaths(paths));
            db.update(CloudMusicDatabaseHelper.trackTable, cv, "id=?", new String[]{"" + trackId});
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When isDownloaded is set, the track must be a LocalMusicInfo, because the cast happens
     * unconditionally. In that case only its file name is stored, not a full path.
     */
    public void insertMusic(MusicInfo track, boolean isDownloaded) {
        ContentValues cv = toContentValues(track);
        if (isDownloaded) {
            cv.put("path", toJsonPaths(((LocalMusicInfo) track).getFileName()));
        } else {
            // Drops any path that toContentValues added, so the new row starts without a location.
            cv.remove("path");
        }
        // 4: ignore on conflict
        db.insertWithOnConflict(CloudMusicDatabaseHelper.trackTable, null, cv, 4);
    }

    /**
     * A non-null path overrides any path taken from the track. A non-zero musicId overrides the
     * track's own id as the row key. Replacing means columns missing from cv fall back to their
     * defaults in the new row.
     */
    public boolean insertMusicWithPath(MusicInfo track, String path, long musicId) {
        try {
            ContentValues cv = toContentValues(track);
            if (path != null) {
                cv.put("path", toJsonPaths(path));
            }
            if (musicId != 0) {
                cv.put("id", Long.valueOf(musicId));
            }
            // 5: replace on conflict
            getDatabase().insertWithOnConflict(CloudMusicDatabaseHelper.trackTable, null, cv, 5);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasLocalFile(long trackId) {
        // A track with no row, a null path or no existing file yields false. queryPathById returns
        // "" for a missing row, and that parses to an empty list.
        return StringUtils.isNotBlank(findExistingPath(queryPathById(trackId)));
    }

    /**
     * Returns the lowest matching id, or 0 when nothing matches or the query fails. Local ids are
     * negative, so they sort first under ASC.
     */
    public long queryIdByPath(String path) {
        String sql;
        String[] paths;
        String name = FileUtils.getFileName(path);
        // If path is exactly where its own file name resolves to, rows that stored only the bare
        // name are matched as well. Both forms are compared as single-element JSON arrays, so rows
        // whose array holds several paths never match.
        if (AppConstants.resolvePath(name, 0L, 0).equals(path)) {
            sql = String.format("SELECT %s FROM %s WHERE %s=? OR %s=? ORDER BY %s ASC", new Object[]{"id", CloudMusicDatabaseHelper.trackTable, "path", "path", "id"});
            paths = new String[]{JsonUtils.buildJsonArrayString(path), JsonUtils.buildJsonArrayString(name)};
        } else {
            sql = String.format("SELECT %s FROM %s WHERE %s=? ORDER BY %s ASC", new Object[]{"id", CloudMusicDatabaseHelper.trackTable, "path", "id"});
            paths = new String[]{JsonUtils.buildJsonArrayString(path)};
        }
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, paths);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null both when the id has no row and when none of its stored paths exists on disk.
     */
    public String getExistingPath(long songId) {
        String path = null;
        Cursor cursor = getDatabase().rawQuery("SELECT path FROM " + CloudMusicDatabaseHelper.trackTable + " WHERE id = " + songId, null);
        try {
            if (!cursor.moveToNext()) {
                return path;
            }
            return findExistingPath(cursor.getString(cursor.getColumnIndex("path")));
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Each requested id is put first with a null value, so the map keeps the caller's order and
     * ids without a row stay as null entries. Re-putting a found track does not move its key.
     * Duplicate ids collapse into one entry.
     */
    public LinkedHashMap<Long, MusicInfo> getMusicInfoMap(List<Long> ids) {
        LinkedHashMap<Long, MusicInfo> songs = new LinkedHashMap<>();
        for (Long id : ids) {
            songs.put(id, (MusicInfo) null);
        }
        for (MusicInfo info : getMusicInfos(ids)) {
            songs.put(Long.valueOf(info.getId()), info);
        }
        return songs;
    }

    /**
     * Pages through the playlist by track_order using limit and offset. Ids without a row in the
     * track table are dropped from the result, and the remaining tracks keep playlist order.
     */
    public List<MusicInfo> getPlaylistTracks(long playlistId, int limit, int offset) {
        return getMusicInfos(queryPlaylistTrackIds(playlistId, limit, offset));
    }

    private List<Long> queryPlaylistTrackIds(long playlistId, int limit, int offset) {
        String sql = String.format("SELECT %s FROM %s WHERE %s = %s ORDER BY %s ASC limit %s offset %s", new Object[]{"track_id", "playlist_track", "playlist_id", playlistId + "", "track_order", limit + "", offset + ""});
        NeteaseMusicUtils.log("cloudmusicdb", (Object) sql);
        Cursor cursor = getDatabase().rawQuery(sql, null);
        List<Long> trackIds = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                trackIds.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("track_id"))));
            }
        } finally {
            closeCursor(cursor);
        }
        return trackIds;
    }

    /**
     * The cursor must be positioned on a row that has all the track columns read here. Alias and
     * transnames are set only when non-blank. If the artists JSON is unparsable, the artists are
     * left as they were.
     */
    public static void fillFromCursor(MusicInfo track, Cursor cursor) {
        if (track != null && cursor != null) {
            track.setMusicName(cursor.getString(cursor.getColumnIndex("name")));
            track.setId(cursor.getLong(cursor.getColumnIndex("id")));
            track.setMvId(cursor.getLong(cursor.getColumnIndex("mv_id")));
            track.setAlbum(new Album(cursor.getLong(cursor.getColumnIndex("album_id")), cursor.getString(cursor.getColumnIndex("album_name")), cursor.getLong(cursor.getColumnIndex("album_art"))));
            String alias = cursor.getString(cursor.getColumnIndex("alias"));
            if (StringUtils.isNotBlank(alias)) {
                track.setAlias(JsonUtils.parseJsonList(alias, String.class));
            }
            String transNames = cursor.getString(cursor.getColumnIndex("transnames"));
            if (StringUtils.isNotBlank(transNames)) {
                track.setTransNames(JsonUtils.parseJsonList(transNames, String.class));
            }
            track.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            track.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            track.setTrackCd(cursor.getString(cursor.getColumnIndex("track_cd")));
            track.setTrackNo(cursor.getInt(cursor.getColumnIndex("track_no")));
            try {
                track.setArtists(JsonUtils.parseArtists(new JSONArray(cursor.getString(cursor.getColumnIndex("artists")))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites artists with a single Artist that has id 0 and the given name. Reset also clears
     * the album and MV ids and the file and audition columns. Returns true only when exactly one
     * row was updated, so an unknown id gives false.
     */
    public boolean updateMusicInfo(long musicId, String name, String artist, String albumName, boolean reset) {
        try {
            ContentValues values = new ContentValues();
            values.put("album_name", albumName);
            List<Artist> artists = new ArrayList<>();
            artists.add(new Artist(0, artist));
            values.put("artists", JsonUtils.toJsonString(artists));
            values.put("name", name);
            if (reset) {
                values.put("album_id", 0);
                values.put("mv_id", 0);
                values.put("hfile", (String) null);
                values.put("mfile", (String) null);
                values.put("lfile", (String) null);
                values.put("audition", (String) null);
            }
            if (getDatabase().update(CloudMusicDatabaseHelper.trackTable, values, "id=?", new String[]{String.valueOf(musicId)}) == 1) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null collection gives an empty list. Tracks without a row are filtered out, and the rest
     * follow the order of the given ids.
     */
    public List<MusicInfo> getMusicInfos(Collection<Long> ids) {
        List<MusicInfo> result = new ArrayList<>();
        if (ids != null) {
            result.addAll(queryMusicInfos(ids, true).values());
        }
        return result;
    }

    /**
     * Returns null when the row is missing or reading it fails. When paths is given, it receives
     * the stored entries without resolving them, so bare file names are added as they were stored.
     */
    public MusicInfo getMusicInfo(long musicId, HashSet<String> paths) {
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + CloudMusicDatabaseHelper.trackTable + " WHERE id = " + musicId, null);
        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            MusicInfo musicInfo = cursorToMusicInfo(cursor);
            if (paths != null) {
                paths.addAll(parsePathArray(cursor.getString(cursor.getColumnIndex("path")), false));
            }
            return musicInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Pre-filling the map with every id fixes the result order. Negative ids are also collected,
     * so their bitrate can be read from the local track table.
     */
    private LinkedHashMap<Long, MusicInfo> queryMusicInfos(Collection<Long> ids, boolean filter) {
        LinkedHashMap<Long, MusicInfo> songs = new LinkedHashMap<>();
        List<Long> localIds = new ArrayList<>();
        if (ids != null) {
            for (Long songId : ids) {
                songs.put(songId, (MusicInfo) null);
                // local tracks have negative ids
                if (songId.longValue() < 0) {
                    localIds.add(songId);
                }
            }
            // Each found row replaces the null placeholder under its own id.
            Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + CloudMusicDatabaseHelper.trackTable + " WHERE id IN (" + StringUtils.join(ids, ",") + ")", null);
            try {
                while (cursor.moveToNext()) {
                    MusicInfo track = cursorToMusicInfo(cursor);
                    songs.put(Long.valueOf(track.getId()), track);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A bitrate is applied only when the track row was built as a LocalMusicInfo, meaning
            // a stored file exists. Otherwise the local table row is ignored.
            if (localIds.size() > 0) {
                Cursor localCursor = getDatabase().rawQuery("SELECT * FROM " + CloudMusicDatabaseHelper.localTrackTable + " WHERE musicId IN (" + StringUtils.join(localIds, ",") + ")", null);
                try {
                    while (localCursor.moveToNext()) {
                        int bitrate = localCursor.getInt(localCursor.getColumnIndex("bitrate"));
                        MusicInfo localTrack = songs.get(Long.valueOf(localCursor.getLong(localCursor.getColumnIndex("musicId"))));
                        if (localTrack instanceof LocalMusicInfo) {
                            ((LocalMusicInfo) localTrack).setBitrate(bitrate);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (localCursor != null) {
                        localCursor.close();
                    }
                }
            }
            // With filter set, ids that had no track row are removed. For example, ids [5, -3, 9]
            // with rows only for 5 and -3 yield {5, -3} in that order.
            if (filter) {
                Iterator<Map.Entry<Long, MusicInfo>> it = songs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, MusicInfo> entry = it.next();
                    if (entry == null || entry.getValue() == null) {
                        it.remove();
                    }
                }
            }
        }
        return songs;
    }

    /**
     * Reads the JSON stored in the extra_info column back into the track. Blank input changes
     * nothing. A JSONException stops parsing, but fields already set by then stay set.
     */
    public static void applyExtraInfo(MusicInfo musicInfo, String extraInfo) {
        if (!StringUtils.isBlank(extraInfo)) {
            try {
                JSONObject jsonObject = new JSONObject(extraInfo);
                if (!jsonObject.isNull("rtype")) {
                    musicInfo.setRtype(jsonObject.getInt("rtype"));
                }
                // "rurl" wins over "rtUrl". The rtUrl branch runs only when rurl is absent, and it
                // forces rtype to 1, overriding any value set from "rtype" above.
                if (!jsonObject.isNull("rurl")) {
                    musicInfo.setRurl(jsonObject.getString("rurl"));
                } else if (!jsonObject.isNull("rtUrl")) {
                    musicInfo.setRtUrl(jsonObject.getString("rtUrl"));
                    musicInfo.setRtype(1);
                }
                if (!jsonObject.isNull("ftype")) {
                    musicInfo.setFromType(jsonObject.getInt("ftype"));
                }
                boolean hasCloudSong;
                if (!jsonObject.isNull("rtUrls")) {
                    // rtUrls is stored as a JSON string, not a nested array, so it is read as a
                    // string and then parsed.
                    musicInfo.setRtUrls(JsonUtils.parseRingtoneUrls(new JSONArray(jsonObject.getString("rtUrls"))));
                }
                if (!jsonObject.isNull("crbt")) {
                    musicInfo.setCrbt(jsonObject.getString("crbt"));
                }
                if (!jsonObject.isNull("cf")) {
                    musicInfo.setCopyFrom(jsonObject.getString("cf"));
                }
                if (!jsonObject.isNull("musicType")) {
                    musicInfo.setMusicType(jsonObject.optInt("musicType", MusicInfo.Normal));
                }
                if (jsonObject.isNull("pc")) {
                    hasCloudSong = false;
                } else {
                    hasCloudSong = true;
                }
                if (hasCloudSong) {
                    // "pc" likewise holds the cloud-song object serialized as a string, matching
                    // how toContentValues writes it.
                    String cloudSong = jsonObject.getString("pc");
                    JSONObject jsonObject2 = new JSONObject(cloudSong);
                    musicInfo.setCloudSong(new PrivateCloudSong());
                    musicInfo.getCloudSong().setUserId(jsonObject2.optLong("uid"));
                    musicInfo.getCloudSong().setBitrate(jsonObject2.optInt("br"));
                    musicInfo.getCloudSong().setArtist(jsonObject2.optString("ar"));
                    musicInfo.getCloudSong().setAlbum(jsonObject2.optString("alb"));
                    musicInfo.getCloudSong().setSongName(jsonObject2.optString("songName"));
                    musicInfo.getCloudSong().setNickName(jsonObject2.optString("nickName", ""));
                    try {
                        // A non-numeric "cid" skips the album changes below, but the file name is
                        // still set afterwards.
                        musicInfo.getCloudSong().setCover(Long.parseLong(jsonObject2.optString("cid", "0")));
                        // Only a track without a real album (id 0) takes the cloud cover as its
                        // album image. A cover of 0 falls back to the fixed blur cover.
                        if (musicInfo.getAlbum().getId() == 0) {
                            musicInfo.getAlbum().setImageDocId(musicInfo.getCloudSong().getCover());
                            if (musicInfo.getAlbum().getImageDocId() == 0) {
                                musicInfo.getAlbum().setBlurImage(PrivateCloudSong.BLUR_COVER);
                            } else {
                                musicInfo.getAlbum().createBlurImageForPrivateCloudMusic();
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                    musicInfo.getCloudSong().setFileName(jsonObject2.optString("fn", NeteaseMusicApplication.getInstance().getString(R.string.unknown)));
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Shared row mapper for the read methods. It chooses the type from whether a stored path
     * exists on disk, then fills the common columns, extra_info and privilege_info in turn.
     */
    private MusicInfo cursorToMusicInfo(Cursor cursor) {
        MusicInfo musicInfo;
        long musicId = cursor.getLong(cursor.getColumnIndex("id"));
        String storedPath = cursor.getString(cursor.getColumnIndex("path"));
        String exitPath = findExistingPath(storedPath);
        if (StringUtils.isBlank(exitPath)) {
            musicInfo = new MusicInfo();
        } else {
            musicInfo = new LocalMusicInfo();
            ((LocalMusicInfo) musicInfo).setFilePath(exitPath);
            // a path that had to be resolved from a stored file name counts as downloaded
            ((LocalMusicInfo) musicInfo).setDownloaded(!storedPath.contains(exitPath));
            // Match ids are set only for positive ids. Local tracks, which have negative ids, keep
            // no match id.
            if (musicId > 0) {
                ((LocalMusicInfo) musicInfo).setMatchId(musicId);
                ((LocalMusicInfo) musicInfo).setRealMatchId(musicId);
            }
        }
        fillFromCursor(musicInfo, cursor);
        applyExtraInfo(musicInfo, cursor.getString(cursor.getColumnIndex("extra_info")));
        applyPrivilegeInfo(musicInfo, cursor.getString(cursor.getColumnIndex("privilege_info")));
        return musicInfo;
    }

    /**
     * Blank input leaves the track's privilege untouched. Text that parses to null still installs
     * a default SongPrivilege.
     */
    public static void applyPrivilegeInfo(MusicInfo musicInfo, String privilegeInfo) {
        if (!StringUtils.isBlank(privilegeInfo)) {
            SongPrivilege songPrivilege = JsonUtils.parseObjectFromJson(SongPrivilege.class, privilegeInfo);
            if (songPrivilege == null) {
                songPrivilege = new SongPrivilege();
            }
            musicInfo.setSp(songPrivilege);
        }
    }

    /**
     * Alias, transnames, album columns and path are added only when present. Under
     * replace-on-conflict, leaving them out resets those columns of an existing row.
     */
    private ContentValues toContentValues(MusicInfo musicInfo) {
        ContentValues cv = new ContentValues();
        cv.put("id", Long.valueOf(musicInfo.getId()));
        cv.put("name", musicInfo.getMusicName(false));
        if (musicInfo.getAlias() != null) {
            cv.put("alias", new JSONArray(musicInfo.getAlias()).toString());
        }
        if (musicInfo.getTransNames() != null) {
            cv.put("transnames", new JSONArray(musicInfo.getTransNames()).toString());
        }
        cv.put("artists", JsonUtils.toJsonString(musicInfo.getArtists()));
        Album album = musicInfo.getAlbum();
        if (album != null) {
            cv.put("album_id", Long.valueOf(album.getId()));
            cv.put("album_name", album.getName());
            cv.put("album_art", Long.valueOf(album.getImageDocId()));
        }
        cv.put("mv_id", Long.valueOf(musicInfo.getMvId()));
        cv.put("duration", Integer.valueOf(musicInfo.getDuration()));
        cv.put("version", Integer.valueOf(musicInfo.getVersion()));
        cv.put("track_cd", musicInfo.getTrackCd());
        cv.put("track_no", Integer.valueOf(musicInfo.getTrackNo()));
        // Only a LocalMusicInfo with a non-blank file path gets a path value here.
        if (musicInfo instanceof LocalMusicInfo) {
            String path = ((LocalMusicInfo) musicInfo).getFilePath();
            if (StringUtils.isNotBlank(path)) {
                cv.put("path", toJsonPaths(path));
            }
        }
        cv.put("privilege_info", JsonUtils.toJsonString(musicInfo.getSp()));
        // extra_info is written with keys that applyExtraInfo reads back. rtype and rtUrl are not
        // written, so they do not survive a round trip through this method.
        try {
            JSONObject jsonObject = new JSONObject();
            if (StringUtils.isNotBlank(musicInfo.getRurl())) {
                jsonObject.put("rurl", musicInfo.getRurl());
            }
            if (musicInfo.getRtUrls().size() > 0) {
                jsonObject.put("rtUrls", JSON.toJSONString(musicInfo.getRtUrls()));
            }
            jsonObject.put("crbt", musicInfo.getCrbt());
            jsonObject.put("ftype", musicInfo.getFromType());
            if (StringUtils.isNotBlank(musicInfo.getCopyFrom())) {
                jsonObject.put("cf", musicInfo.getCopyFrom());
            }
            jsonObject.put("musicType", musicInfo.getMusicType());
            // Without a cloud song object, only the user id goes into "pc".
            if (musicInfo.isPrivateCloudSong()) {
                JSONObject json = new JSONObject();
                json.put("uid", musicInfo.getCloudSongUserId());
                if (musicInfo.getCloudSong() != null) {
                    json.put("br", musicInfo.getCloudSong().getBitrate());
                    json.put("ar", musicInfo.getCloudSong().getArtist());
                    json.put("alb", musicInfo.getCloudSong().getAlbum());
                    json.put("cid", musicInfo.getCloudSong().getCover());
                    json.put("fn", musicInfo.getCloudSong().getFileName());
                    json.put("songName", musicInfo.getCloudSong().getSongName());
                    json.put("nickName", musicInfo.getCloudSong().getNickName());
                }
                jsonObject.put("pc", json.toString());
            }
            cv.put("extra_info", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cv;
    }

    private void updatePrivilege(SongPrivilege privilege) {
        ContentValues cv = new ContentValues();
        cv.put("privilege_info", JsonUtils.toJsonString(privilege));
        // The id is formatted with Locale.US so the digits in the WHERE clause stay ASCII. A
        // privilege whose id has no row only produces a log line.
        if (getDatabase().update(CloudMusicDatabaseHelper.trackTable, cv, String.format(Locale.US, "%s=%d", new Object[]{"id", Long.valueOf(privilege.getId())}), null) <= 0) {
            NeteaseMusicUtils.log("cloudmusicdb", (Object) ("《" + privilege.getId() + "》update songPrivilege fail"));
        }
    }

    /**
     * The sparse array's keys are ignored, and each privilege is matched by its own getId value. A
     * null or empty array does nothing.
     */
    public void updatePrivileges(LongSparseArray<SongPrivilege> songPrivileges) {
        if (songPrivileges != null && songPrivileges.size() != 0) {
            for (int i = 0; i < songPrivileges.size(); i++) {
                updatePrivilege(songPrivileges.valueAt(i));
            }
        }
    }

    /**
     * Records are written one at a time through insertMusicRecord, with no shared transaction.
     */
    public void insertMusics(List<MusicInfo> musicInfos) {
        if (musicInfos != null && musicInfos.size() != 0) {
            for (MusicInfo musicInfo : musicInfos) {
                insertMusicRecord(musicInfo);
            }
        }
    }

    /**
     * The stored path is read before the replace, because replacing rebuilds the row and would
     * otherwise lose a path that toContentValues did not supply. It is put back as the raw stored
     * JSON, not re-encoded.
     */
    private void insertMusicRecord(MusicInfo musicInfo) {
        String path = queryPathById(musicInfo.getId());
        ContentValues cv = toContentValues(musicInfo);
        if (StringUtils.isNotBlank(path)) {
            cv.put("path", path);
        }
        long insertId = getDatabase().insertWithOnConflict(CloudMusicDatabaseHelper.trackTable, null, cv, 5);
        if (insertId == -1) {
            NeteaseMusicUtils.log("cloudmusicdb", (Object) ("《" + musicInfo.getMusicName() + "》" + (insertId == -1 ? "insert fail" : "insert success")));
        }
    }

    /**
     * Returns "" when no row has the id or the query fails. When the row exists, it returns the
     * raw JSON text of the column, which can be null.
     */
    private String queryPathById(long id) {
        String path = "";
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(String.format("SELECT %s FROM %s WHERE %s=%s", new Object[]{"path", CloudMusicDatabaseHelper.trackTable, "id", "" + id}), null);
            if (cursor.moveToNext()) {
                path = cursor.getString(cursor.getColumnIndex("path"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return path;
    }

    /**
     * Edits the list in place, removing ids whose stored paths include an existing file. Ids with
     * no row, a null path or no file on disk stay in the list. List.remove(Object) takes out only
     * the first equal element for each row found. If an error occurs, the list may be left partly
     * filtered.
     */
    public void filterExistingIds(List<Long> ids) {
        Cursor cursor = null;
        try {
            String[] fields = new String[]{"id", "path"};
            cursor = db.rawQuery("SELECT " + TextUtils.join(",", fields) + " FROM " + CloudMusicDatabaseHelper.trackTable + " WHERE id IN (" + TextUtils.join(",", ids) + ") AND path IS NOT NULL", null);
            while (cursor.moveToNext()) {
                if (findExistingPath(cursor.getString(1)) != null) {
                    ids.remove(Long.valueOf(cursor.getLong(0)));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Creates the instance on first call. Later calls return the same object.
     */
    public static synchronized MusicDao getInstance() {
        MusicDao musicDao;
        synchronized (MusicDao.class) {
            if (instance == null) {
                instance = new MusicDao();
            }
            musicDao = instance;
        }
        return musicDao;
    }
}
