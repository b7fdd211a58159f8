/*
 * Stores playlists and their track lists in two SQLite tables, using the database that BaseDao
 * provides. A playlist row holds summary columns plus a JSON extra_info column, which carries
 * privacy, sort type, billboard type, rank info and subscribers. Each playlist_track row links a
 * playlist id to a track id and has an islocal flag and an integer track_order. writeTracks
 * numbers tracks 1, 2, 3 in map order, while a single addition takes one less than the current
 * minimum, so new tracks come first when rows are read back by ascending track_order. readPlaylist
 * rebuilds a PlayList from the row, its track map, the parsed extra_info and the tracks loaded
 * through MusicDao.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.JsonUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton: the constructor is private and callers obtain the one instance through
 * getInstance.
 */
public class PlaylistDao extends BaseDao{
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    public static PlaylistDao instance;
    private PlaylistDao() {
    }
    
    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized PlaylistDao getInstance(){
        if(instance == null){
            instance = new PlaylistDao();
        }
        return instance;
    }
    
    /**
     * Read-modify-write of the extra_info JSON. It reads the current string, parses it (a null
     * column becomes an empty object), sets only the sort-type key and writes the whole string
     * back, so the other keys survive. It returns true only when the row exists and the update
     * touched it. A missing row or an exception such as unparseable JSON yields false.
     */
    public boolean updateSortType(int sortType, long playlistId){
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d", "extra_info", "playlist", 
                    "_id", playlistId), null);
            if (cursor.moveToNext()) {
                JSONObject extraInfo = null;
                String extraInfoStr = cursor.getString(cursor.getColumnIndex("extra_info"));
                extraInfo = new JSONObject(extraInfoStr != null ? extraInfoStr : "{}");
                extraInfo.put("extra_info_sort_type", sortType);
                ContentValues values = new ContentValues();
                values.put("extra_info", extraInfo.toString());
                // updateWithOnConflict returns the number of rows changed, so 0 means no row
                // matched this _id.
                long result = getDatabase().updateWithOnConflict("playlist", values, "_id=" + playlistId, null, SQLiteDatabase.CONFLICT_REPLACE);
                return result > 0 ? true : false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return false;
    }
    
    /**
     * Same read-modify-write as updateSortType, but on the privacy key. readPlaylist restores that
     * key only when it is present and non-null.
     */
    public boolean updatePrivacy(int privacy, long playlistId) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d", "extra_info", "playlist", 
                    "_id", playlistId), null);
            if (cursor.moveToNext()) {
                JSONObject extraInfo = null;
                String extraInfoStr = cursor.getString(cursor.getColumnIndex("extra_info"));
                extraInfo = new JSONObject(extraInfoStr != null ? extraInfoStr : "{}");
                extraInfo.put("extra_info_playlist_privacy", privacy);
                ContentValues values = new ContentValues();
                values.put("extra_info", extraInfo.toString());
                long result = getDatabase().updateWithOnConflict("playlist", values, "_id=" + playlistId, null, SQLiteDatabase.CONFLICT_REPLACE);
                return result > 0 ? true : false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return false;
    }
    
    /**
     * CONFLICT_REPLACE makes this an upsert keyed by _id. An existing row is replaced whole,
     * including an extra_info rebuilt from the object, not merged with it. insertWithOnConflict
     * returns the new row id or -1, so the check succeeds for any positive id.
     */
    public boolean insertPlaylist(long userId, PlayList user) {
        if(user == null){
            return false;
        }
        ContentValues values = toContentValues(user);
        long result = getDatabase().insertWithOnConflict("playlist",null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return result > 0 ? true : false;
    }
	
	/**
	 * Adjusts the count inside SQL, so no prior read is needed. diff may be negative: with
	 * track_count 10 and diff -3, the column becomes 7. There is no lower bound. Any exception is
	 * printed and reported as false.
	 */
	public boolean addTrackCount(long playlistId, int diff) {
		try {
			String sql = String.format(Locale.US, "UPDATE %s SET %s=%s+%d WHERE %s=%d", 
					"playlist",
					"track_count", "track_count", diff,
					"_id", playlistId);
			getDatabase().execSQL(sql);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Without a WHERE clause, this sets track_update_time to 0 on every playlist row at once.
	 */
	public boolean resetTrackUpdateTime() {
		try {
			String sql = String.format(Locale.US, "UPDATE %s SET %s=%d", 
					"playlist",
					"track_update_time", 0);
			getDatabase().execSQL(sql);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * True only when a row exists and its islocal is 1. Both a missing row and a query failure
	 * give false.
	 */
	public boolean isTrackLocal(long playListId, long trackId) {
		return getTrackLocalFlag(playListId, trackId) == 1;
	}
	
	/**
	 * Any existing row counts, local or not, because only the -1 "not found or failed" value is
	 * excluded.
	 */
	private boolean hasTrackEntry(long playListId, long trackId) {
		return getTrackLocalFlag(playListId, trackId) != -1;
	}
	
	/**
	 * Returns the islocal value (1 or 0) of the first matching row. It returns -1 when there is no
	 * row or the query throws, so those two cases look the same to callers.
	 */
	private int getTrackLocalFlag(long playListId, long trackId) {
		String rawSql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d and %s = %d",
				"islocal",
				"playlist_track",
				"track_id", trackId,
				"playlist_id", playListId);
				
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(rawSql, null);
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}	
		return -1;
	}
	
	/**
	 * A new track gets the playlist's minimum order minus one, so ascending reads list it first.
	 * With existing orders 1 to 5 it gets 0, and the next addition gets -1.
	 */
	private int addTrackIfAbsent(long playlistId, boolean isLocal, long trackId) {
		// return 0 if track already exists
		// return 1 if track added
		// return -1 if failed
		if (hasTrackEntry(playlistId, trackId)) {
			return 0;
		} else {
			int trackOrder = getMinTrackOrder(playlistId);
			long insertedId = insertTrack(playlistId, isLocal, trackId, trackOrder);
			if (insertedId == -1) {
				return -1;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Public entry point. It returns 0 for a duplicate, 1 when the track was inserted and -1 when
	 * the insert failed.
	 */
	public int addTrackToPlaylist(long playlistId, boolean isLocal, long trackId) {
		return addTrackIfAbsent(playlistId, isLocal, trackId);
	}
	
	/**
	 * Each insert is prepended, so the input is walked in reverse to keep its order. For input A,
	 * B, C on a playlist whose minimum order is 1, C gets 0, B gets -1 and A gets -2. Reading back
	 * in ascending order then gives A, B, C ahead of the older tracks. Duplicates are skipped
	 * without failing. The first failed insert stops the loop, and rows already inserted stay.
	 */
	public boolean addTracks(long playlistId, boolean isLocal, Collection<Long> trackIds) {
        ArrayList<Long> n = new ArrayList<Long>(trackIds);
        Collections.reverse(n);
		for (long trackId : n) {
			int ret = addTrackIfAbsent(playlistId, isLocal, trackId);
			if (ret == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts rows where the session user is the creator, special_type is 5 and the id matches. The
	 * result is true only for exactly one such row, and false on no match or any exception.
	 */
	public boolean isCurrentUserSpecialPlaylist(long playlistId) {
	    Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM playlist WHERE creator_id=" + SessionManager.getInstance().getProfile().getUserId() + " AND special_type=5 AND _id=" + playlistId, null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0) == 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }finally{
            closeCursor(cursor);
        }
        return false;
	}

	// returns one less than the smallest track order of the playlist, or 0 if it can't be read
	private int getMinTrackOrder(long playListId) {
		// MIN is an aggregate, so a query that succeeds returns one row even when the playlist has
		// no tracks. The else branch below only guards a cursor with no rows.
		String rawSql = String.format("SELECT MIN(%s) FROM %s WHERE %s = %s",
				"track_order",
				"playlist_track",
				"playlist_id",
				"" + playListId);
		
		int trackOrder = 0;
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(rawSql, null);
			if (cursor.moveToNext()) {
				// Example: with stored orders 3, 4 and 7, the minimum is 3, so the next track goes
				// in at 2.
				trackOrder = cursor.getInt(0) - 1;
			} else {
				trackOrder = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return trackOrder;
	}
	
	
	/**
	 * hasIndexValue is passed through as writeTracks' deleteFirst flag. When it is true, the
	 * stored list is replaced. When it is false, rows numbered from 1 are inserted next to any
	 * rows already stored, without an existence check.
	 */
	public void saveTracks(PlayList playlist, LinkedHashMap<Long, Boolean> trackInfos, boolean hasIndexValue) {
	    writeTracks(playlist.getId(), trackInfos, hasIndexValue);
	}
	
	/**
	 * True when at least one row has this _id. A query failure returns false, the same as a
	 * missing row.
	 */
	public boolean existsPlaylist(long listId) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM playlist WHERE _id=" + listId, null);
			
			if (cursor.moveToNext()) {
				if (cursor.getInt(0) > 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			closeCursor(cursor);
		}
		return false;
	}
	
	/**
	 * Numbering follows the map's iteration order: {7=true, 9=false} becomes (7, islocal 1, order
	 * 1) and (9, islocal 0, order 2). insertTrack's result is not checked, so a failed insert does
	 * not stop the loop. Exceptions from delete or insert reach the caller.
	 */
	private void writeTracks(long listId, LinkedHashMap<Long, Boolean> trackInfos, boolean deleteFirst) {
		if (deleteFirst) {
		    String deleteSql = String.format("%s = %s", 
                    "playlist_id", 
                    "" + listId);
    		getDatabase().delete("playlist_track", deleteSql, null);
		}

		int index = 0;
		for (Map.Entry<Long, Boolean> entry : trackInfos.entrySet()) {
			boolean isLocal = entry.getValue();
			long id = entry.getKey();
			// Pre-increment makes the orders start at 1, not 0.
			insertTrack(listId, isLocal, id, ++index);
		}
	}
		
	
	/**
	 * Writes one playlist_track row and returns SQLiteDatabase.insert's result: the new row id, or
	 * -1 on failure.
	 */
	private long insertTrack(long playListId, boolean isLocal, long trackId, int index) {
		ContentValues values = new ContentValues();
		values.put("playlist_id", playListId);
		values.put("track_id", trackId);
		values.put("islocal", isLocal ? 1 : 0);
		values.put("track_order", index);
		
		return getDatabase().insert("playlist_track", null, values);
	}
    
    /**
     * Maps a PlayList onto the playlist columns. getCreateUser() must be non-null, because three
     * creator columns read from it. Tags are stored as a JSON string made by JsonUtils.
     */
    private ContentValues toContentValues(PlayList item){
        ContentValues values = new ContentValues();
        values.put("_id", item.getId());
        values.put("name", item.getName());
        values.put("art", item.getCoverDocId());
        values.put("creator_id", item.getCreateUser().getUserId());
        values.put("creator_nickname", item.getCreateUser().getNickname());
        values.put("creator_avatar", item.getCreateUser().getAvatarImgId());
        
        values.put("track_count", item.getMusicCount());
        values.put("collected_count", item.getBookedCount());
        values.put("comment_count", item.getCommentCount());
        values.put("share_count", item.getShareCount());
        values.put("play_count", item.getPlayCount());
        values.put("desc", item.getDescription());
        values.put("tags", JsonUtils.collectionToJsonString(item.getTags()));
        
        values.put("update_time", item.getUpdateTime());
        values.put("track_number_update_time", item.getTrackNumberUpdateTime());
        values.put("track_update_time", item.getTrackUpdateTime());
        values.put("special_type", item.getSpecialType());
        
        String extraInfo = buildExtraInfo(item);
        // readPlaylist parses extra_info inside a try, so a stored value that fails to parse
        // leaves the extra-info defaults in place.
        values.put("extra_info", "[]".equals(extraInfo) ||  extraInfo == null ? "" : extraInfo);
        return values;
    }
    
    /**
     * Builds the JSON held in extra_info. Nested values such as the rank list and subscribers are
     * stored as JSON strings, not arrays, which is why readPlaylist reads them with optString and
     * then parses them. An exception partway through is printed, and the keys added so far are
     * still returned.
     */
    private String buildExtraInfo(PlayList entry){
        JSONObject extraInfo = new JSONObject();
        try {
            if (entry.isBillboard()) {
                List<Integer> trackInfos = new ArrayList<Integer>();
                // Ranks are collected in the iteration order of the track info map. readPlaylist
                // matches them back to tracks by position only.
                for (Map.Entry<Long, MusicExtraInfo> cur : entry.getTrackInfoMaps().entrySet()) {
                    MusicExtraInfo value = cur.getValue();
                    trackInfos.add(value.lastRank);
                }
                extraInfo.put("extra_info_music_rank_info", JsonUtils.toJsonString(trackInfos));
            }
            if (entry.isCloudMusicBillboard()) {
                extraInfo.put("extra_info_billboard_type", entry.getBillboardType());
            }
            extraInfo.put("extra_info_playlist_privacy", entry.getPrivacy());
            if(entry.getSubscribers() != null && entry.getSubscribers().size() > 0){
                List<Profile> profiles = new ArrayList<Profile>();
                for (Profile cur : entry.getSubscribers()){
                    profiles.add(Profile.buildSimpleProfile(cur));
                }
                // Side effect: the caller's PlayList has its subscribers replaced by the
                // simplified profiles before they are serialized.
                entry.setSubscribers(profiles);
                extraInfo.put("extra_info_subscribers", JsonUtils.toJsonString(entry.getSubscribers()));
            }
            extraInfo.put("extra_info_sort_type", entry.getSortType());
        }catch (Exception e) {
            e.printStackTrace();
        }
        return extraInfo.toString();
    }	
    
    /**
     * Returns null when no row has this id or the query throws. Otherwise readPlaylist builds the
     * result, with loadCount limiting how many tracks are loaded.
     */
    public PlayList getPlaylist(long userId, long listId, int loadCount) {
        PlayList playList = null;
        Cursor cursor = null;
        try {
            String rawSql = String.format("SELECT * FROM %s WHERE %s = %s", "playlist",
                    "_id", "" + listId);
            cursor = getDatabase().rawQuery(rawSql, null);
            if (cursor.moveToNext()) {
                playList = readPlaylist(cursor, loadCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return playList;
    }
    
	/**
	 * Rows come back in ascending track_order, and the LinkedHashMap keeps that order. If a track
	 * id appears twice, its key keeps the first position but takes the islocal value of the later
	 * row. No rows or a failure both give an empty map.
	 */
	public LinkedHashMap<Long, Boolean> getTrackLocalMap(long playlistId) {
		LinkedHashMap<Long, Boolean> trackLocalMap = new LinkedHashMap<Long, Boolean>();

		Cursor cursor = null;
		try {
			String rawSql = String.format("SELECT * FROM %s WHERE %s = %s ORDER BY %s ASC",
					"playlist_track", "playlist_id", "" + playlistId,
					"track_order");
			cursor = getDatabase().rawQuery(rawSql, null);
			while (cursor.moveToNext()) {
				long trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
				boolean islocal = cursor.getInt(cursor.getColumnIndex("islocal")) == 1;
				trackLocalMap.put(trackId, islocal);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return trackLocalMap;
	}

	/**
	 * The cursor must sit on a playlist row that has every column, as the SELECT * in getPlaylist
	 * provides. This method also runs further queries for the track map and the track list.
	 */
	private PlayList readPlaylist(Cursor cursor, int loadCount) {
		PlayList result = new PlayList();
		result.setName(cursor.getString(cursor.getColumnIndex("name")));
		result.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		
		result.setBookedCount(cursor.getInt(cursor.getColumnIndex("collected_count")));
		result.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
		result.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
		result.setCoverDocId(cursor.getLong(cursor.getColumnIndex("art")));
		result.setDescription(cursor.getString(cursor.getColumnIndex("desc")));
		result.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
		
		result.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
		result.setTrackNumberUpdateTime(cursor.getLong(cursor.getColumnIndex("track_number_update_time")));
		result.setTrackUpdateTime(cursor.getLong(cursor.getColumnIndex("track_update_time")));
		
		Profile user = new Profile();
		user.setAvatarImgId(cursor.getLong(cursor.getColumnIndex("creator_avatar")));
		user.setUserId(cursor.getLong(cursor.getColumnIndex("creator_id")));
		user.setNickname(cursor.getString(cursor.getColumnIndex("creator_nickname")));
		result.setCreateUser(user);
		
		result.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
		
        LinkedHashMap<Long, Boolean> trackLocalMaps = getTrackLocalMap(result.getId());
        LinkedHashMap<Long, MusicExtraInfo> trackInfoMaps = new LinkedHashMap<Long, MusicExtraInfo>();
        // index records each track's position in the ascending track_order list, starting at 0.
        int index = 0;
        for (Map.Entry<Long, Boolean> cur : trackLocalMaps.entrySet()) {
            long trackId = cur.getKey();
            boolean isLocal = cur.getValue();
            MusicExtraInfo entry = new MusicExtraInfo();
            entry.index = index;
            entry.isLocal = isLocal;
            trackInfoMaps.put(trackId, entry);
            index++;
        }
        
        JSONObject extraInfoJsonObject = new JSONObject();
        try {
            String extraInfoStr = cursor.getString(cursor.getColumnIndex("extra_info"));
            extraInfoJsonObject = new JSONObject(extraInfoStr != null ? extraInfoStr : "{}");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (result.isBillboard()) {
                String rankInfoStr = extraInfoJsonObject.optString("extra_info_music_rank_info", "[]");
                List<Integer> rankInfos = JsonUtils.parseJsonList(rankInfoStr, Integer.class);
                // Stored ranks are applied only when their count equals the track count. For
                // example, 20 ranks for 19 tracks leaves every lastRank at its default.
                if (trackInfoMaps.size() == rankInfos.size()) {
                    index = 0;
                    for (Map.Entry<Long, MusicExtraInfo> cur : trackInfoMaps.entrySet()) {
                        MusicExtraInfo value = cur.getValue();
                        value.lastRank = rankInfos.get(index);
                        index++;
                    }
                }
            }
            // Missing keys fall back: the sort type defaults to 0, and billboard type and privacy
            // stay unset unless present and non-null.
            result.setSortType(extraInfoJsonObject.optInt("extra_info_sort_type", 0));
            if (!extraInfoJsonObject.isNull("extra_info_billboard_type")) {
                result.setBillboardType(extraInfoJsonObject.getString("extra_info_billboard_type"));
            }
            if (!extraInfoJsonObject.isNull("extra_info_playlist_privacy")) {
                result.setPrivacy(extraInfoJsonObject.getInt("extra_info_playlist_privacy"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        List<MusicInfo> dbInfos = null;
        // A non-zero sort type loads up to 10000 tracks from offset 0 and ignores loadCount. For
        // example, sort type 1 with loadCount 50 still requests 10000.
        dbInfos = getTracks(result.getId(), (result.getSortType() != 0) ? 10000 : loadCount, 0);
        result.setMusics(dbInfos);
        // copy each track's version from the playlist's music list
        if (dbInfos != null) {
            for (MusicInfo mi : dbInfos) {
                MusicExtraInfo tmpExtraMI = trackInfoMaps.get(Long.valueOf(mi.getId()));
                if (tmpExtraMI != null) {
                    tmpExtraMI.version = mi.getVersion();
                }
            }
        }
        result.setTrackInfoMaps(trackInfoMaps);
        // The count comes from the playlist_track rows, not the stored track_count column. A row
        // saying 12 with 10 linked tracks yields 10.
        result.setMusicCount(trackInfoMaps.size());
        
        try {
            String subscribersStr = extraInfoJsonObject.optString("extra_info_subscribers", "[]");
            result.setSubscribers(JsonUtils.parseJsonList(subscribersStr, Profile.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marked as subscribed whenever the creator differs from the session user's id. This
        // requires SessionManager to hold a profile.
        result.setSubscribed(result.getCreateUser().getUserId() != SessionManager.getInstance().getProfile().getUserId());
		return result;
	}

	public List<MusicInfo> getTracks(long listId, int loadMax, int offset) {
        // Track loading is delegated to MusicDao, which applies the limit and offset.
        return MusicDao.getInstance().getPlaylistTracks(listId, loadMax, offset);
	}
	
	public void overwriteTracks(long playlistId, LinkedHashMap<Long, Boolean> tracks) {
	    // Always deletes the playlist's existing rows first, then renumbers the given tracks from
	    // 1.
	    writeTracks(playlistId, tracks, true);
	}

	/**
	 * Deletes only the local-flagged rows of one playlist and binds both values as arguments. An
	 * exception returns false without being printed.
	 */
	public boolean removeLocalTracks(Long idLong) {
		try {
			String deleteSql = String.format("%s=? AND %s=?", 
					"playlist_id", 
					"islocal");
			
			getDatabase().delete("playlist_track", deleteSql, new String[] {idLong + "", 1 + ""});

		} catch (Throwable e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Removes the given local files from every playlist.
	 */
	public boolean removeLocalTracks(Collection<Long> trackIds) {
		try {
			// One delete per id, across all playlists. A failure partway through returns false and
			// leaves the earlier deletions in place.
			for (Long id : trackIds) {
				getDatabase().delete("playlist_track", "track_id=? AND islocal=?", new String[] {String.valueOf(id), "1"});
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Whether the local file is in any playlist.
	 */
	public boolean containsTrack(long fileId) {
		// Counts only rows flagged local, in any playlist.
		return countTrackEntries(fileId, true) > 0;
	}

	/**
	 * Whether the track is in any playlist.
	 */
	public boolean hasTrackEntry(long trackId) {
		// Counts rows for this track id in any playlist, whatever their local flag.
		return countTrackEntries(trackId, false) > 0;
	}

	/**
	 * localOnly appends the islocal filter to the same bound query. Errors are printed and counted
	 * as 0, so callers see "absent".
	 */
	private int countTrackEntries(long trackId, boolean localOnly) {
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM playlist_track WHERE track_id=?" + (localOnly ? " AND islocal=1" : ""),
					new String[] {String.valueOf(trackId)});
			return cursor.moveToNext() ? cursor.getInt(0) : 0;
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Removes the listed track ids from every playlist in one statement by joining them into an IN
	 * list.
	 */
	public boolean removeTracks(Collection<Long> tracks) {
		try {
			String deleteSql = String.format("%s IN (%s)", 
					"track_id", 
					StringUtils.join(tracks, ","));
			
			getDatabase().delete("playlist_track", deleteSql, null);
			
		} catch (Throwable e) {
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Like removeTracks, but limited to one playlist: its id is bound, and the track ids are
	 * joined into the IN list.
	 */
	public boolean removeTracksFromPlaylist(Collection<Long> tracks, long playlistId) {
        try {
            String deleteSql = String.format("%s=? AND %s IN (%s)", 
                    "playlist_id",
                    "track_id", 
                    StringUtils.join(tracks, ","));
            
            getDatabase().delete("playlist_track", deleteSql, new String[] {playlistId + ""});
            
        } catch (Throwable e) {
            return false;
        }
        
        return true;
    }
	
	/**
	 * Returns 0 both when there are no local tracks and when the query throws.
	 */
	public int getLocalTrackCount(long playlistId) {
		Cursor cursor = null;
        int result = 0;
		try {
			cursor = db.rawQuery("SELECT COUNT(*) FROM playlist_track WHERE islocal=1 AND playlist_id=" + playlistId, null);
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
	 * Updates every row matching the playlist and track. There is no return value, and exceptions
	 * reach the caller.
	 */
	public void setTrackLocal(long playlistid, long trackId, boolean islocal) {
		ContentValues values = new ContentValues();
		values.put("islocal", islocal ? 1 : 0);
		db.update("playlist_track", values, "playlist_id=" + playlistid
				+ " AND track_id=" + trackId, null);
	}

    /**
     * Upserts the summary columns of a playlist entry. An existing row gets only name, art,
     * track_count and track_number_update_time, so its extra_info and other columns are kept. A
     * new row also gets its id and creator fields. getCreateUser() must be non-null, and
     * exceptions from the existence query are not caught.
     */
    public void savePlaylistEntry(MyMusicEntry e) {
        long playlistId = e.getId();

        ContentValues values = new ContentValues();
        Profile user = e.getCreateUser();
        String creatorName = user.getNickname();
        // Type 2 entries take their name from a string resource formatted with the creator's
        // nickname, not from the entry's own name.
        String listName = e.getType() == 2 ? NeteaseMusicApplication.getInstance().getString(R.string.someoneStarMusic, creatorName) : e.getName();
        values.put("name", listName);
        values.put("art", e.getCoverDocId());
        values.put("track_count", e.getMusicCount());
        values.put("track_number_update_time", e.getTrackNumberUpdateTime());

        boolean exist = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM playlist WHERE _id=?", new String[] { playlistId + "" });
            if (cursor.moveToFirst()) {
                long count = cursor.getInt(0);
                if (count > 0) {
                    exist = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (exist) {
            db.update("playlist", values, "_id=?", new String[] { playlistId + "" });
        } else {
            values.put("_id", playlistId);
            values.put("creator_id", user.getUserId());
            values.put("creator_nickname", creatorName);
            // CONFLICT_IGNORE leaves an existing row untouched if one appears with this id between
            // the count and the insert.
            db.insertWithOnConflict("playlist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }


	/**
	 * If the new track is already in the playlist, the old row is deleted and 0 is returned.
	 * Otherwise an existing old row is rewritten to the new id, keeping its track_order and
	 * islocal, and 1 is returned. If neither applies, or no row changed, the result is -1. For
	 * example, with tracks 5 and 8, replacing 5 by 8 deletes 5, while replacing 5 by 9 turns 5
	 * into 9.
	 */
	public int replaceTrack(long playlistId, long oldTrackId, long newTrackId) {
		if (containsTrack(playlistId, newTrackId)) {
			getDatabase().delete("playlist_track", 
					"playlist_id=? AND track_id=?",
					new String[] {playlistId + "", oldTrackId + ""});
			return 0;
		} else if (containsTrack(playlistId, oldTrackId)) {
			ContentValues values = new ContentValues();
			values.put("track_id", newTrackId);
			int affectedRows = getDatabase().update("playlist_track", values, 
					"playlist_id=? AND track_id=?",
					new String[] {playlistId + "", oldTrackId + ""});
			if (affectedRows > 0) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * True when at least one row links this playlist and track. A query failure gives false.
	 */
	public boolean containsTrack(long playlistId, long newTrackId) {
		String rawSql = String.format("SELECT * FROM %s WHERE %s = %s and %s = %s",
				"playlist_track",
				"playlist_id",
				"" + playlistId,
				"track_id",
				"" + newTrackId);
				
		boolean exist = false;
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(rawSql, null);
			exist = cursor.moveToNext();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}
}
