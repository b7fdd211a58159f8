/*
 * Stores login tickets in a private SQLite database as generic rows of app id, name and value.
 * saveTkt keeps one "user.tkt" row per app: under the instance lock it deletes the old row,
 * inserts the ticket's string form, and closes the database afterwards. The other CredentialStore
 * writes are accepted and logged but store nothing. The helper is a singleton built on the
 * application context; the table is created on first open and rebuilt whenever the schema version
 * changes.
 */
package com.zalrelor.uac.android.api.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.zalrelor.uac.android.common.store.CredentialStore;
import com.zalrelor.uac.android.common.store.RtktEntity;
import com.zalrelor.uac.android.common.store.TktEntity;
import com.zalrelor.uac.android.common.util.StringUtils;
import com.zalrelor.uac.android.common.util.UacLog;

public class LocalSqliteProvider extends SQLiteOpenHelper implements CredentialStore {
	private static final String DB_NAME = "uac4app.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "user_online";

	private static CredentialStore instance = null;

	private LocalSqliteProvider(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized CredentialStore getInstance(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new LocalSqliteProvider(appContext);
		}
		return instance;
	}

	private boolean createTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		// Dropping first lets onUpgrade reuse this method, which means rows stored under the
		// previous schema are discarded.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		sql.append(Columns.ID).append(" INTEGER PRIMARY KEY, ");
		sql.append(Columns.APP).append(" TEXT, ");
		sql.append(Columns.NAME).append(" TEXT, ");
		sql.append(Columns.VALUE).append(" TEXT");
		sql.append(");");
		db.execSQL(sql.toString());
		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this only when the versions differ; with DB_VERSION at 1 it does
		// not run until that constant is raised.
		if (newVersion != oldVersion) {
			createTable(db);
		}
	}

	@Override
	public boolean saveTkt(String appId, TktEntity entity) {
		boolean result = false;
		// An empty appId or a null entity returns false without opening the database.
		if (StringUtils.isEmpty(appId) || entity == null) {
			UacLog.error("LocalSqlite3Provider", "put tkt failed(illegal paramter)");
			return result;
		}

		// The lock stops concurrent saves from interleaving their delete, insert and close, so one
		// row per app remains.
		synchronized (this) {
			SQLiteDatabase database = getWritableDatabase();
			try {
				String name = "user.tkt";
				// replace any previously stored ticket of this app
				deleteMeta(database, appId, name);
				result = insertMeta(database, appId, name, entity.toString());
			} finally {
				closeDatabase(database);
			}
		}
		return result;
	}

	private boolean insertMeta(SQLiteDatabase db, String appId, String name, String value) {
		boolean result = false;

		ContentValues values = new ContentValues();
		try {
			values.put(Columns.APP, appId);
			values.put(Columns.NAME, name);
			values.put(Columns.VALUE, value);
			long agent_id = db.insert(TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns the new row id, or -1 on error; only a positive id
			// counts as stored.
			if (agent_id > 0L)
				result = true;
			else
				UacLog.error("LocalSqlite3Provider", "[appId:" + appId + "][name:" + name + "][value:" + value + "] put meta failed");
		} catch (Throwable err) {
			UacLog.warn("LocalSqlite3Provider", "[db:" + db.hashCode() + "][appId:" + appId + "][name:" + name + "][value:" + value + "] put meta failed(Throwable)", err);
		}
		return result;
	}

	private boolean deleteMeta(SQLiteDatabase db, String appId, String name) {
		boolean result = true;
		try {
			// The where clause names the appId and name columns literally, matching Columns.APP
			// and Columns.NAME. A delete that matches no row still returns true.
			db.delete(TABLE_NAME, "appId=? AND name=?", new String[] { appId, name });
		} catch (Throwable err) {
			UacLog.warn("LocalSqlite3Provider", "[db:" + db.hashCode() + "][appId:" + appId + "][name:" + name + "] remove meta failed(Throwable)", err);
			result = false;
		}
		return result;
	}

	private void closeDatabase(SQLiteDatabase db) {
		if (db == null)
			return;

		try {
			db.close();
		} catch (Throwable err) {
			UacLog.warn("LocalSqlite3Provider", "[db:" + db.hashCode() + "] close failed(Throwable)", err);
		}
	}

	@Override
	public boolean saveRtkt(RtktEntity rtktInfo) {
		UacLog.warn("LocalSqlite3Provider", "[method:putRTKT] unsupported, nothing to do");
		return true;
	}

	@Override
	public boolean saveCredentials(String appId, String name, String value) {
		UacLog.warn("LocalSqlite3Provider", "[method:putUserItem] unsupported, nothing to do");
		return true;
	}

	@Override
	public boolean saveAccount(String appId, Bundle data) {
		UacLog.warn("LocalSqlite3Provider", "[method:putUserInfo] unsupported, nothing to do");
		return true;
	}

	/**
	 * Column names shared by table creation and insertMeta.
	 */
	private class Columns {
		public static final String ID = "_id";
		public static final String APP = "appId";
		public static final String NAME = "name";
		public static final String VALUE = "value";
	}
}
