/*
 * Keeps a list of user tracks, shown through a TrackAdapter, in step with events raised elsewhere
 * in the app. Comment-count, like, forward, delete or resend, and follow broadcasts each edit the
 * matching UserTrack objects in place and set dataChanged. Each receiver then calls
 * notifyIfDataChanged, which refreshes the adapter once and clears the flag, so several edits in
 * one broadcast cost one redraw. Receivers are registered in onCreate and removed in onDestroy.
 * Refreshes asked for while the fragment is stopped are deferred through refreshPending and
 * replayed by onResume.
 */
package com.netease.cloudmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.adapter.TrackAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.module.poststatus.PostStatusManager;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractTrackListFragment extends BaseFragment {

    protected PagerListView pagerListView;

    /**
     * Starts true, so a refresh requested before the first onResume is deferred; onResume sets it
     * false and onStop sets it true again.
     */
    protected boolean stopped2 = true;
    /**
     * Set when notifyAdapter runs while stopped; the forced notify from onResume redraws only if
     * this is set, and any notify that reaches a non-null adapter clears it.
     */
    protected boolean refreshPending = false;

    /**
     * Set by any receiver, by onUserProfileChanged or by removeTrack once a track was touched, and
     * cleared by notifyIfDataChanged after it refreshes.
     */
    boolean dataChanged = false;

    /**
     * While this is null, getTrackList yields a fresh empty list, so the receivers find nothing to
     * edit.
     */
    protected TrackAdapter adapter = null;

    protected BroadcastReceiver commentCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // changeNum may be negative; with no extra it is 0, which still marks matching tracks
            // as changed.
            int changeNum = intent.getIntExtra("commentCountChangeNum", 0);
            String threadId = intent.getStringExtra("commentThreadId");
            for(UserTrack track : getTrackList()) {
                // A missing thread id in the intent never matches, because equals(null) is false.
                if(track != null && track.getCommentThreadId() != null && track.getCommentThreadId().equals(threadId)) {
                    dataChanged = true;
                    track.setCommentCount(track.getCommentCount() + changeNum);
                    // The count is clamped at zero: a count of 2 with changeNum -3 gives -1, which
                    // is stored as 0.
                    if(track.getCommentCount() < 0) {
                        track.setCommentCount(0);
                    }
                }
            }
            notifyIfDataChanged();
        }
    };

    protected BroadcastReceiver userFollowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            int type = intent.getIntExtra("type", -1);
            int action = intent.getIntExtra("action", -1);
            // Only the type 1 / action 1 pair is handled; every other combination returns without
            // a refresh.
            if(type == 1 && action == 1) {
                Profile profile = (Profile)intent.getSerializableExtra("object");
                if(profile != null) {
                    long userId = profile.getUserId();
                    boolean isFollowing = profile.isFollowing();
                    for(UserTrack track : getTrackList()) {
                        // A userId of 0 is skipped, so it never matches tracks whose user id is
                        // also 0.
                        if(track != null && track.getUser() != null && userId != 0 && track.getUser().getUserId() == userId) {
                            track.getUser().setFollowing(isFollowing);
                            dataChanged = true;
                        }
                    }

                    notifyIfDataChanged();
                }
            }
        }
    };

    protected BroadcastReceiver optTrackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            UserTrack track = (UserTrack)intent.getSerializableExtra("OptTrack");
            if(track == null) {
                return;
            }
            long trackId = track.getId();
            String trackUuid = track.getUuid();
            intent.getIntExtra("OptTrackResult", -1);
            int type = intent.getIntExtra("OptTrackType", -1);

            // Removal-type results drop the track from the list by uuid or id. Resend results move
            // or restamp it and ask PostStatusManager to post it again.
            switch(type) {
                case TrackAdapter.TrackOptTask.OP_DISLIKE:
                case TrackAdapter.TrackOptTask.OP_CLOSE_ACTIVITY:
                case TrackAdapter.TrackOptTask.OP_DELETE:
                case TrackAdapter.TrackOptTask.OP_DELETE_FAILED:
                    removeTrack(trackUuid, trackId);
                    notifyIfDataChanged();
                    break;
                case TrackAdapter.TrackOptTask.OP_RESEND:
                case TrackAdapter.TrackOptTask.OP_CHECKIN_RESEND:
                    // On a FriendTrackFragment, an OP_RESEND track is removed, stamped with the
                    // current time, put back at index 0 and scrolled to. On a UserTrackFragment,
                    // an OP_CHECKIN_RESEND track is removed and restamped but not re-added. Other
                    // pairings leave the list alone, but the resend below still runs for both
                    // resend types.
                    if(type == TrackAdapter.TrackOptTask.OP_RESEND && AbstractTrackListFragment.this instanceof FriendTrackFragment) {
                        removeTrack(trackUuid, trackId);
                        track.setShowTime(System.currentTimeMillis());
                        getTrackList().add(0, track);
                        notifyIfDataChanged();
                        pagerListView.smoothScrollToPosition(0);
                    } else if(type == TrackAdapter.TrackOptTask.OP_CHECKIN_RESEND && AbstractTrackListFragment.this instanceof UserTrackFragment) {
                        removeTrack(trackUuid, trackId);
                        track.setShowTime(System.currentTimeMillis());
                        notifyIfDataChanged();
                    }

                    PostStatusManager.getInstance().resend(track.getUuid());
                    break;
                default:
                    break;
            }
        }
    };

    protected BroadcastReceiver likeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                LikeTask.LikeType type = (LikeTask.LikeType)intent.getSerializableExtra("optLikeType");
                // The label holds the comment thread id used to find the track; a missing type or
                // a blank label ends the handler with no refresh.
                if(type == null || StringUtils.isBlank(type.getLabel())) {
                    return;
                }
                String threadId = type.getLabel();

                if(type == LikeTask.LikeType.LikeTrack || type == LikeTask.LikeType.UnLikeTrack) {
                    for(UserTrack track : getTrackList()) {
                        if(track != null && track.getCommentThreadId() != null && track.getCommentThreadId().equals(threadId)) {
                            // The count moves only when the new state differs from the stored one.
                            // An unliked track with a count of 5 becomes liked with 6, and a
                            // second LikeTrack leaves it at 6.
                            boolean idDoILIkeChange = false;
                            if(type == LikeTask.LikeType.LikeTrack && !track.isDoILiked()) {
                                idDoILIkeChange = true;
                            }
                            if(type == LikeTask.LikeType.UnLikeTrack && track.isDoILiked()) {
                                idDoILIkeChange = true;
                            }

                            if(idDoILIkeChange) {
                                // An unlike never takes the count below zero: a count of 0 stays
                                // 0.
                                track.setLikedCount(
                                        type == LikeTask.LikeType.LikeTrack ? track.getLikedCount() + 1 : (track.getLikedCount() - 1 < 0 ? 0 : track.getLikedCount() - 1));
                                track.setDoILiked(type == LikeTask.LikeType.LikeTrack);
                            }
                            // This is set even when the like state already matched, so a matching
                            // track always triggers one refresh.
                            dataChanged = true;
                        }
                    }
                } else if(type == LikeTask.LikeType.LikeComment || type == LikeTask.LikeType.UnLikeComment) {
                    for(UserTrack track : getTrackList()) {
                        if(track != null && track.getType() == UserTrack.TYPE.TYPE_RCMD_COMMENT && track.getComment() != null) {
                            // Comment likes are matched by the comment id carried in the type, not
                            // by thread id, and only on recommended-comment tracks.
                            if(type.getId() == track.getComment().getCommentId()) {
                                // a comment like event toggles the current like state
                                boolean isDoILiked = !track.isDoILiked();
                                // The count follows the toggled state, with the same floor at zero
                                // as track likes.
                                track.setLikedCount(
                                        isDoILiked ? track.getLikedCount() + 1 : (track.getLikedCount() - 1 < 0 ? 0 : track.getLikedCount() - 1));
                                track.setDoILiked(isDoILiked);
                                dataChanged = true;
                            }
                        }
                    }
                }

                // Runs for every non-null intent that passed the label check, including other like
                // types; it refreshes only if some track changed.
                notifyIfDataChanged();
            }
        }
    };

    protected BroadcastReceiver forwardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long trackId = intent.getLongExtra("trackId", 0);
            // A missing or non-positive trackId is ignored; each track with that id gets one more
            // forward.
            if(trackId > 0) {
                for(UserTrack track : getTrackList()) {
                    if(track != null && track.getId() == trackId) {
                        track.setForwardCount(track.getForwardCount() + 1);
                        dataChanged = true;
                    }
                }

                notifyIfDataChanged();
            }
        }
    };

    /**
     * Copies the alias from the given profile onto every listed track by that user; a null profile
     * or a userId of 0 changes nothing.
     */
    public void onUserProfileChanged(Profile userProfile) {
        if(userProfile != null) {
            long userId = userProfile.getUserId();
            for(UserTrack track : getTrackList()) {
                if(track != null && track.getUser() != null && userId != 0 && track.getUser().getUserId() == userId) {
                    track.getUser().setAlias(userProfile.getAlias());
                    dataChanged = true;
                }
            }

            notifyIfDataChanged();
        }
    }

    //删除指定trackId下的动态
    private void removeTrack(String trackUuid, long trackId) {
        // The iterator lets tracks be removed while walking the adapter's own list. A track
        // matches if its uuid equals a non-blank trackUuid or its id equals a non-zero trackId,
        // and every match is removed, not just the first. A blank uuid together with id 0 removes
        // nothing.
        for(Iterator<UserTrack> iterator = getTrackList().iterator(); iterator.hasNext();) {
            UserTrack userTrack = iterator.next();
            if(userTrack != null && ((StringUtils.isNotBlank(trackUuid) && trackUuid.equals(userTrack.getUuid())) || (trackId != 0 && trackId == userTrack.getId()))) { // NOSONAR
                iterator.remove();
                dataChanged = true;
            }
        }
    }

    public List<UserTrack> getTrackList() {
        // Returns the adapter's live item list, so edits made through it change what the adapter
        // shows; without an adapter, the list returned is discarded after use.
        return adapter != null ? adapter.getItems() : new ArrayList<UserTrack>();
    }

    public void refreshTrackList() {
        refreshAdapter();
    }

    /** refreshTrackList under the name the friends' tracks page calls. */
    public void notifyListChanged() {
        refreshTrackList();
    }

    /**
     * Refreshes at most once per batch of edits and then resets the flag. If the list ends up
     * empty and the list view has an empty toast, the empty-track message is shown.
     */
    public void notifyIfDataChanged() {
        if (dataChanged) {
            refreshTrackList();
            dataChanged = false;
            if(adapter.isEmpty() && pagerListView.getEmptyToast() != null) {
                pagerListView.showEmptyResource(R.string.userTrackEmptyMsg);
            }
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so receivers keep editing tracks while the
        // fragment is stopped; the redraw for those edits waits in refreshPending.
        registerReceivers();
    }

    public void registerReceivers() {
        // Nothing is registered without an activity. Four actions go through LocalBroadcastManager
        // and stay in-process, while the follow-change action is registered on the activity as an
        // ordinary receiver.
        if (this.getActivity() != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(forwardReceiver, new IntentFilter("com.netease.cloudmusic.action.FORWARD"));
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(optTrackReceiver, new IntentFilter("com.netease.cloudmusic.action.OPT_TRACK"));
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(likeReceiver, new IntentFilter("com.netease.cloudmusic.action.LIKE"));
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(commentCountReceiver, new IntentFilter("com.netease.cloudmusic.action.COMMENT_COUNT_CHANGE"));
            this.getActivity().registerReceiver(userFollowReceiver, new IntentFilter(AppConstants.ACTION_USER_FOLLOW_CHANGED));
        }
    }

    /**
     * Each receiver is removed from the same registry registerReceivers added it to.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(commentCountReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(likeReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(optTrackReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(forwardReceiver);
        this.getActivity().unregisterReceiver(userFollowReceiver);
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.stopped2 = false;
        // A forced notify, so it redraws only if a refresh was deferred while stopped.
        notifyAdapter(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.stopped2 = true;
    }

    /**
     * With force false, the adapter is always notified while running; with force true, only a
     * pending refresh is replayed. While stopped, neither case redraws, and the request is kept in
     * refreshPending.
     */
    protected void notifyAdapter(boolean force) {
        if(stopped2) {
            refreshPending = true;
        } else {
            if (adapter != null) {
                if (force) {
                    if (refreshPending) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
                refreshPending = false;
            }
        }

    }

    protected void refreshAdapter() {
        notifyAdapter(false);
    }
}
