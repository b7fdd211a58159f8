/*
 * Keeps the signed-in user's uploads in two places: rows in UploadMusicDao hold each file's
 * lasting state, and the inherited TaskQueue holds the live tasks of this run. Adding inserts or
 * updates rows first and then offers tasks. Pausing and cancelling remove the live task and then
 * write state 3 or delete the row. Each change is announced by local broadcast, and a receiver on
 * the tasks' progress broadcasts keeps the running upload's byte counts for getCurrentProgress.
 * Tasks are matched by UploadTask.equals, often against a task built from a path alone.
 */
package com.netease.cloudmusic.module.download.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.UploadMusicActivity.UploadItem;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.download.base.TaskQueue;
import com.netease.cloudmusic.module.download.util.LongPacker;
import com.netease.cloudmusic.session.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The current user's uploads to the personal cloud. Rows live in transfer.db/upload_music
 * (states: 1 waiting, 2 uploading, 3 paused, 4 failed, 5 done); UploadTask runs them one by one.
 * Queue changes go out as UPLOAD_MUSIC_QUEUE_CHANGE (queue_change_type 1 queued, -2 paused,
 * -1 removed), state changes as UPLOAD_MUSIC_STATE_CHANGE.
 */
public class LocalUploadQueue extends TaskQueue<UploadTask> {

    static final String ACTION_QUEUE_CHANGE = "com.netease.cloudmusic.action.UPLOAD_MUSIC_QUEUE_CHANGE";
    static final String ACTION_STATE_CHANGE = "com.netease.cloudmusic.action.UPLOAD_MUSIC_STATE_CHANGE";
    static final String ACTION_PROGRESS_CHANGE = "com.netease.cloudmusic.action.UPLOAD_MUSIC_PROGRESS_CHANGE";
    static final String ACTION_FIRE_JOB = "com.netease.cloudmusic.action.UPLOAD_MUSIC_FIRE_JOB";

    private static LocalUploadQueue instance;

    /**
     * Written by progressReceiver on the main thread and cleared on the worker thread in
     * onTaskDone, hence volatile.
     */
    private volatile long currentProgress;
    private volatile long currentTotal;
    private boolean receiverRegistered;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentProgress = intent.getLongExtra("progress", 0);
            currentTotal = intent.getLongExtra("max", 0);
        }
    };

    /**
     * Created lazily under the class lock, so every caller shares one queue and one receiver.
     */
    public static synchronized LocalUploadQueue getInstance() {
        if (instance == null) {
            instance = new LocalUploadQueue();
        }
        return instance;
    }

    private long getUserId() {
        return SessionManager.getInstance().getUserId();
    }

    private UploadMusicDao getDao() {
        return UploadMusicDao.getInstance();
    }

    private Context getContext() {
        return NeteaseMusicApplication.getInstance();
    }

    /**
     * Registers once per process, before any task is offered, so the first progress broadcast of a
     * new upload is not missed.
     */
    private synchronized void ensureReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(progressReceiver,
                    new IntentFilter(ACTION_PROGRESS_CHANGE));
        }
    }

    static DownloadInfo toRecord(LocalMusicInfo info) {
        // same column mapping as UploadMusicDao: url = name, md5 = album, savePath = artist,
        // type = bitrate, startTime = file length
        DownloadInfo record = new DownloadInfo(info.getFilePath(), info.getMusicName(), info.getAlbumName(),
                info.getSingerName(), info.getBitrate());
        // File.length() gives 0 for a missing file, so such a row records size 0.
        record.setStartTime(new File(info.getFilePath()).length());
        record.setUploadTime(System.currentTimeMillis());
        return record;
    }

    public void add(LocalMusicInfo info) {
        ArrayList<LocalMusicInfo> infos = new ArrayList<LocalMusicInfo>();
        infos.add(info);
        add(infos);
    }

    public void add(ArrayList<LocalMusicInfo> infos) {
        long userId = getUserId();
        ArrayList<UploadTask> newTasks = new ArrayList<UploadTask>();
        for (LocalMusicInfo info : infos) {
            UploadTask task = new UploadTask(toRecord(info), userId);
            // Skips files already queued or uploading in this run; duplicates inside the same list
            // are left to offer's own check.
            if (!contains(task)) {
                newTasks.add(task);
            }
        }
        // Tasks are queued only once the DAO reports at least one inserted row, and then the whole
        // list is queued.
        if (!newTasks.isEmpty() && getDao().insertAll(newTasks, userId) > 0) {
            enqueueTasks(newTasks);
        }
    }

    public void enqueue(ArrayList<LocalMusicInfo> infos) {
        add(infos);
    }

    /**
     * Queues an existing row again (after a pause or a failure).
     */
    public void add(UploadItem item) {
        if (item == null) {
            return;
        }
        long userId = getUserId();
        DownloadInfo record = item.getTask();
        UploadTask task = new UploadTask(record, userId);
        if (contains(task)) {
            return;
        }
        // The row goes back to state 1 before the task is offered, so start() would pick it up
        // again if this run ends before it uploads. getFileName() serves as the path key here, as
        // in pauseAll.
        getDao().updateState(record.getFileName(), 1, 0, userId);
        record.setState(1);
        ArrayList<UploadTask> tasks = new ArrayList<UploadTask>();
        tasks.add(task);
        enqueueTasks(tasks);
    }

    private void enqueueTasks(Collection<UploadTask> newTasks) {
        ensureReceiver();
        HashSet<String> paths = new HashSet<String>();
        for (UploadTask task : newTasks) {
            offer(task);
            paths.add(task.getFilePath());
        }
        broadcastQueueChange(1, paths);
    }

    public void startAll(ArrayList<UploadItem> items) {
        for (UploadItem item : items) {
            if (item != null) {
                int state = item.getTask().getState();
                // Re-queues only paused (3), failed (4) or other states; waiting, uploading and
                // done rows are left alone.
                if (state != 1 && state != 2 && state != 5) {
                    add(item);
                }
            }
        }
    }

    public void pauseAll(ArrayList<UploadItem> items) {
        HashSet<String> paths = new HashSet<String>();
        for (UploadItem item : items) {
            if (item != null && pause(item.getTask().getFileName())) {
                paths.add(item.getTask().getFileName());
            }
        }
        // Sent once for the whole batch, and not at all when nothing was paused.
        broadcastQueueChange(-2, paths);
    }

    public void pauseUpload(UploadItem item) {
        String path = item.getTask().getFileName();
        if (pause(path)) {
            HashSet<String> paths = new HashSet<String>();
            paths.add(path);
            broadcastQueueChange(-2, paths);
        }
    }

    /**
     * Pauses every waiting or running upload (e.g. when Wi-Fi is lost).
     */
    public void pause() {
        HashSet<String> paths = new HashSet<String>();
        UploadTask running = getCurrent();
        // Pauses the running upload first, then a copy of the waiting ones, so removing tasks
        // during the loop does not disturb the iteration.
        if (running != null && pause(running.getFilePath())) {
            paths.add(running.getFilePath());
        }
        for (UploadTask task : snapshot()) {
            if (pause(task.getFilePath())) {
                paths.add(task.getFilePath());
            }
        }
        broadcastQueueChange(-2, paths);
    }

    private boolean pause(String path) {
        // remove matches a queued or running task, and only then is the row marked paused (3); a
        // path that is neither keeps its stored state.
        boolean removed = remove(new UploadTask(path));
        if (removed) {
            getDao().updateState(path, 3, 0, getUserId());
        }
        return removed;
    }

    public void cancelUpload(String path) {
        HashSet<String> paths = new HashSet<String>();
        paths.add(path);
        cancelUploads(paths);
    }

    public void cancelUploads(HashSet<String> paths) {
        for (String path : paths) {
            // Unlike pause, rows are deleted for every given path, whether or not a live task
            // matched.
            remove(new UploadTask(path));
        }
        getDao().deleteByPaths(paths, getUserId());
        broadcastQueueChange(-1, paths);
    }

    public Pair<ArrayList<UploadItem>, HashMap<String, UploadItem>> loadQueue() {
        return getDao().loadAllByUser(getUserId());
    }

    /**
     * What a stored row shows now: running or queued here wins; a row left waiting or uploading
     * by an earlier run counts as paused.
     */
    int resolveState(String filePath, int state, long userId) {
        // Example: a row stored as 2 by a run that ended mid-upload, with nothing running or
        // queued now, resolves to 3 (paused); a stored 4 (failed) stays 4.
        UploadTask task = new UploadTask(filePath);
        UploadTask running = getCurrent();
        if (running != null && running.equals(task)) {
            return 2;
        }
        if (tasks.contains(task)) {
            return 1;
        }
        return state == 1 || state == 2 ? 3 : state;
    }

    /**
     * Resumes the rows left waiting by the last run.
     */
    public void start() {
        ensureReceiver();
        long userId = getUserId();
        ArrayList<UploadTask> waiting = new ArrayList<UploadTask>();
        for (UploadItem item : loadQueue().first) {
            DownloadInfo record = item.getTask();
            // Only rows whose loaded state is 1 get a task.
            if (record.getState() == 1) {
                waiting.add(new UploadTask(record, userId));
            }
        }
        if (!waiting.isEmpty()) {
            enqueueTasks(waiting);
        }
        // Called last because offer does not start a worker while the queue is blocked; unblocking
        // afterwards starts it once with all tasks in place.
        setBlocked(false);
    }

    public void stop() {
        // Empties the live queue and cancels the running task without touching stored rows.
        clear();
    }

    public boolean isRunning() {
        return getCurrent() != null || !tasks.isEmpty();
    }

    public boolean isPaused() {
        // Also true when the queue is merely idle with nothing running.
        return isBlocked() || getCurrent() == null;
    }

    public Object getCurrentPath() {
        UploadTask running = getCurrent();
        return running != null ? running.getFilePath() : null;
    }

    public int getQueueSize() {
        // Counts all of the user's stored rows in any state, not just live tasks.
        return getDao().countByUser(getUserId());
    }

    /**
     * (finished, all rows that are not waiting for publication)
     */
    public Pair<Integer, Integer> getProgress() {
        return getDao().getStateCounts(getUserId());
    }

    public Pair<Integer, Integer> getQueueProgress() {
        return getProgress();
    }

    /**
     * (bytes sent, file size) of the running upload; (0, 0) when none runs.
     */
    public Pair<Integer, Integer> getCurrentProgress() {
        // The long counts are cast to int below, which is exact only up to Integer.MAX_VALUE bytes
        // (about 2 GiB).
        if (getCurrent() == null) {
            return new Pair<Integer, Integer>(0, 0);
        }
        // ints, as the drawer reads them
        return new Pair<Integer, Integer>((int) currentProgress, (int) currentTotal);
    }

    /**
     * Announces the running upload again, for a screen that has just opened.
     */
    public void refreshQueue() {
        UploadTask running = getCurrent();
        if (running != null) {
            Intent intent = new Intent(ACTION_STATE_CHANGE);
            intent.putExtra("path", running.getFilePath());
            // State 2 (uploading) is sent packed with a second value of 0 by LongPacker.
            intent.putExtra("state", LongPacker.pack(2, 0));
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * An upload finished: tells the screens that show the queue's totals.
     */
    public void refresh() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_FIRE_JOB));
    }

    @Override
    protected void onTaskDone(UploadTask task) {
        // Clears the byte counts so getCurrentProgress does not show the finished file's numbers
        // against the next one.
        currentProgress = 0;
        currentTotal = 0;
    }

    private void broadcastQueueChange(int type, HashSet<String> paths) {
        // An empty set sends nothing, which lets callers pass whatever they collected.
        if (paths.isEmpty()) {
            return;
        }
        Intent intent = new Intent(ACTION_QUEUE_CHANGE);
        intent.putExtra("queue_change_type", type);
        // HashSet is Serializable, so the paths travel as one extra.
        intent.putExtra("queue_change_ids", paths);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
