/*
 * Records radio playback progress in radio_playrecord: the program and serial last played, the
 * position within it and whether it finished, with rows found by radioId. savePlayRecord writes a
 * row, updatePosition and markComplete change it in place and stamp updateTime, and getPlayRecord
 * reads it back. Database errors are printed and swallowed, so callers get no result rather than
 * an exception.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.meta.virtual.ProgramPlayRecord;

public class RadioPlayRecordDao extends BaseDao {

	private RadioPlayRecordDao() {
	}

	public static RadioPlayRecordDao instance = null;
	/**
	 * Created on the first call; synchronized so that concurrent first calls build only one
	 * instance.
	 */
	public synchronized static RadioPlayRecordDao getInstance() {
		if(instance == null) {
			instance = new RadioPlayRecordDao();
		}
		return instance;
	}
	/**
	 * Builds the record from the first matching row only, and returns null when no row matches or
	 * the query fails.
	 */
	public ProgramPlayRecord getPlayRecord(long radioId) {
		Cursor mCursor = null;
		try {
			mCursor = getDatabase().rawQuery(String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d", "radio_playrecord", "radioId", radioId), null);
			while(mCursor.moveToNext()) {
				ProgramPlayRecord r = new ProgramPlayRecord();
				r.setProgramId(mCursor.getLong(mCursor.getColumnIndex("programId")));
				r.setSerial(mCursor.getInt(mCursor.getColumnIndex("serial")));
				r.setComplete(mCursor.getInt(mCursor.getColumnIndex("isComplete")) == 1);
				r.setPlayPostion(mCursor.getInt(mCursor.getColumnIndex("position")));
				r.setProgramName(mCursor.getString(mCursor.getColumnIndex("programName")));
				r.setRadioId(mCursor.getLong(mCursor.getColumnIndex("radioId")));
				return r;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			closeCursor(mCursor);
		}
		return null;
	}
	/**
	 * Updates every row with this radioId and changes nothing if savePlayRecord has not yet
	 * written one.
	 */
	public void markComplete(long radioId) {
		ContentValues values = new ContentValues();
		values.put("isComplete", 1);
		values.put("updateTime", System.currentTimeMillis());
		try {
			getDatabase().update("radio_playrecord", values, "radioId=" + radioId, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public void updatePosition(long radioId, int position) {
		ContentValues values = new ContentValues();
		values.put("position", position);
		values.put("updateTime", System.currentTimeMillis());
		try {
			getDatabase().update("radio_playrecord", values, "radioId=" + radioId, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public void savePlayRecord(long radioId, long programId, int serial, int position, String programName) {
		try {
			ContentValues values = new ContentValues();
			values.put("radioId", radioId);
			values.put("programId", programId);
			values.put("programName", programName);
			values.put("updateTime", System.currentTimeMillis());
			values.put("position", position);
			values.put("serial", serial);
			// On a constraint conflict the old row is replaced whole. isComplete is not set here,
			// so it takes the column default instead of keeping an earlier completion mark.
			getDatabase().insertWithOnConflict("radio_playrecord", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
