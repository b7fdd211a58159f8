package com.netease.cloudmusic.task;

/**
 * Runs background work on the thread pool that the app's tasks share.
 */
public class TaskExecutor {

    public static void execute(Runnable runnable) {
        NeteaseAsyncTask.submit(runnable);
    }
}
