package com.netease.cloudmusic.module.account;

import android.content.Intent;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.session.SessionManager;

/**
 * Changes of the account's state: kept in the session, and the screens are told to refresh the user's information.
 */
public class AccountStateManager {
    private static AccountStateManager instance;

    public static synchronized AccountStateManager getInstance() {
        if (instance == null) {
            instance = new AccountStateManager();
        }
        return instance;
    }

    /** The guest login is done */
    public void onAnonymousLogin() {
        SessionManager.getInstance().setAccountState(AppConstants.AccountState.ANONYMOUS);
        Intent intent = new Intent(AppConstants.ACTION_DATA_CHANGED);
        intent.putExtra("type", 1);
        NeteaseMusicApplication.getInstance().sendBroadcast(intent);
    }
}
