package com.netease.cloudmusic.localmusic;

import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;

/**
 * 打开数据库时的错误分类: 被别的进程锁住是暂时的, 稍后重试即可.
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
