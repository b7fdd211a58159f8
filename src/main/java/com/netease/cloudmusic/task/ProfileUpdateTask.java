/*
 * Submits the edited profile fields (nickname, formatted signature, gender, province, city and
 * birthday) through ApiClient.addSongToPlaylist, which also fills pageValue. On 200 the session
 * profile is replaced by a clone and a type 11 message carries the submitted profile. On the main
 * thread, success calls the callback and toasts any points gained, and 505 reports a duplicated
 * nickname. Errors are swallowed.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class ProfileUpdateTask extends NeteaseAsyncTask<Profile, Void, Integer> {
    private ProfileUpdateCallback callback;

    /**
     * Filled by the API call on the worker thread and read in realOnPostExecute, so each instance
     * is good for one execution.
     */
    private PageValue pageValue = new PageValue();

    public ProfileUpdateTask(Context context, ProfileUpdateCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected Integer realDoInBackground(Profile... params) {
        Profile profile = params[0];
        int result = ApiClient.getInstance().addSongToPlaylist(profile.getNickname(),
                NeteaseMusicUtils.formatText(profile.getSignature()),
                profile.getGender(),
                profile.getProvince(),
                profile.getCity(),
                profile.getBirthday(),
                pageValue);
        // 更新session中的profile并发送消息
        if (result == 200) {
            // The session receives a clone, while the message carries the caller's own instance.
            SessionManager.getInstance().setProfile(profile.clone());
            NeteaseMusicUtils.sendMessage(
                    NeteaseMusicApplication.getInstance(), 1,
                    11, profile);
        }
        return result;
    }

    @Override
    protected void realOnPostExecute(Integer result) {
        if (result == 200) {
            // callback is used without a null check, so the constructor must get a non-null one if
            // a 200 result is possible.
            callback.onComplete();
            // The points toast appears only for a positive value; for example 5 gives a toast with
            // 5 formatted in.
            if (pageValue.getIntValue() > 0) {
                PlaybackDialogs.showToastMessage(context.getString(
                        R.string.completeProfileModifiedPointIncrease, pageValue.getIntValue()));
            }
        } else if (result == 505) {
            PlaybackDialogs.showToastRes(context, R.string.nicknameDuplicated);
        }
    }

    @Override
    protected void onError2(Throwable e) {
    }

    public interface ProfileUpdateCallback {
        void onComplete();
    }

    /** doExecute under the name the profile edit page calls. */
    public void updateProfile(Profile... profiles) {
        doExecute(profiles);
    }
}
