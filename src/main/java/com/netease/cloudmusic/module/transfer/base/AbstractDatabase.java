package com.netease.cloudmusic.module.transfer.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Base of the DAOs on transfer.db (uploads, NOS resume records, pending posts). The connection is
 * taken once, from the subclass's getDatabase(), when the DAO is built.
 */
public abstract class AbstractDatabase {

    protected SQLiteDatabase database;

    public AbstractDatabase() {
        database = getDatabase();
    }

    public abstract SQLiteDatabase getDatabase();

    protected void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }

    protected void logError(Throwable e) {
        Log.e(getClass().getSimpleName(), "database operation failed", e);
    }

    protected void handleError(Throwable e) {
        logError(e);
    }
}
