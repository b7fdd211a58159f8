package com.zalrelor.uac.android.api;

import java.util.concurrent.TimeUnit;

/**
 * The pending result of an account call, for callers that wait instead of taking a callback.
 */
public interface ApiFuture<T> {

    boolean isDone();

    /** Waits up to the timeout; null when the call failed, was cancelled or hasn't ended. */
    T getResult(long timeout, TimeUnit unit) throws InterruptedException;

    /** The error of a failed call, or null. */
    ApiError getError();
}
