package com.zalrelor.uac.android.common.store;

import android.os.Bundle;

/**
 * Where the SDK keeps what a sign-in returns. Each save returns whether it was stored.
 */
public interface CredentialStore {

    boolean saveTkt(String appId, TktEntity entity);

    boolean saveRtkt(RtktEntity rtktInfo);

    boolean saveCredentials(String appId, String name, String value);

    boolean saveAccount(String appId, Bundle data);
}
