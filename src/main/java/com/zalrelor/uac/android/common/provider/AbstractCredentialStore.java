package com.zalrelor.uac.android.common.provider;

import android.os.Bundle;

import com.zalrelor.uac.android.common.store.CredentialStore;
import com.zalrelor.uac.android.common.store.RtktEntity;
import com.zalrelor.uac.android.common.store.TktEntity;
import com.zalrelor.uac.android.common.util.UacLog;

/**
 * A store that keeps none of the kinds it doesn't override: each such save is logged and fails.
 */
public abstract class AbstractCredentialStore implements CredentialStore {

    @Override
    public boolean saveTkt(String appId, TktEntity entity) {
        return unsupported("saveTkt");
    }

    @Override
    public boolean saveRtkt(RtktEntity rtktInfo) {
        return unsupported("saveRtkt");
    }

    @Override
    public boolean saveCredentials(String appId, String name, String value) {
        return unsupported("saveCredentials");
    }

    @Override
    public boolean saveAccount(String appId, Bundle data) {
        return unsupported("saveAccount");
    }

    private boolean unsupported(String method) {
        UacLog.warn(getClass().getSimpleName(), "[method:" + method + "] unsupported");
        return false;
    }
}
