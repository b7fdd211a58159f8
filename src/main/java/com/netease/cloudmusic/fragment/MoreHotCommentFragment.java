/*
 * Shows a resource's hot comments, loading 30 per page through the comment API. It reads the share
 * flag and resource from arguments and keeps the activity title in step with the total count.
 * Playable songs and MVs decide through canDismissOnTouch whether a touch may dismiss.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;

import java.util.ArrayList;
import java.util.List;

public class MoreHotCommentFragment extends AbstractCommentFragment {
    /**
     * Read from arguments with -1 as the default. Only the value 1 makes comments shareable.
     */
    private int canCommentShare;

    @Override
    protected void setupAdapter() {
        getActivity().setTitle(R.string.hotComment);
    }

    @Override
    protected void onDataPrepared() {
    }

    @Override
    protected void clearData() {
    }

    @Override
    protected void readArguments(Bundle arguments) {
        canCommentShare = arguments.getInt("can_comment_share", -1);
        resObj = arguments.getSerializable("resource");
    }

    @Override
    protected void prepareLoad() {
    }

    /**
     * Returns false when there is no resource. For type 4 or 5 it also returns false if the
     * resource is not a MusicInfo or MV respectively, or if the tryPlay call returns true.
     */
    @Override
    protected boolean canDismissOnTouch() {
        if (resObj == null) {
            return false;
        }
        if (resourceType == 4) {
            if (!(resObj instanceof MusicInfo) || PlaybackDialogs.tryPlayMusic((MusicInfo) resObj, getActivity(), 2)) {
                return false;
            }
        } else if (resourceType == 5) {
            if (!(resObj instanceof MV) || PlaybackDialogs.tryPlayMv((MV) resObj, getActivity(), 2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isShareable() {
        return canCommentShare == 1;
    }

    @Override
    protected boolean isInputAlwaysVisible() {
        return false;
    }

    @Override
    protected List<CommentListEntry> loadComments() {
        // pageValue is passed into the fetch and read straight after as the hot-comment count.
        ArrayList<Comment> comments = ApiClient.getApi().fetchComments(threadId, 30, loadOffset, pageValue);
        adapter.setHotCount(pageValue.getIntValue());
        adapter.setSource(resourceType, resourceId);
        ArrayList<CommentListEntry> targetList = new ArrayList<CommentListEntry>();
        // A null result gives an empty list.
        if (comments != null) {
            targetList.addAll(buildMentionText(comments));
        }
        return targetList;
    }

    @Override
    protected void updateCommentCount(int total) {
        adapter.setLatestCount(total);
        Activity activity = getActivity();
        // The title is set only while the fragment is still attached to a live activity.
        if (activity != null && !activity.isFinishing() && isAdded()) {
            if (total > 0) {
                activity.setTitle(getString(R.string.hotCommentWithCount, total));
            } else {
                activity.setTitle(getString(R.string.hotComment));
            }
        }
    }

    @Override
    protected boolean shouldRefreshList() {
        return false;
    }
}
