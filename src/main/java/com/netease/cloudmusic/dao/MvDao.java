/*
 * Maps MV objects to and from rows of the "mv" table. saveMv converts an MV with toContentValues
 * and inserts it, and isReplace decides whether an existing row with the same _id is replaced or
 * kept. readMv is static and fills an MV the caller already holds from the cursor's current row,
 * so code running its own queries can reuse it. It reads the same column names that
 * toContentValues writes. The single instance is created on the first getInstance call.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.MV;

public class MvDao extends BaseDao {
	private static MvDao instance;
	private MvDao() {
		super();
	}
	
	public static MvDao getInstance(){
		if(instance==null){
			instance=new MvDao();
		}
		return instance;
	}
	
	public void saveMv(MV mv,boolean isReplace){
		ContentValues values=toContentValues(mv);
		// With isReplace true, the whole stored row is replaced; with false, an existing row is
		// kept and the new values are dropped without error.
		db.insertWithOnConflict("mv", null, values, isReplace?SQLiteDatabase.CONFLICT_REPLACE:SQLiteDatabase.CONFLICT_IGNORE);
	}
	 
	private ContentValues toContentValues(MV mv){
		ContentValues values=new ContentValues();
		values.put("_id", mv.getId());
		values.put("name", mv.getName());
		// The cover id is stored under the column "art".
		values.put("art", mv.getCoverId());
		values.put("artist_name", mv.getArtistName());
		values.put("artist_id", mv.getArtistId());
		values.put("publish_time", mv.getPublishTime());
		values.put("desc", mv.getDesc());
		values.put("brief_desc", mv.getBriefDesc());
		values.put("duration", mv.getDuration());
		values.put("play_count", mv.getPlayCount());
		values.put("comment_count", mv.getCommentCount());
		// The subscription count goes to collect_count, and readMv reads it back into setSubCount.
		values.put("collect_count", mv.getSubCount());
		// SQLite stores the boolean as 1 or 0, which matches the ==1 check in readMv.
		values.put("collected", mv.isSubscribed());
		values.put("thread_id", mv.getCommentThreadId());
		// The download video list is stored as a JSON string, and readMv parses it back with
		// MV.parseDownloadVideosFromJson.
		values.put("video_info", mv.getDownloadVideosJsonStr());
		return values;
	}
	
	/**
	 * The cursor must already be on a row and must include every column read here.
	 */
	public static void readMv(MV info, Cursor cursor){
		info.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		info.setName(cursor.getString(cursor.getColumnIndex("name")));
		info.setCoverId(cursor.getLong(cursor.getColumnIndex("art")));
		info.setArtistName(cursor.getString(cursor.getColumnIndex("artist_name")));
		info.setArtistId(cursor.getLong(cursor.getColumnIndex("artist_id")));
		info.setPublishTime(cursor.getString(cursor.getColumnIndex("publish_time")));
		info.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
		info.setBriefDesc(cursor.getString(cursor.getColumnIndex("brief_desc")));
		info.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
		info.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
		info.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
		info.setSubCount(cursor.getInt(cursor.getColumnIndex("collect_count")));
		info.setSubscribed(cursor.getInt(cursor.getColumnIndex("collected"))==1);
		info.setCommentThreadId(cursor.getString(cursor.getColumnIndex("thread_id")));
		info.setDownloadVideos(MV.parseDownloadVideosFromJson(cursor.getString(cursor.getColumnIndex("video_info"))));
	}

}
