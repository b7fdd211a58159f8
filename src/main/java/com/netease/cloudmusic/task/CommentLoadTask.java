/*
 * Loads a page of comments, or runs a keyed comment update, in the background and routes the
 * single result code to a listener or a toast. The caller sets it up through chained setters, then
 * executes it with the paging cursor as the first parameter. doInBackground chooses the repository
 * call from the constructor mode and keeps any entry string the repository put into a PageValue.
 * It also broadcasts a comment count change when the result key is 1. onPostExecute reads the
 * first key of the returned map and dispatches on it; entry and target are used only for key 8.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class CommentLoadTask extends NeteaseAsyncTask<String, Object, Map<Integer, Comment>> {
    private long resourceId;

    /**
     * Set at construction: 1 loads by thread key, 3 loads with extraId, and any other value runs
     * updatePair.
     */
    private int mode;
    private String threadId, threadKey, entry;
    private CommentCallback listener;
    private int sortType;
    private long extraId;
    private Object target;

    public CommentLoadTask(Context context, BaseFragment fragment, int mode) {
        super(context, "");
        setFragment(fragment);
        this.mode = mode;
    }

    public CommentLoadTask setTarget(Object target) {
        this.target = target;
        return this;
    }

    /**
     * The thread id is the third colon-separated field of the key, so "a:b:123" yields "123"; a
     * key with fewer than three fields throws. A null key leaves threadId unchanged.
     */
    public CommentLoadTask setThreadKey(String key) {
        this.threadKey = key;
        if (threadKey != null) {
            threadId = threadKey.split(":")[2];
        }
        return this;
    }

    public CommentLoadTask setListener(CommentCallback listener) {
        this.listener = listener;
        return this;
    }

    public CommentLoadTask setThreadId(String threadId) {
        this.threadId = threadId;
        return this;
    }

    public CommentLoadTask setExtraId(long extraId) {
        this.extraId = extraId;
        return this;
    }

    public CommentLoadTask setResourceId(long resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    /**
     * Sets sortType and leaves the constructor mode as it was. The value goes to the repository as
     * the sort argument and to the count broadcast as the resource type.
     */
    public CommentLoadTask setMode(int mode) {
        sortType = mode;
        return this;
    }

    @Override
    protected Map<Integer, Comment> doInBackground(String... params) {
        // params[0] must be present; it is passed on unchanged as the paging cursor or the update
        // argument.
        String afterString = params[0];
        Map<Integer, Comment> ret;
        if (mode == 1) {
            PageValue value = new PageValue();
            ret = ApiClient.getRepository().getCommentsMapByKey(threadId, resourceId, sortType, afterString, value);
            // entry is overwritten only by a non-blank value, so an earlier entry survives a page
            // that returns none.
            if (StringUtils.isNotBlank(value.getEntry())) {
                entry = value.getEntry();
            }
        } else if (mode == 3) {
            PageValue value = new PageValue();
            ret = ApiClient.getRepository().getCommentsMap(threadId, resourceId, sortType, extraId, afterString, value);
            if (StringUtils.isNotBlank(value.getEntry())) {
                entry = value.getEntry();
            }
        } else {
            // In other modes the update's result code becomes the only key, with a null comment; a
            // key of 1 here passes null to onComment.
            ret = new HashMap<>();
            ret.put(ApiClient.getRepository().updatePair(threadKey, afterString), null);
        }

        // Key 1 triggers a +1 count change broadcast in every mode.
        if (ret.containsKey(1)) {
            broadcastCommentCountChange(1, threadId, resourceId, sortType);
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Map<Integer, Comment> map) {
        // the base closes the loading box it opened
        super.onPostExecute(map);
        // Only the first key is read, so the map needs at least one entry; an empty map throws.
        // Keys 1 and 5 go to the listener, 8 opens resource handling with target and entry, and 9
        // shows the offline dialog. Each other listed code shows its own toast, and any unlisted
        // code shows unknownErr.
        Integer key = map.keySet().iterator().next();
        if (key == 1) {
            if (listener != null) {
                listener.onComment(map.values().iterator().next());
            }
        } else if (key == 5) {
            if (listener != null) {
                listener.onEmpty();
            }
        } else if (key == 2) {
            PlaybackDialogs.showToastRes(context, R.string.commentNotFound);
        } else if (key == 3) {
            PlaybackDialogs.showToastRes(context, R.string.sysError);
        } else if (key == 7) {
            PlaybackDialogs.showToastRes(context, R.string.resourceNotFound);
        } else if (key == 6) {
            PlaybackDialogs.showToastRes(context, R.string.argsErr);
        } else if (key == 10) {
            PlaybackDialogs.showToastRes(context, R.string.commentNotAllow);
        } else if (key == 8) {
            PlaybackDialogs.handleResourceClick(context, target, 1, entry, 2);
        } else if (key == 9) {
            PlaybackDialogs.showOfflineStatusDialog(null, context);
        } else {
            PlaybackDialogs.showToastRes(context, R.string.unknownErr);
        }
    }

    public interface CommentCallback {
        void onComment(Comment comment);

        void onEmpty();
    }

    /**
     * Sends the same extras twice: first through LocalBroadcastManager with the
     * COMMENT_COUNT_CHANGE action, then as a copy with a second action through the application's
     * global sendBroadcast. Receivers registered system-wide for that second action therefore also
     * get it. A zero resourceId or resourceType is left out of the intent.
     */
    public static void broadcastCommentCountChange(int commentCountChangeNum, String commentThreadId, long resourceId, int resourceType) {
        Intent intent = new Intent("com.netease.cloudmusic.action.COMMENT_COUNT_CHANGE");
        intent.putExtra("commentCountChangeNum", commentCountChangeNum);
        intent.putExtra("commentThreadId", commentThreadId);
        if (resourceId != 0) {
            intent.putExtra("resourceId", resourceId);
        }
        if(resourceType != 0){
            intent.putExtra("resourceType", resourceType);
        }
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);

        Intent intentForPlayService = new Intent(intent);
        intentForPlayService.setAction("com.netease.cloudmusic.action.COMMENT_COUNT_ChANGE_FOR_PLAYSERVICE");
        NeteaseMusicApplication.getInstance().sendBroadcast(intentForPlayService);
    }
}
