/*
 * Runs tasks one at a time in the background. offer puts a task in a blocking queue and starts a
 * worker thread if none is alive. The worker polls under the queue's lock, records the task as
 * current, runs it outside the lock, calls onTaskDone, and exits when the queue is empty or
 * blocked. Tasks are matched by their equals, so a task equal to a queued or running one is not
 * queued again. remove and clear cancel the running task only by setting its state.
 */
package com.netease.cloudmusic.module.download.base;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued tasks one at a time on a worker thread. While blocked (the server refused further
 * work) queued tasks wait until setBlocked(false) or start().
 */
public class TaskQueue<T extends TaskQueue.BaseTask> {

    public abstract static class BaseTask implements Runnable {
        /** 1 waiting, 2 running, 3 cancelled or paused, other values are the task's own */
        protected volatile int state;

        public abstract Object getResult();

        public int getState() {
            return state;
        }

        public void cancel() {
            // Only marks the state; nothing here interrupts a run that is already in progress.
            state = 3;
        }

        protected void broadcastProgress(String action, String id, long progress, long max) {
            Intent intent = new Intent(action);
            intent.putExtra("id", id);
            intent.putExtra("progress", progress);
            intent.putExtra("max", max);
            LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
        }
    }

    protected final LinkedBlockingQueue<T> tasks = new LinkedBlockingQueue<T>();
    private volatile T current;
    private volatile boolean blocked;
    private Thread worker;

    public synchronized void offer(T task) {
        // task.equals(current) is false while nothing runs, so a duplicate is stopped only by an
        // equal task that is queued or running.
        if (!tasks.contains(task) && !task.equals(current)) {
            task.state = 1;
            tasks.offer(task);
        }
        startWorker();
    }

    public synchronized boolean remove(T task) {
        boolean removed = tasks.remove(task);
        T running = current;
        if (running != null && running.equals(task)) {
            running.cancel();
            removed = true;
        }
        return removed;
    }

    public T getCurrent() {
        return current;
    }

    public boolean contains(T task) {
        return tasks.contains(task) || task.equals(current);
    }

    public int size() {
        return tasks.size() + (current != null ? 1 : 0);
    }

    public ArrayList<T> snapshot() {
        return new ArrayList<T>(tasks);
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        if (!blocked) {
            startWorker();
        }
    }

    public boolean isBlocked() {
        return blocked;
    }

    public synchronized void clear() {
        tasks.clear();
        T running = current;
        if (running != null) {
            running.cancel();
        }
    }

    protected synchronized void startWorker() {
        if (blocked || (worker != null && worker.isAlive())) {
            return;
        }
        worker = new Thread(getClass().getSimpleName()) {
            @Override
            public void run() {
                T task;
                while (true) {
                    synchronized (TaskQueue.this) {
                        // Checking blocked here lets setBlocked(true) stop the worker after its
                        // current task, leaving the rest queued.
                        task = blocked ? null : tasks.poll();
                        if (task == null) {
                            // Cleared under the same lock that startWorker takes, so an offer
                            // arriving after this poll sees no worker and starts a new one rather
                            // than leaving its task stranded.
                            worker = null;
                            return;
                        }
                        current = task;
                    }
                    // Runs outside the lock so offer, remove and clear don't wait for the task to
                    // finish.
                    task.run();
                    current = null;
                    onTaskDone(task);
                }
            }
        };
        worker.start();
    }

    protected void onTaskDone(T task) {
    }
}
