package com.netease.cloudmusic.utils;

import com.netease.cloudmusic.localmusic.CloudMusicDatabaseHelper;

/**
 * 全局后台线程上的任务 (TaskHandler 的消息 4): 把缓存数据库的写入落到主文件中.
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
