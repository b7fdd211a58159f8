package com.zalrelor.uac.android.common.ipc;

import android.os.Bundle;

// Answer of the SSO account service to one invoke: a result, an error, or onComplete when the
// user closed the request without either.
interface OnInvokeListener {
    void onResult(in Bundle result);
    void onError(int code, String descp);
    void onComplete();
}
