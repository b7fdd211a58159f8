/*
 * Base for the DAO singletons. It supplies the shared SQLiteDatabase, cursor cleanup and error
 * toasts on the main thread. The db field is captured once, while getDatabase asks
 * CloudMusicDatabaseHelper each time. The *2 methods let callers run one transaction across
 * several DAO calls.
 */
package com.netease.cloudmusic.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.CloudMusicDatabaseHelper;

public abstract class BaseDao {

	protected SQLiteDatabase db;
	private Handler handler;
	
	public BaseDao() {
		db = getDatabase();
		// Bound to the main looper, so showError can be called from any thread.
		handler = new Handler(Looper.getMainLooper());
	}

    public SQLiteDatabase getDatabase() {
        return CloudMusicDatabaseHelper.getInstance().getDatabase();
    }
	
	public void beginTransaction2 () {
		getDatabase().beginTransaction();
	}
	
	public void setTransactionSuccessful2 () {
		getDatabase().setTransactionSuccessful();
	}
	
	public void endTransaction2 () {
		try {
			getDatabase().endTransaction();
		}catch(SQLiteException e) {
			e.printStackTrace();
			// An SQLiteException on ending the transaction becomes a toast instead of being
			// thrown.
			showError(e);
		}
	}

	protected void closeCursor(Cursor cursor){
        try {
            // Any throwable, including one from a null cursor, is swallowed, so finally blocks can
            // call this even if no cursor was produced.
            cursor.close();
        } catch (Throwable throwable) {
        }
    }

	protected void showError(final Throwable throwable){
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Full storage gets its own message; every other error gets the generic failure
				// message.
				if (throwable instanceof SQLiteFullException) {
					PlaybackDialogs.showToastResId(R.string.internalStorageIsFull);
				} else {
					PlaybackDialogs.showToastResId(R.string.sqliteOperationFailed);
				}
			}
		});
	}
}
