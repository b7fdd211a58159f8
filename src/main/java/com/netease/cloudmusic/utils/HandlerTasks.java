package com.netease.cloudmusic.utils;

import com.netease.cloudmusic.localmusic.CloudMusicDatabaseHelper;

/**
 * A task on the global background thread (TaskHandler's message 4): writes the cache database's changes into the main file.
 */
public class HandlerTasks {

    public static void runTask() {
        try {
            CloudMusicDatabaseHelper.getInstance().getDatabase().rawQuery("PRAGMA wal_checkpoint(PASSIVE)", null).close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
