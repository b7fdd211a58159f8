package com.netease.cloudmusic.module.account;

import android.content.Intent;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.session.SessionManager;

/**
 * 账号状态的变化: 记入会话并通知各界面刷新用户信息.
 */
public class AccountStateManager {
    private static AccountStateManager instance;

    public static synchronized AccountStateManager getInstance() {
        if (instance == null) {
            instance = new AccountStateManager();
        }
        return instance;
    }

    /** 游客登录完成 */
    public void onAnonymousLogin() {
        SessionManager.getInstance().setAccountState(AppConstants.AccountState.ANONYMOUS);
        Intent intent = new Intent(AppConstants.ACTION_DATA_CHANGED);
        intent.putExtra("type", 1);
        NeteaseMusicApplication.getInstance().sendBroadcast(intent);
    }
}
