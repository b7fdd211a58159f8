/*
 * Sends a school id and coordinates to the server through ApiClient.updateLocation. On 200, if a
 * profile was passed to execute, a clone becomes the session profile and a type 11 message carries
 * the original. On the main thread, 200 calls the success callback, and 500 calls the optional
 * failure callback and toasts; any other code does nothing. Thrown errors are swallowed.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class UpdateLocationTask extends NeteaseAsyncTask<Profile, Void, Integer> {
    private SuccessCallback successCallback;
    private long schoolId;
    /**
     * Stored as lat and lng but passed to updateLocation in the order lng, lat.
     */
    private double lat, lng;
    private FailureCallback failureCallback;

    public UpdateLocationTask(Context context, long schoolId, double lat, double lng, SuccessCallback successCallback) {
        super(context);
        this.successCallback = successCallback;
        this.schoolId = schoolId;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * The only difference from the first constructor is failureCallback, which the first leaves
     * null.
     */
    public UpdateLocationTask(Context context, long schoolId, double lat, double lng, SuccessCallback successCallback, FailureCallback failureCallback) {
        super(context);
        this.successCallback = successCallback;
        this.schoolId = schoolId;
        this.lat = lat;
        this.lng = lng;
        this.failureCallback = failureCallback;
    }

    @Override
    protected Integer realDoInBackground(Profile... params) {
        // The profile is optional: with no parameters the server call still runs, but the session
        // and message step is skipped.
        Profile profile = params.length == 0 ? null : params[0];
        int result = ApiClient.getInstance().updateLocation(schoolId, lng, lat);
        // 更新session中的profile并发送消息
        if (result == 200 && profile != null) {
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
            // successCallback is used without a null check, so it must be non-null whenever 200 is
            // possible.
            successCallback.onComplete();

        } else if (result == 500) {
            // The failure callback runs before the toast.
            if (failureCallback != null)
                failureCallback.onComplete();
            PlaybackDialogs.showToastRes(context, R.string.updateSchoolInfoFail);
        }
    }

    @Override
    protected void onError2(Throwable e) {
    }

    public interface SuccessCallback {
        void onComplete();
    }

    public interface FailureCallback {
        void onComplete();
    }

    /** doExecute under the name the profile edit page calls. */
    public void updateLocation(Profile... profiles) {
        doExecute(profiles);
    }
}
