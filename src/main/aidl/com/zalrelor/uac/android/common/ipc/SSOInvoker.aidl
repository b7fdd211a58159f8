package com.zalrelor.uac.android.common.ipc;

import android.os.Bundle;
import com.zalrelor.uac.android.common.ipc.OnInvokeListener;

// The remote interface of the system account (SSO) service, bound with the action
// com.zalrelor.uac.ACCESS_SSO.
interface SSOInvoker {
    int getVersion();
    void invoke(String method, in Bundle input, OnInvokeListener listener);
}
