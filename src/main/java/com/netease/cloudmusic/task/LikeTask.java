/*
 * Sends a like or unlike request for a resource described by a LikeType in the background. The
 * server's integer result goes to a callback on the main thread, and a success is broadcast
 * locally so that registered receivers can update. The LikeType constant carries the label, code
 * and id set through its setters and is passed whole to ApiClient.doLike, so callers fill it in
 * before starting the task with like or likeResource.
 */
package com.netease.cloudmusic.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;

public class LikeTask extends NeteaseAsyncTask<Void, Void, Integer> {
    public static interface LikeCallback {
        public void onLike(int result);
    }

    public static enum LikeType {
        LikeTrack, LikeComment, LikeProgram,LikeSubject, LikeConcert, UnLikeTrack, UnLikeProgram, UnLikeComment,UnlikeSubject,UnlikeConcert;

        private String label;
        private int code;
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        // a subject is named by its comment thread, as the other resources are by their label
        public void setId(String threadId) {
            this.label = threadId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }

    private LikeType likeType;
    private LikeCallback callback;

    public LikeTask(Context context, LikeType type, LikeCallback callback) {
        // super(context) passes no loading text, so no dialog appears while the request runs.
        super(context);
        this.likeType = type;
        this.callback = callback;
    }

    @Override
    protected Integer runInBackground(Void... params) {
        return ApiClient.getInstance().doLike(likeType);
    }

    @Override
    protected void onResult(Integer result) {
        // The broadcast and the toasts below run only when a callback was supplied; with a null
        // callback the result is dropped.
        if (callback != null) {
            callback.onLike(result);
            // 1: liked, 2: already liked, 3: failed
            switch (result) {
                case 1:
                    sendLikeBroadcast(likeType);
                    break;
                case 2:
                    PlaybackDialogs.showToastResId(R.string.alreadyLiked);
                    break;
                case 3:
                    PlaybackDialogs.showToastResId(R.string.likeFailed);
                    break;
                default:
                    break;
            }
        }
    }

    public static void like(Context context, LikeType type, LikeCallback callback) {
        new LikeTask(context, type, callback).start();
    }

    public static void likeResource(Context context, LikeType type, LikeCallback callback) {
        like(context, type, callback);
    }

    public static void sendLikeBroadcast(LikeType likeType) {
        Intent likeIntent = new Intent("com.netease.cloudmusic.action.LIKE");
        // The constant travels as a Serializable extra under optLikeType. The local broadcast
        // reaches only receivers registered with LocalBroadcastManager in this process.
        likeIntent.putExtra("optLikeType", likeType);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(likeIntent);
    }
}
