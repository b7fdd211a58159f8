package com.netease.cloudmusic.localmusic;

import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;

/**
 * The kinds of error when opening the database: locked by another process is passing, and a retry later will do.
 */
public class SqliteErrorChecker {

    public static boolean isTransientError(SQLiteException e) {
        if (e instanceof SQLiteDatabaseLockedException) {
            return true;
        }
        String message = e.getMessage();
        return message != null && (message.contains("locked") || message.contains("busy"));
    }
}
