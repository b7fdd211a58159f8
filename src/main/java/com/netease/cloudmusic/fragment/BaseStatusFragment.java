/*
 * Keeps a track list in step with status-posting broadcasts sent through LocalBroadcastManager.
 * registerReceivers hooks up two receivers: statusReceiver routes the new-post and state-change
 * actions into handlePostStatusBroadcast, and queueReceiver hands the queue actions to
 * onQueueBroadcast, which does nothing unless a subclass overrides it. A new post is inserted at
 * the position the subclass picks in getInsertIndex. A state change finds the pending entry by
 * uuid and either swaps in the published track or updates its state, refreshing the adapter in
 * both cases. Subclasses can drop tracks through isTrackFiltered, and unregisterReceivers removes
 * both receivers.
 */
package com.netease.cloudmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.List;

abstract public class BaseStatusFragment extends AbstractTrackListFragment {

    /**
     * Forwards only intents with a non-blank action; this receiver is registered for the
     * queue-change and job-fired actions.
     */
    protected BroadcastReceiver queueReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !StringUtils.isBlank(intent.getAction()))
                onQueueBroadcast(context, intent);
        }
    };
    /**
     * Applies the same blank-action guard, here for the new-post and state-change actions.
     */
    protected BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !StringUtils.isBlank(intent.getAction()))
                handlePostStatusBroadcast(context, intent);
        }
    };

    /**
     * Scans from the end, so the matching entry with the highest index is the one changed. The
     * loop breaks after the first match, so at most one entry is touched and the adapter is
     * refreshed once. If nothing matches, the list and the adapter are left untouched.
     */
    private void updateTrackState(List<UserTrack> trackList, int trackState, UserTrack newStatus,
            String uuid) {
        if (trackList == null || trackList.size() == 0)
            return;

        for (int idx = trackList.size() - 1; idx >= 0; idx--) {
            UserTrack track = trackList.get(idx);

            if (track != null && uuid.equals(track.getUuid())) {
                // State 3: the post finished, so the pending entry is replaced by the published one
                if (trackState == 3 && newStatus != null) {
                    // The published track takes the pending entry's slot, so its position in the
                    // list is kept.
                    trackList.set(idx, newStatus.clone());

                    if (newStatus != null) {
                        LogWriter.logWithArgs("pubevent", new Object[] {"id",
                                newStatus.getId() + ""});
                    }
                } else {
                    // Covers every other state, and also state 3 when the intent carried no
                    // new_status; in that case only the state number is written onto the existing
                    // entry.
                    track.setTrackState(trackState);
                }

                refreshAdapter();
                break;
            }
        }
    }

    /**
     * Actions are compared ignoring case. For a state change, new_status is read only when the
     * state is 3, so for any other state isTrackFiltered receives null; the default returns false
     * and the update goes ahead. A missing post_status_state reads as 0.
     */
    public void handlePostStatusBroadcast(Context context, Intent intent) {
        if ("com.netease.cloudmusic.action.POST_STATUS_STATE_CHANGE".equalsIgnoreCase(intent.getAction())) {
            String uuid = intent.getStringExtra("post_status_id");
            int trackState = intent.getIntExtra("post_status_state", 0);
            UserTrack newStatus = null;
            if (trackState == 3) {
                newStatus = (UserTrack) intent.getSerializableExtra("new_status");
            }
            if (!isTrackFiltered(newStatus)) {
                updateTrackState(getTrackList(), trackState, newStatus, uuid);
            }
        } else if ("com.netease.cloudmusic.action.POST_NEW_STATUS".equalsIgnoreCase(intent.getAction())) {
            // The instanceof check also rejects a missing extra, since null is never an instance.
            if (intent.getSerializableExtra("new_status") instanceof UserTrack) {
                final UserTrack newTrack = (UserTrack) intent.getSerializableExtra("new_status");
                if (!isTrackFiltered(newTrack)) {
                    int index = getInsertIndex();
                    getTrackList().add(index, newTrack);
                    // The toast is posted 300 ms later on a Handler bound to the calling thread's
                    // looper. It is skipped if pagerListView is null by then or the track's state
                    // is 4.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pagerListView != null && newTrack.getTrackState() != 4)
                                PlaybackDialogs.showToastResId(R.string.postTrackSuccess);
                        }
                    }, 300L);
                    refreshAdapter();
                }
            }
        }
    }

    public void onQueueBroadcast(Context context, Intent intent) {

    }

    /**
     * Position in getTrackList where a newly posted track is inserted; it has to lie within 0 to
     * size for List.add to accept it.
     */
    abstract int getInsertIndex();

    /**
     * Hook for subclasses; returning true drops the broadcast's track. It is also called with null
     * for state changes other than 3.
     */
    public boolean isTrackFiltered(UserTrack track) {
        return false;
    }

    @Override
    public void registerReceivers() {
        super.registerReceivers();
        // Without an activity, neither receiver is registered; the same check guards
        // unregistering.
        if (getActivity() != null) {
            IntentFilter statusFilter = new IntentFilter("com.netease.cloudmusic.action.POST_NEW_STATUS");
            statusFilter.addAction("com.netease.cloudmusic.action.POST_STATUS_STATE_CHANGE");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                    statusFilter);

            IntentFilter queueFilter = new IntentFilter("com.netease.cloudmusic.action.POST_STATUS_QUEUE_CHANGE");
            queueFilter.addAction("com.netease.cloudmusic.action.POST_STATUS_JOB_FIRED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(queueReceiver,
                    queueFilter);
        }
    }

    @Override
    public void unregisterReceivers() {
        super.unregisterReceivers();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(queueReceiver);
        }
    }
}
