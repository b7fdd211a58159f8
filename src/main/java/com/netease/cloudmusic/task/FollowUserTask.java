/*
 * Toggles following a user. The profile's current isFollowing flag picks the call: getLevel when
 * already following, getCountById otherwise. A result of 1 or 7 counts as success: the session
 * follow count is adjusted, the profile's flag is flipped, and a message carrying the profile is
 * sent. On the main thread the toast is chosen from the flipped flag and the callback learns
 * whether anything changed, so the background flip has to happen before realOnPostExecute.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class FollowUserTask extends NeteaseAsyncTask<Long, Void, Integer> {
    private FollowCallback callback;
    private Profile profile;

    public FollowUserTask(Context context, Profile profile, FollowCallback callback) {
        super(context);
        this.profile = profile;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the thread that starts the task, so this renames that thread and
        // not the background worker.
        Thread.currentThread().setName(FollowUserTask.class.getName());
        super.onPreExecute();
    }

    @Override
    protected Integer realDoInBackground(Long... params) {
        int result;
        if (profile.isFollowing()) {
            result = ApiClient.getInstance().getLevel(params[0]);
        } else {
            result = ApiClient.getInstance().getCountById(params[0]);
        }

        // 已经关注 － 取消关注 OR 关注 － 互相关注
        if (result == 1
                || result == 7) {
            if (profile.isFollowing()) {
                // 已经关注，取消关注要更新全局状态
                SessionManager.getInstance().getProfile().setFollows(
                        SessionManager.getInstance().getProfile().getFollows() > 0 ?
                                SessionManager.getInstance().getProfile().getFollows() - 1 : 0);
            } else {
                // 关注要更新全局状态
                SessionManager.getInstance().getProfile().setFollows(
                        SessionManager.getInstance().getProfile().getFollows() + 1);
            }
            // realOnPostExecute relies on this flip: after it, a false flag means an unfollow just
            // succeeded.
            profile.setFollowing(!profile.isFollowing());
            NeteaseMusicUtils.sendMessage(
                    context,
                    1,
                    1,
                    profile);
        }
        return result;

    }

    @Override
    protected void realOnPostExecute(Integer result) {
        boolean doAnything = false;
        int prompt = R.string.addFollowSuc;

        if (result == 1
                || result == 7) {
            // 操作成功，可能是取消关注，可能是关注或者互相关注
            doAnything = true;
            // Following again after the flip means a follow succeeded; the default addFollowSuc
            // prompt stays.
            if (!profile.isFollowing()) {
                prompt = R.string.cancelFollowScu;
            } else {
                // 新用户第一次尝试关注某用户
                if (!AppPreferences.getPreferences().getBoolean(
                        "firstFollowUser", false)) {
                    AppPreferences.getPreferences().edit().putBoolean(
                            "firstFollowUser", true).commit();
                }
            }
        } else {
            // Code 9 gets its own blacklist toast; any other failure gets operatFail, and the
            // callback receives false.
            prompt = result == 9 ? R.string.addFollowFailDueToBlack : R.string.operatFail;
        }
        PlaybackDialogs.showToastRes(context, prompt);
        if (callback != null) {
            callback.onResult(doAnything);
        }
    }

    @Override
    protected void onError2(Throwable e) {
        // No toast is shown on a thrown error, only the false result.
        if (callback != null) {
            callback.onResult(false);
        }
    }

    public interface FollowCallback {
        void onResult(boolean success);
    }

    /** OnFollowListener: the name SimilarRecommendActivity gives FollowCallback. */
    public interface OnFollowListener extends FollowCallback {}

    /** toggleFollow: the name SimilarRecommendActivity calls doExecute by. */
    public void toggleFollow(Long... ids) {
        doExecute(ids);
    }
}
