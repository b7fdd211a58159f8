/*
 * Runs queued jobs for a subclass. ensureStarted lazily creates a handler thread whose Handler
 * forwards each message to the abstract handleMessage. The subclass puts BaseTasks on queue and
 * calls dispatchNext, which keeps a single worker thread polling the queue until it is empty,
 * recording the running task in currentTask and calling onJobCompleted after each one. Tasks are
 * matched by getId, which is how isPersisted, peekHeadId and cancelTask reach the running task.
 * broadcast keeps the batch id sets in step and announces the change as a local broadcast.
 */
package com.netease.cloudmusic.module.upload.core;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue of background jobs: requests arrive as messages on a handler thread (handleMessage),
 * jobs run one at a time on a worker thread. pendingIds, doneIds and firedIds count the current
 * batch for progress reports; they are guarded by pendingIds.
 */
public abstract class JobDispatcher {

    public abstract static class BaseTask {
        /** 2 running, 1 done, 3 cancelled, 0 failed or not run */
        protected volatile int state;

        public abstract Object getId();

        public abstract void execute();

        /**
         * Returns the raw state value. cancel only sets 3, so execute has to check state itself to
         * stop early; nothing here interrupts it.
         */
        public int getResult() {
            return state;
        }

        public void cancel() {
            state = 3;
        }

        @Override
        public boolean equals(Object o) {
            // A task whose id is null equals nothing, not even itself, so queue.contains or
            // queue.remove can never find it.
            return o instanceof BaseTask && getId() != null && getId().equals(((BaseTask) o).getId());
        }

        @Override
        public int hashCode() {
            return getId() != null ? getId().hashCode() : 0;
        }
    }

    protected Handler handler;
    protected final LinkedBlockingQueue<BaseTask> queue = new LinkedBlockingQueue<BaseTask>();
    /** 1 while adding, -1 while removing, 0 otherwise */
    protected volatile int state;
    protected final HashSet<Object> pendingIds = new HashSet<Object>();
    protected final HashSet<Object> doneIds = new HashSet<Object>();
    protected final HashSet<Object> firedIds = new HashSet<Object>();

    /**
     * Written by the worker and read from other threads without a lock, so each reader copies it
     * into a local once and does not see it turn null between the check and the use.
     */
    private volatile BaseTask currentTask;
    /**
     * Guarded by this object's monitor. The worker clears it under the same lock when it finds the
     * queue empty, so a task queued before dispatchNext is always taken by the live worker or by a
     * new one.
     */
    private Thread worker;

    /**
     * Synchronized so that two first callers cannot create two handler threads.
     */
    protected synchronized void ensureStarted() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(getClass().getSimpleName());
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    JobDispatcher.this.handleMessage(msg);
                }
            };
        }
    }

    protected abstract void handleMessage(Message message);

    protected abstract boolean hasPendingMessages();

    protected void onJobCompleted(BaseTask task) {
    }

    /**
     * The task is the one running now.
     */
    protected boolean isPersisted(BaseTask task) {
        BaseTask current = currentTask;
        return current != null && current.equals(task);
    }

    protected Object peekHeadId() {
        BaseTask current = currentTask;
        return current != null ? current.getId() : null;
    }

    protected void cancelTask(BaseTask task) {
        BaseTask current = currentTask;
        if (current != null && current.equals(task)) {
            current.cancel();
        }
    }

    protected synchronized void dispatchNext() {
        state = 0;
        // A live worker will reach the new tasks on its next poll, so no second thread is started.
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(getClass().getSimpleName() + "#worker") {
            @Override
            public void run() {
                BaseTask task;
                while (true) {
                    // Polling and setting currentTask under the dispatchNext lock closes the gap
                    // between an empty poll and a new dispatch.
                    synchronized (JobDispatcher.this) {
                        task = queue.poll();
                        if (task == null) {
                            worker = null;
                            return;
                        }
                        currentTask = task;
                    }
                    // Runs outside the lock, so dispatchNext and ensureStarted are not blocked
                    // while a job runs.
                    task.execute();
                    // Cleared before onJobCompleted, so inside that callback isPersisted on the
                    // finished task is false and finishIfIdle sees nothing running.
                    currentTask = null;
                    onJobCompleted(task);
                }
            }
        };
        worker.start();
    }

    protected void finishIfIdle() {
        state = 0;
        // Example: two tasks queued, none running and no pending messages, so dispatchNext starts
        // a worker. With any of the three conditions false, nothing happens.
        if (!queue.isEmpty() && currentTask == null && !hasPendingMessages()) {
            dispatchNext();
        }
    }

    /**
     * type 1: ids were queued (they join the batch); -1: ids were removed.
     */
    protected void broadcast(String action, int type, HashSet<String> ids) {
        synchronized (pendingIds) {
            if (type > 0) {
                pendingIds.addAll(ids);
            } else {
                pendingIds.removeAll(ids);
                doneIds.removeAll(ids);
                firedIds.removeAll(ids);
            }
        }
        Intent intent = new Intent(action);
        intent.putExtra("type", type);
        intent.putExtra("ids", new ArrayList<String>(ids));
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }
}
