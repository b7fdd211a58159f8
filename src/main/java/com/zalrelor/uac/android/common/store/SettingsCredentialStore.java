package com.zalrelor.uac.android.common.store;

import android.content.Context;

import com.zalrelor.uac.android.common.provider.AbstractCredentialStore;
import com.zalrelor.uac.android.common.util.SettingsUtils;

/**
 * Shares credentials with the other apps of the account system through system settings, under
 * "uac.&lt;appId&gt;.&lt;name&gt;". Writing them needs the WRITE_SETTINGS permission; without it
 * each save returns false.
 */
public class SettingsCredentialStore extends AbstractCredentialStore {
    private static SettingsCredentialStore instance = null;
    private final Context context;

    private SettingsCredentialStore(Context context) {
        this.context = context;
    }

    public static synchronized CredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsCredentialStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public boolean saveTkt(String appId, TktEntity entity) {
        return entity != null && saveCredentials(appId, "user.tkt", entity.toString());
    }

    @Override
    public boolean saveCredentials(String appId, String name, String value) {
        return SettingsUtils.putSetting(context, "uac." + appId + "." + name, value);
    }
}
