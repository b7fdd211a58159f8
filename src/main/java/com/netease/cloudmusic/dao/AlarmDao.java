/*
 * Stores the alarm list in the "alarm" table of the shared database through one instance created
 * when the class loads. saveAlarms writes a whole collection in one transaction and stamps each
 * row with its position as alarm_order. getAlarms reads the rows back sorted by that column, so
 * the list returns in the order it was last saved. toContentValues and fromCursor convert between
 * AlarmInfo and rows, and they must agree on column names.
 */
package com.netease.cloudmusic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.cloudmusic.db.BaseDao;
import com.netease.cloudmusic.module.alarm.AlarmInfo;

import java.util.ArrayList;
import java.util.Collection;

public class AlarmDao extends BaseDao {
	private final static AlarmDao instance=new AlarmDao();
	private AlarmDao() {
		super();
	}
	public static AlarmDao getInstance(){
		return instance;
	}
	public void markRead(int alarmId){
		ContentValues values=new ContentValues();
		values.put("new", 0);
		// The id is joined into the where clause; an id with no row changes nothing and raises no
		// error.
		db.update("alarm", values, "_id="+alarmId, null);
	}
	public ArrayList<AlarmInfo> getAlarms(){
		ArrayList<AlarmInfo> alarms=new ArrayList<AlarmInfo>();
		Cursor cursor = null;
        try {
			cursor=db.rawQuery("SELECT * FROM alarm ORDER BY alarm_order ASC",null);
			while(cursor.moveToNext()){
				AlarmInfo alarm=fromCursor(cursor);
				alarms.add(alarm);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}finally{
			closeCursor(cursor);
		}
		return alarms;
	}
	/**
	 * Returns 1 on success and -1 on failure; a failure also shows a toast through showError.
	 */
	public int saveAlarms(Collection<AlarmInfo> alarms){
		try {
			db.beginTransaction();
			try {
			// The position becomes alarm_order; saving [A, B, C] writes orders 0, 1 and 2.
			int i=0;
			for(AlarmInfo alarm:alarms){
				ContentValues values=toContentValues(alarm, i);
				// A row with the same _id is overwritten, so saving again updates alarms. Rows not
				// in the collection stay in the table.
				db.insertWithOnConflict("alarm", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				i++;
			}
			// The transaction is marked successful only after every insert; if one throws,
			// endTransaction rolls back all rows of this call.
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return 1;
		} catch (Throwable e) {
			showError(e);
			e.printStackTrace();
		}

		return -1;
	}
	private ContentValues toContentValues(AlarmInfo alarm,int order){
		ContentValues values=new ContentValues();
		values.put("_id", alarm.getId());
		values.put("title", alarm.getTitle());
		values.put("big_cover", alarm.getBigCover());
		values.put("small_cover", alarm.getSmallCover());
		values.put("file_size", alarm.getFileSize());
		values.put("alarm_order", order);
		// Booleans are stored as 1 or 0 because fromCursor treats only 1 as true.
		values.put("new", alarm.isNew()?1:0);
		values.put("vip", alarm.isVip()?1:0);
		return values;
	}
	private AlarmInfo fromCursor(Cursor cursor){
		AlarmInfo alarm=new AlarmInfo(cursor.getInt(cursor.getColumnIndex("_id")));
		alarm.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		alarm.setSmallCover(cursor.getString(cursor.getColumnIndex("small_cover")));
		alarm.setBigCover(cursor.getString(cursor.getColumnIndex("big_cover")));
		alarm.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
		alarm.setVip(cursor.getInt(cursor.getColumnIndex("vip"))==1);
		alarm.setNew(cursor.getInt(cursor.getColumnIndex("new"))==1);
		return alarm;
	}
	
}
