/*
 * Keeps one process-wide queue of program upload tasks and drains it on a single background worker
 * thread. It also records which queued file names have completed and which succeeded, so callers
 * can read a combined count. Requests come from the service's dispatch handler through
 * enqueueProgram, enqueueAll and cancelUpload. Each request records that handler, sets the shared
 * state field, and then either starts or revives the worker or posts a delayed stop message to the
 * handler. The worker takes tasks until the queue is empty and then posts the same stop. Persisted
 * status comes from ProgramStore, which most public getters and setters forward to.
 */
package com.netease.cloudmusic.service.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.ProgramStore;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UploadManager {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one queue and worker.
     */
    private static UploadManager instance;

    private LinkedBlockingQueue<UploadTask> queue;
    private QueueWorkerThread worker;
    /**
     * Handler of the most recent request; isUploading reads it and release clears it. Those calls
     * can come from threads other than the dispatch thread, hence volatile.
     */
    private volatile UploadService.UploadHandler handler;
    /**
     * Enqueue requests set it to 1, cancelUpload sets it to -1 and scheduleStop sets it to 0.
     * While it is negative the worker waits on waitLock before taking its next task.
     */
    private volatile int state;
    private Object waitLock;
    /**
     * Names queued in the current batch; the worker adds the ones it has finished to
     * completedNames, and the ones whose task reports finished to succeededNames. All three sets
     * are guarded by the queuedNames monitor and are cleared together once the completed count
     * equals the queued count.
     */
    private HashSet<String> queuedNames;
    private HashSet<String> completedNames;
    private HashSet<String> succeededNames;
    private ProgramStore store;

    private UploadManager() {
        queue = new LinkedBlockingQueue<UploadTask>();
        waitLock = new Object();
        queuedNames = new HashSet<>();
        completedNames = new HashSet<>();
        succeededNames = new HashSet<>();
        store = ProgramStore.getInstance();
    }

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * If the store already has a record with this file name, that record replaces the argument, so
     * its saved state is used. A store state of 3 ends the request with no queueing. A new program
     * must first be registered through getProgramStatus, and an existing one whose state isn't 0
     * is reset to 0. A negative store result aborts the request with a scheduled stop.
     */
    public void enqueueProgram(LocalProgram program, boolean force, UploadService.UploadHandler handler) {
        state = 1;
        this.handler = handler;
        LocalProgram exist = store.findProgram(program.getFileName());
        if (exist != null) {
            program = exist;
        }
        if (program.getState() == 3) {
            scheduleStop(handler);
        } else {
            if (exist == null) {
                if (getProgramStatus(program) < 0) {
                    scheduleStop(handler);
                    return;
                }
            } else if (program.getState() != 0) {
                if (setIntValue(program.getFileName(), 0) < 0) {
                    scheduleStop(handler);
                    return;
                }
            }
            // Holds at most one name here; it stays empty when an equal task, as judged by
            // UploadTask.equals, is already queued or running. The request then ends with a stop
            // instead of a broadcast.
            HashSet<String> accepted = new HashSet<>();
            UploadTask task = new UploadTask(program, force);
            if (!queue.contains(task) && !isCurrentJob(task)) {
                try {
                    // The queue is created with no capacity, so the timed offer does not wait in
                    // practice.
                    queue.offer(task, 60, TimeUnit.SECONDS);
                    accepted.add(program.getFileName());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (accepted.size() > 0) {
                notifyQueueChanged(1, accepted);
                startWorker(handler);
            } else {
                scheduleStop(handler);
            }
        }
    }

    /**
     * Queues every pending program from the store, each without force, skipping ones already
     * queued or running. It broadcasts all accepted names in one change event.
     */
    public void enqueueAll(UploadService.UploadHandler handler) {
        state = 1;
        this.handler = handler;
        ArrayList<LocalProgram> programs = store.getPendingPrograms();
        HashSet<String> accepted = new HashSet<>();
        for (LocalProgram program : programs) {
            UploadTask task = new UploadTask(program, false);
            if (!queue.contains(task) && !isCurrentJob(task)) {
                try {
                    queue.offer(task, 60, TimeUnit.SECONDS);
                    accepted.add(program.getFileName());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (accepted.size() > 0) {
            notifyQueueChanged(1, accepted);
            startWorker(handler);
        } else {
            scheduleStop(handler);
        }
    }

    /**
     * Setting state to -1 first makes the worker pause before its next poll. The scheduleStop at
     * the end sets state back to 0 and wakes it. The running task is matched the same way,
     * cancelled, and cleared from the worker, so getUploadState stops reporting 2 for it. The
     * broadcast and the deletion of the staged file under UPLOAD_DIR happen only when the store
     * reports a positive file status.
     */
    public void cancelUpload(String fileName, UploadService.UploadHandler handler) {
        state = -1;
        this.handler = handler;
        UploadTask target = new UploadTask(fileName);
        queue.remove(target);
        if (worker != null) {
            UploadTask currentJob = worker.getCurrentJob();
            if (target.equals(currentJob)) {
                currentJob.cancel();
                worker.clearCurrentJob();
            }
        }
        if (getFileStatus(fileName) > 0) {
            HashSet<String> canceled = new HashSet<>();
            canceled.add(fileName);
            notifyQueueChanged(-1, canceled);
            new File(AppConstants.UPLOAD_DIR + File.separator + fileName).delete();
        }
        scheduleStop(handler);
    }

    // succeeded count in the high 32 bits, queued count in the low 32 bits
    public long getQueueCounts() {
        // Both sizes are read under the queuedNames lock, so they match the worker's updates. For
        // example, 2 succeeded out of 5 queued gives (2 << 32) | 5 = 8589934597.
        long result;
        synchronized (queuedNames) {
            result = ((long) succeededNames.size()) << 32 | (long) queuedNames.size();
        }
        return result;
    }

    public long getStoreSize() {
        return store.getStoreSize();
    }

    /**
     * Returns 2 for the running task and 1 for a queued one; any other file gets the store's
     * value.
     */
    public int getUploadState(String fileName) {
        UploadTask target = new UploadTask(fileName);
        return isCurrentJob(target) ? 2 :
                queue.contains(target) ? 1 : store.getUploadState(fileName);
    }

    /**
     * Completed parts are counted at 5242880 bytes each, capped at the file size. For example, 3
     * parts of a 12,000,000-byte file gives 15,728,640, which is capped to 12,000,000. For the
     * running task, its live offset is used when it is larger.
     */
    public long getUploadedBytes(LocalProgram program) {
        long uploadedByParts = 5242880L * program.getUploadedPartCount();
        long finalSize = program.getMainSong().getCurrentfilesize();
        long result = uploadedByParts < finalSize ? uploadedByParts : finalSize;
        if (worker != null) {
            UploadTask currentJob = worker.getCurrentJob();
            if (currentJob != null && program.getFileName().equals(currentJob.getFileName())) {
                long uploadedByOffset = currentJob.getCurrentOffset();
                if (uploadedByOffset > result) {
                    result = uploadedByOffset;
                }
            }
        }
        return result;
    }

    /**
     * Posts to the application's global handler. notifyFailedPrograms calls back here for the
     * earliest future retry time, so the chain continues while such times exist.
     */
    public void scheduleRetry(long delay) {
        NeteaseMusicApplication.getInstance().getGlobalHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyFailedPrograms();
            }
        }, delay);
    }

    /**
     * The worker's interrupt sets stopRequested and breaks any wait, so the worker leaves its loop
     * and posts its own stop. Clearing the handler makes isUploading return false.
     */
    public void release() {
        if (worker != null) {
            worker.interrupt();
        }
        queue.clear();
        handler = null;
    }

    /**
     * Uploading means the dispatch thread is alive and either another thread is active in its
     * group or a request message is pending. The worker is created from the dispatch thread, so it
     * joins that group.
     */
    public boolean isUploading() {
        boolean uploading = false;
        if (handler != null) {
            Thread thread = handler.getLooper().getThread();
            if (thread.isAlive()) {
                if (thread.getThreadGroup().activeCount() > 1 || handler.hasPendingMessages()) {
                    uploading = true;
                }
            }
        }
        return uploading;
    }

    /**
     * These public methods pass store results through unchanged; enqueueProgram treats a negative
     * result from getProgramStatus or setIntValue as failure.
     */
    public ArrayList<LocalProgram> getLocalPrograms() {
        return store.getLocalPrograms();
    }

    public String getProgramKey(long id) {
        return store.getProgramKey(id);
    }

    public int getProgramStatus(LocalProgram program) {
        return store.getProgramStatus(program);
    }

    public int getFileStatus(String fileName) {
        return store.getFileStatus(fileName);
    }

    public int findProgramId(String fileName, String name) {
        return store.findProgramId(fileName, name);
    }

    public int setLongValue(String fileName, long programId) {
        return store.setLongValue(fileName, programId);
    }

    public int getLongValue(String fileName, long programId) {
        return store.getLongValue(fileName, programId);
    }

    public int setIntValue(String fileName, int status) {
        return store.setIntValue(fileName, status);
    }

    public int getIntValue(String fileName, int status) {
        return store.getIntValue(fileName, status);
    }

    public int getStringValue(String fileName, String serviceUrl) {
        return store.getStringValue(fileName, serviceUrl);
    }

    public int setRetryTime(String fileName, long time) {
        return store.setRetryTime(fileName, time);
    }

    /**
     * Wakes a worker paused by a cancel, then posts stop message 0 after 3000 ms. New requests
     * remove that message in onStartCommand, and the handler stops the service only when it is
     * still idle.
     */
    private void scheduleStop(UploadService.UploadHandler handler) {
        state = 0;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        handler.sendEmptyMessageDelayed(0, 3000L);
    }

    /**
     * Synchronized on the same monitor the worker holds while deciding to exit. Either the live
     * worker has not yet committed and will find the new task on its second poll, or exiting is
     * true and a fresh thread is started.
     */
    private synchronized void startWorker(UploadService.UploadHandler handler) {
        if (worker != null && worker.isAlive() && !worker.exiting) {
            worker.keepRunning();
        } else {
            worker = new QueueWorkerThread(handler);
            worker.start();
        }
    }

    private boolean isCurrentJob(UploadTask task) {
        boolean result = false;
        if (worker != null) {
            UploadTask job = worker.getCurrentJob();
            if (task.equals(job)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Type 1 adds names; any other type removes them from all three sets. When completed equals
     * queued, including both empty after a removal, the batch resets. The broadcast carries the
     * type and names.
     */
    private void notifyQueueChanged(int type, HashSet<String> fileNames) {
        synchronized (queuedNames) {
            if (type == 1) {
                queuedNames.addAll(fileNames);
            } else {
                queuedNames.removeAll(fileNames);
                completedNames.removeAll(fileNames);
                succeededNames.removeAll(fileNames);
            }
            if (completedNames.size() == queuedNames.size()) {
                queuedNames.clear();
                completedNames.clear();
                succeededNames.clear();
            }
        }
        Intent intent = new Intent("com.netease.cloudmusic.action.UPLOAD_QUEUE_CHANGE");
        intent.putExtra("queue_change_type", type);
        intent.putExtra("queue_change_items", fileNames);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Any retry time at or before now raises the notification, and repeats replace it under id 10.
     * The smallest future time schedules the next check, with 0 meaning none. For example, with
     * now 1000 and times 900, 5000 and 3000, the notification shows and a retry runs in 2000 ms.
     */
    private void notifyFailedPrograms() {
        LinkedList<Long> retryTimes = store.getRetryTimes();
        long now = System.currentTimeMillis();
        long nextTime = 0;
        boolean found = false;
        for (long time : retryTimes) {
            if (time <= now) {
                found = true;
            } else if (nextTime == 0) {
                nextTime = time;
            } else if (nextTime > time) {
                nextTime = time;
            }
        }
        if (found) {
            Context context = NeteaseMusicApplication.getInstance();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
            builder.setSmallIcon(DeviceUtils.getNotifyIconRes());
            builder.setContentTitle(context.getString(R.string.programPublishFailed));
            builder.setContentText(context.getString(R.string.autoUploadInWifi));
            builder.setAutoCancel(true);
            Intent intent = new Intent(context, RedirectActivity.class);
            intent.setData(NeteaseMusicUtils.getRedirectUri("program_upload"));
            builder.setContentIntent(PendingIntent.getActivity(context, 10003, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(10, builder.build());
        }
        if (nextTime > 0) {
            scheduleRetry(nextTime - now);
        }
    }

    class QueueWorkerThread extends Thread {
        private UploadService.UploadHandler handler;
        /**
         * Read by other threads through getCurrentJob, hence volatile; it is null between tasks.
         */
        private volatile UploadTask currentJob;
        private volatile boolean stopRequested;
        // Guarded by the UploadManager monitor; set once the worker has decided to leave its loop.
        private boolean exiting;

        QueueWorkerThread(UploadService.UploadHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            for (; ; ) {
                // An interrupt ends the wait loop early, so the stopRequested check that follows
                // can end the thread.
                synchronized (waitLock) {
                    while (state < 0) {
                        waitLock.notifyAll();
                        try {
                            waitLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                if (stopRequested) {
                    break;
                }
                // A second poll under the manager monitor closes the gap with startWorker. A task
                // offered just before it is either taken here or finds exiting set and gets a new
                // worker.
                UploadTask task = queue.poll();
                if (task == null) {
                    synchronized (UploadManager.this) {
                        task = queue.poll();
                        if (task == null) {
                            exiting = true;
                            break;
                        }
                    }
                }
                currentJob = task;
                task.upload();
                // Names removed by a cancel are skipped, so a cancelled task does not count as
                // completed.
                synchronized (queuedNames) {
                    String name = task.getFileName();
                    if (queuedNames.contains(task.getFileName())) {
                        completedNames.add(name);
                        if (task.isFinished()) {
                            succeededNames.add(name);
                        }
                        if (completedNames.size() == queuedNames.size()) {
                            queuedNames.clear();
                            completedNames.clear();
                            succeededNames.clear();
                        }
                    }
                }
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance());
                manager.sendBroadcast(new Intent("com.netease.cloudmusic.action.UPLOAD_JOB_FIRED"));
                currentJob = null;
            }
            // Runs on the worker thread after the loop ends, so the service can stop once the
            // worker is gone.
            scheduleStop(handler);
        }

        public UploadTask getCurrentJob() {
            return currentJob;
        }

        public void clearCurrentJob() {
            currentJob = null;
        }

        @Override
        public void interrupt() {
            stopRequested = true;
            super.interrupt();
        }

        /**
         * Lets a still-running worker that had been asked to stop continue with newly queued
         * tasks.
         */
        public void keepRunning() {
            stopRequested = false;
        }
    }
}
