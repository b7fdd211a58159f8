/*
 * Fetches a user profile for the id passed to start, showing a dialog meanwhile, and hands the
 * profile to a callback.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;

public class ProfileTask extends NeteaseAsyncTask<Long, Void, Profile> {
    public static interface ProfileCallback {
        public void onProfile(Profile profile);
    }

    private ProfileCallback listener;

    public ProfileTask(Context context, ProfileCallback listener) {
        // An empty string is non-null loading text, so the loading dialog is shown, with empty
        // text.
        super(context, "");
        this.listener = listener;
    }

    @Override
    protected Profile runInBackground(Long... id) {
        return ApiClient.getInstance().getProfile(id[0]);
    }

    @Override
    protected void onError2(Throwable e) {
        // Overridden without super, so onError and onTaskError do not run. showError has already
        // shown its toast, and a RedirectActivity context is closed.
        if (context != null && context instanceof RedirectActivity) {
            ((RedirectActivity) context).finish();
        }
    }

    @Override
    protected void onResult(Profile profile) {
        if (listener != null) {
            listener.onProfile(profile);
        }
    }

}
