/*
 * Serves one account call both as a future and as the callback that the call reports to. finish
 * records the first outcome under the object's lock and opens the latch, which wakes waiters in
 * getResult. deliver then hands the same outcome to the caller's callback, outside the lock. A
 * cancel stores neither a result nor an error, so afterwards both getters return null.
 */
package com.zalrelor.uac.android.api;

import android.os.Bundle;
import android.os.Handler;

import com.zalrelor.uac.android.common.util.UacLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Takes the first outcome of a call, keeps it for getResult, and passes it to the caller's
 * callback: on the handler's thread when one is given, else on the reporting thread. Later
 * outcomes are ignored.
 */
public class ApiFutureImpl<T extends Bundle> implements ApiFuture<T>, ApiCallback<T> {
    private final String logPrefix;
    private final Handler handler;
    private final ApiCallback<T> callback;
    /**
     * Starts at a count of 1 and is opened once, by the first outcome; isDone reads this count, so
     * once true it never goes back to false.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private ApiError error;

    public ApiFutureImpl(String logPrefix, Handler handler, ApiCallback<T> callback) {
        this.logPrefix = logPrefix;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T getResult(long timeout, TimeUnit unit) throws InterruptedException {
        // The return value of await is ignored: after a timeout this still returns the current
        // result, which is null while the call is pending.
        done.await(timeout, unit);
        synchronized (this) {
            return result;
        }
    }

    @Override
    public synchronized ApiError getError() {
        return error;
    }

    /**
     * The check and the writes share the lock, so of two outcomes reported at once exactly one
     * returns true. The latch opens before the callback runs, so getResult can return before the
     * caller's callback is called.
     */
    private synchronized boolean finish(T data, ApiError err) {
        if (isDone()) {
            UacLog.warn("ApiFuture", logPrefix + " already done, outcome dropped");
            return false;
        }
        result = data;
        error = err;
        done.countDown();
        return true;
    }

    @Override
    public void onSuccess(final T data) {
        if (finish(data, null)) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(data);
                }
            });
        }
    }

    @Override
    public void onError(final ApiError err) {
        if (finish(null, err)) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    callback.onError(err);
                }
            });
        }
    }

    @Override
    public void onCancel() {
        if (finish(null, null)) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
        }
    }

    public void notifyError(ApiError err) {
        onError(err);
    }

    private void deliver(final Runnable call) {
        // With no callback, the outcome is only kept for the getters.
        if (callback == null) {
            return;
        }
        Runnable safe = new Runnable() {
            @Override
            public void run() {
                // A throwing callback is logged and swallowed, so it can't break the reporting
                // thread or the handler's looper.
                try {
                    call.run();
                } catch (Throwable e) {
                    UacLog.error("ApiFuture", logPrefix + " callback failed(Throwable)", e);
                }
            }
        };
        // With a handler, the callback runs later on the handler's thread; without one, it runs
        // now on whichever thread reported the outcome.
        if (handler != null) {
            handler.post(safe);
        } else {
            safe.run();
        }
    }
}
