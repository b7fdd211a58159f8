package com.zalrelor.uac.android.api;

import android.os.Bundle;

/**
 * Result of an account call: exactly one of the three is called.
 */
public interface ApiCallback<T extends Bundle> {

    void onSuccess(T data);

    void onError(ApiError error);

    void onCancel();
}
