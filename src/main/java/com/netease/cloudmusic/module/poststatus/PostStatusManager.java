/*
 * Coordinates posting of statuses. Public calls post messages to the JobDispatcher handler, and
 * the requested work runs later in handleMessage. New or resent tasks are written to
 * PostStatusDatabase before they enter the queue, removals are deleted from both the queue and the
 * database, and each change is announced as a LocalBroadcastManager broadcast. Listing methods
 * read the database and use the in-memory queue and head id to tell queued posts from pending
 * ones.
 */
package com.netease.cloudmusic.module.poststatus;

import android.content.Intent;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.UserTrackPicInfo;
import com.netease.cloudmusic.module.upload.core.JobDispatcher;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class PostStatusManager extends JobDispatcher {

    public static final String ACTION_NEW_STATUS = "com.netease.cloudmusic.action.POST_NEW_STATUS";
    public static final String ACTION_QUEUE_CHANGE = "com.netease.cloudmusic.action.POST_STATUS_QUEUE_CHANGE";
    public static final String ACTION_STATUS_JOB_COMPLETE = "com.netease.cloudmusic.action.POST_STATUS_JOB_FIRED";

    private static final int MSG_ENQUEUE = 1;
    private static final int MSG_RETRY = 2;
    private static final int MSG_DELETE = 3;

    private static final int STATUS_INSERT = 1;
    private static final int STATUS_DELETE = -1;

    private static final PostStatusManager instance = new PostStatusManager();
    private PostStatusDatabase database = PostStatusDatabase.getInstance();

    private PostStatusManager() {}

    public static PostStatusManager getInstance() {
        return instance;
    }

    /**
     * Gives the post an id hashed from the current time plus a random UUID and hands the task to
     * the handler to persist and queue. It then broadcasts ACTION_NEW_STATUS at once with a
     * UserTrack in state 1, the same value getStatus uses for queued tasks, so listeners can show
     * the post before the handler runs.
     */
    public void postStatus(String status, int targetType, Object target, long sourceId,
                           String sourceName, ArrayList<String> pictures, ArrayList<Integer> shareTargets) {
        ensureStarted();

        long now = System.currentTimeMillis();
        String statusId = NeteaseMusicUtils.hashString(now + UUID.randomUUID().toString());
        ShareStatusTask task = new ShareStatusTask(statusId, status, targetType, target, pictures,
                sourceId, sourceName, shareTargets, now);
        handler.sendMessage(handler.obtainMessage(MSG_ENQUEUE, task));

        Intent intent = new Intent(ACTION_NEW_STATUS);
        UserTrack track = new UserTrack();
        track.setUuid(statusId);
        track.setMsg(status);
        track.setTypeByResourceType(targetType);
        track.setResource(target);
        track.setActId(sourceId);
        track.setActName(sourceName);
        track.setTrackState(1);
        track.setTypeByResourceType(targetType);
        track.setUser(SessionManager.getInstance().getProfile());
        ArrayList<UserTrackPicInfo> picInfos = new ArrayList<>();
        for (String picture : pictures) {
            UserTrackPicInfo picInfo = new UserTrackPicInfo();
            picInfo.setOriginUrl("file://" + picture);
            picInfos.add(picInfo);
        }
        track.setPics(picInfos);
        track.setShowTime(now);
        track.setEventTime(now);
        intent.putExtra("new_status", track);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

    public void resend(String statusId) {
        ensureStarted();
        handler.sendMessage(handler.obtainMessage(MSG_RETRY, statusId));
    }

    public void remove(String id) {
        ensureStarted();
        handler.sendMessage(handler.obtainMessage(MSG_DELETE, id));
    }

    /**
     * Returns 2 when isPersisted reports the task, otherwise 1 when the queue holds a task with
     * this id, otherwise 4. The lookup uses a task built from the id alone, so the check depends
     * on how ShareStatusTask compares tasks.
     */
    public int getStatus(String id) {
        ShareStatusTask task = new ShareStatusTask(id);
        int status;
        if (isPersisted(task)) {
            status = 2;
        } else {
            if (queue.contains(task)) {
                status = 1;
            } else {
                status = 4;
            }
        }
        return status;
    }

    public ArrayList<UserTrack> getTracksInRange(long startTime, long endTime) {
        return database.queryTracksInRange(startTime, endTime);
    }

    public ArrayList<UserTrack> getPendingTracks() {
        return database.queryTracksExcluding(getQueuedIds());
    }

    public int getPendingCount() {
        return database.countExcluding(getQueuedIds());
    }

    /**
     * Collects the id from peekHeadId, when there is one, followed by every id in the queue.
     * getPendingTracks and getPendingCount exclude these ids.
     */
    private ArrayList<String> getQueuedIds() {
        ArrayList<String> ids = new ArrayList<>();
        String headId = (String) peekHeadId();
        if (headId != null) ids.add(headId);
        for (BaseTask task : queue) {
            ids.add((String) task.getId());
        }
        return ids;
    }

    private void enqueue(ShareStatusTask task) {
        state = 1;
        ArrayList<ShareStatusTask> tasks = new ArrayList<>();
        tasks.add(task);
        submit(tasks);
    }

    /**
     * Handles a resend. Only rows that still exist for the current user are loaded, so an unknown
     * id yields an empty list, and submit then only calls finishIfIdle.
     */
    private void loadAndProcess(ArrayList<String> statusIds) {
        state = 1;
        ArrayList<ShareStatusTask> tasks = database.queryByIds(statusIds);
        submit(tasks);
    }

    private void submit(ArrayList<ShareStatusTask> tasks) {
        // skip tasks that are already known, persist the rest before queueing them
        ArrayList<ShareStatusTask> notQueuedTasks = new ArrayList<>();
        for (int i = 0, size = tasks.size(); i < size; i++) {
            ShareStatusTask task = tasks.get(i);
            if (!(isPersisted(task) || queue.contains(task)))
                notQueuedTasks.add(task);
        }
        int enqueueCount = notQueuedTasks.size();
        // Tasks are written to the database before they are offered to the queue. When nothing is
        // new, or the batch insert fails, nothing is queued and the dispatcher is allowed to
        // finish.
        if (enqueueCount <= 0 || (database.insertBatch(notQueuedTasks) <= 0)) {
            finishIfIdle();
            return;
        }
        HashSet<String> addedIds = new HashSet<>();
        for (int i = 0; i < enqueueCount; i++) {
            ShareStatusTask task = notQueuedTasks.get(i);
            queue.offer(task);
            addedIds.add(task.getStatusId());
        }
        broadcast(ACTION_QUEUE_CHANGE, STATUS_INSERT, addedIds);
        dispatchNext();
    }

    /**
     * Sets state to -1, takes the task out of the queue, cancels it and deletes its row. The
     * delete broadcast is sent whenever deleteById does not throw, even when no row matched.
     */
    private void removeJob(String id) {
        state = -1;
        ShareStatusTask task = new ShareStatusTask(id);
        queue.remove(task);
        cancelTask(task);
        if (database.deleteById(id) > 0) {
            HashSet<String> removeIds = new HashSet<>();
            removeIds.add(id);
            broadcast(ACTION_QUEUE_CHANGE, STATUS_DELETE, removeIds);
        }
        finishIfIdle();
    }

    /**
     * Each case handles one message kind posted by the public methods. A retry wraps its single id
     * in a list for loadAndProcess.
     */
    @Override
    protected void handleMessage(Message message) {
        switch (message.what) {
            case MSG_ENQUEUE:
                enqueue((ShareStatusTask) message.obj);
                break;
            case MSG_RETRY:
                ArrayList<String> statusIds = new ArrayList<>();
                statusIds.add((String) message.obj);
                loadAndProcess(statusIds);
                break;
            case MSG_DELETE:
                removeJob((String) message.obj);
                break;
        }
    }

    /**
     * Reports false when no handler exists yet; otherwise any of the three message kinds still
     * waiting counts as pending.
     */
    @Override
    protected boolean hasPendingMessages() {
        return handler != null && (handler.hasMessages(MSG_ENQUEUE)
                                        || handler.hasMessages(MSG_RETRY)
                                        || handler.hasMessages(MSG_DELETE));
    }

    /**
     * Ignores tasks whose id is not in pendingIds. When doneIds reaches the size of pendingIds,
     * all three sets are cleared. For example, with pending {a, b}, a's completion leaves done at
     * 1, and b's completion reaches 2 and clears them. The completion broadcast is sent for every
     * tracked task, including the one that triggers the clear.
     */
    @Override
    protected void onJobCompleted(BaseTask task) {
        synchronized (pendingIds) {
            Object taskId = task.getId();
            if (pendingIds.contains(taskId)) {
                doneIds.add(taskId);

                if (task.getResult() == 1) {
                    firedIds.add(taskId);
                }
                if (doneIds.size() >= pendingIds.size()) {
                    pendingIds.clear();
                    doneIds.clear();
                    firedIds.clear();
                }
                LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance())
                        .sendBroadcast(new Intent(ACTION_STATUS_JOB_COMPLETE));
            }
        }
    }
}
