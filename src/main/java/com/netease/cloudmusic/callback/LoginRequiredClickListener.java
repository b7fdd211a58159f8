/*
 * Click listener that calls the subclass's onValidClick only when
 * PlaybackDialogs.checkNetworkBlocked returns false. If the login flag is set and a login is
 * needed, it opens LoginActivity instead. A blocked network drops the click here.
 */
package com.netease.cloudmusic.callback;

import android.view.View;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public abstract class LoginRequiredClickListener implements View.OnClickListener {
    private boolean loginRequired;

    /**
     * The no-argument constructor leaves loginRequired false, so the login check is skipped.
     */
    public LoginRequiredClickListener() {
    }

    public LoginRequiredClickListener(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    @Override
    public void onClick(View view) {
        if (!PlaybackDialogs.checkNetworkBlocked(view.getContext())) {
            if (this.loginRequired && NeteaseMusicUtils.needsLogin())
                LoginActivity.start(view.getContext());
             else
                onValidClick(view);
        }
    }

    protected abstract void onValidClick(View view);
}
