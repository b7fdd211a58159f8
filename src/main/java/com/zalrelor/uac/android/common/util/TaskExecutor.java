package com.zalrelor.uac.android.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's worker threads. A NamedRunnable names its thread while it runs and logs what it throws.
 */
public class TaskExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static abstract class NamedRunnable implements Runnable {
        private final String name;

        public NamedRunnable() {
            this("uac-task");
        }

        public NamedRunnable(String name) {
            this.name = name;
        }

        /** The task's work; a task that names its work onRun overrides that instead. */
        public void execute() {
            onRun();
        }

        public void onRun() {
        }

        @Override
        public final void run() {
            Thread thread = Thread.currentThread();
            String oldName = thread.getName();
            thread.setName(name);
            try {
                execute();
            } catch (Throwable e) {
                UacLog.error("TaskExecutor", "[task:" + name + "] failed(Throwable)", e);
            } finally {
                thread.setName(oldName);
            }
        }
    }
}
