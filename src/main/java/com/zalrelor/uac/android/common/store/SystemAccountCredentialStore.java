package com.zalrelor.uac.android.common.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.zalrelor.uac.android.common.provider.AbstractCredentialStore;
import com.zalrelor.uac.android.common.util.UacLog;

/**
 * Keeps tickets as auth tokens of the system account of type {@value #ACCOUNT_TYPE}, when the
 * device has one; otherwise each save returns false.
 */
public class SystemAccountCredentialStore extends AbstractCredentialStore {
    public static final String ACCOUNT_TYPE = "com.zalrelor.uac";
    private static SystemAccountCredentialStore instance = null;
    private final Context context;

    private SystemAccountCredentialStore(Context context) {
        this.context = context;
    }

    public static synchronized CredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new SystemAccountCredentialStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public boolean saveTkt(String appId, TktEntity entity) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            if (entity == null || accounts.length == 0) {
                return false;
            }
            AccountManager.get(context).setAuthToken(accounts[0], appId + ".tkt", entity.getTkt());
            return true;
        } catch (Throwable e) {
            UacLog.warn("SysAccountStore", "[appId:" + appId + "] save tkt failed(Throwable)", e);
            return false;
        }
    }
}
