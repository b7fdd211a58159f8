/*
 * Calls a separate single sign-on service over Binder IPC, using the process-wide
 * SSOConnectionManager to bind. getApiVersion and invoke each try once with whatever connection is
 * cached. If the remote process has died (DeadObjectException), they reset the connection and try
 * exactly once more. doInvoke waits up to 20 s for the invoker, then dispatchInvoke sends the call
 * with a listener. That listener passes result, error and cancel to the caller's callback on a
 * TaskExecutor thread. The wait blocks, so a call on the main thread while the connection is not
 * ready fails with 4006 through the callback.
 */
package com.zalrelor.uac.android.api.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.zalrelor.uac.android.api.ApiCallback;
import com.zalrelor.uac.android.api.ApiError;
import com.zalrelor.uac.android.common.ipc.OnInvokeListener;
import com.zalrelor.uac.android.common.ipc.SSOInvoker;
import com.zalrelor.uac.android.common.util.ExtraUtils;
import com.zalrelor.uac.android.common.util.MessageHelper;
import com.zalrelor.uac.android.common.util.TaskExecutor;
import com.zalrelor.uac.android.common.util.UacLog;

import java.util.concurrent.TimeUnit;

/**
 * sso客户端
 */
public class SSOClient {
    /**
     * Shared singleton, so every SSOClient in the process uses the same binding and cached
     * invoker.
     */
    private SSOConnectionManager manager = null;
    private Context context;
    public SSOClient(Context ctx){
        this.context = ctx;
        manager = SSOConnectionManager.getInstance(ctx.getApplicationContext());
    }

    /**
     * sso api版本
     * @return int
     */
    public int getApiVersion(){
        // needRetry stays true only when the first queryVersion lets a DeadObjectException escape.
        boolean needRetry = true; // 是否重试
        int version;
        try {
            // on first try, don't reset service connection
            version = queryVersion(true);
            needRetry = false;
        } catch (DeadObjectException e) {
            version = -1;
        }
        if (needRetry) {
            // reset service connection
            UacLog.info("SSOClient", "reset sso connection and get version again");
            try {
                // Drops the cached invoker so that the next connect binds again instead of reusing
                // the dead one.
                manager.resetService();
                // With false, queryVersion handles a second dead-object failure itself: it logs,
                // shows a message and returns -1.
                version = queryVersion(false);
            } catch (DeadObjectException e) {
                UacLog.error("SSOClient", "get sso api version failed(DeadObjectException)", e);
            }
        }
        return version;
    }

    /**
     * Returns -1 on a wait that yields no invoker, a RemoteException or any other throwable. Only
     * when shouldRetryOnError is true does a DeadObjectException escape, so that getApiVersion can
     * reset and retry.
     */
    private int queryVersion(boolean shouldRetryOnError) throws DeadObjectException {
        long startMillis = System.currentTimeMillis();
        long connMillis = 0;
        int version = -1;
        try {
            SSOConnectionManager.AwaitableResult<SSOInvoker> future = manager.connect(null);
            // Blocks for up to 20000 ms; await returns null on timeout, interrupt or a failed
            // bind, and that leads to the -1 branch below.
            SSOInvoker invoker = future.await(20000L, TimeUnit.MILLISECONDS);
            // connMillis records the wait for the connection; startMillis is then restarted to
            // time the remote getVersion call on its own.
            connMillis = System.currentTimeMillis() - startMillis;
            startMillis = System.currentTimeMillis();
            if (invoker != null) {
                version = invoker.getVersion();
                UacLog.info("SSOClient", "[version]" + "[connMillis:" + connMillis + "]" + "[invokeMillis:"
                        + (System.currentTimeMillis() - startMillis) + "][version:" + version + "] get sso version done");
            } else {
                UacLog.error("SSOClient", "[version]" + "[connMillis:" + connMillis + "]" + "[invokeMillis:"
                        + (System.currentTimeMillis() - startMillis) + "][version:" + version + "] connect failed");
                return -1;
            }
        } catch (DeadObjectException e) {
            long invokeMillis = System.currentTimeMillis() - startMillis;
            if (shouldRetryOnError) {
                UacLog.error("SSOClient", "[version]" + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]" + "[version:"
                        + version + "] get sso version failed(DeadObjectException), will invoke again", e);
                throw e;
            }
            UacLog.error("SSOClient", "[version]" + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]" + "[version:"
                    + version + "] get sso version failed(DeadObjectException)", e);

            // Only the final attempt shows this failure to the user; the first one rethrows for
            // the retry.
            MessageHelper.getInstance().showMessage(context, "[version]" + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis +
                    "]" + "[version:" + version + "] get sso version failed(DeadObjectException)");
        } catch (RemoteException e) {
            UacLog.error("SSOClient", "[version]" + "[connMillis:" + connMillis + "]" + "[invokeMillis:"
                    + (System.currentTimeMillis() - startMillis) + "][version:-1] get sso version failed(RemoteException)", e);
        } catch (Throwable e) {
            UacLog.error("SSOClient", "[version]" + "[connMillis:" + connMillis + "]" + "[invokeMillis:"
                    + (System.currentTimeMillis() - startMillis) + "][version:-1] get sso version failed(Throwable)", e);
        }
        return version;
    }

    /**
     * 调用 SSO
     * @param method:String
     * @param input:Bundle
     * @param callback:ApiCallback
     * @return int 0
     */
    public int invoke(String method, Bundle input, ApiCallback<Bundle> callback){
        // 接口调用日志前缀
        final String logPrefix = "[method:" + method + "][input:" + input + "]";
        // 是否重试
        boolean needRetry = true;
        try {
            // on first try, don't reset service connection
            doInvoke(logPrefix, method, input, true, callback);
            needRetry = false;
        } catch (DeadObjectException e) {
            // 第一次失败后重置连接再调用一次
        }
        if (needRetry) {
            // reset service connection
            UacLog.info("SSOClient", logPrefix + " reset connection and invoke again");
            try {
                manager.resetService();
                // The second attempt passes false, so a repeated DeadObjectException is turned
                // into ApiError 4015 on the callback inside doInvoke.
                doInvoke(logPrefix, method, input, false, callback);
            } catch (DeadObjectException e) {
                UacLog.error("SSOClient", logPrefix + " invoke failed(DeadObjectException)", e);
            }
        }
        // The result always comes back through the callback; the return value is fixed at 0.
        return 0;
    }

    /**
     * 组建ipc通道进行远程调用
     * @param logPrefix:String
     * @param method:String
     * @param input:Bundle
     * @param shouldRetryOnError:boolean
     * @param callback:ApiCallback
     * @return int 0
     * @throws DeadObjectException
     */
    public int doInvoke(final String logPrefix,final String method,final Bundle input, boolean shouldRetryOnError,
                        final ApiCallback<Bundle> callback) throws DeadObjectException {
        long startMillis = System.currentTimeMillis();
        long connMillis = 0;
        try {
            // 建立连接,阻塞式调用(异步启动服务)
            // 不会重复启动服务
            SSOConnectionManager.AwaitableResult<SSOInvoker> future = manager.connect(null);
            // 20s超时
            SSOInvoker invoker = future.await(20000L, TimeUnit.MILLISECONDS);
            connMillis = System.currentTimeMillis() - startMillis;
            startMillis = System.currentTimeMillis();
            // A null invoker means the wait timed out, was interrupted or the bind failed. Each of
            // these reaches the caller as ApiError 4006.
            if (invoker == null) {
                UacLog.info("SSOClient", logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:0] connect failed");
                notifyError(logPrefix, new ApiError(4006), callback);
            } else {
                // ipc调用SSO
                dispatchInvoke(logPrefix, connMillis, invoker, method, input, callback);
                // invokeMillis is logged as 0 because dispatchInvoke returns before the remote
                // reply arrives. The real duration is logged by the listener.
                UacLog.info("SSOClient", logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:0] do invoke method done");
            }
        } catch (DeadObjectException e) {
            // invokeMillis here covers either the connection wait or the remote call, depending on
            // where the exception was thrown.
            long invokeMillis = System.currentTimeMillis() - startMillis;
            if (shouldRetryOnError) {
                UacLog.error("SSOClient", logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
                        + " invoke failed(DeadObjectException), will invoke again", e);
                throw e;
            }
            UacLog.error("SSOClient", logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]"
                    + " invoke failed(DeadObjectException)", e);
            // Dead on the last attempt gives 4015. Other RemoteExceptions and any other throwable,
            // including the main-thread IllegalStateException from await, give 4006.
            notifyError(logPrefix, new ApiError(4015), callback);
        } catch (RemoteException e) {
            UacLog.error("SSOClient", logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:"
                    + (System.currentTimeMillis() - startMillis) + "]" + " invoke failed(RemoteException)", e);
            notifyError(logPrefix, new ApiError(4006), callback);
        } catch (Throwable e) {
            UacLog.error("SSOClient", logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + (System.currentTimeMillis() - startMillis)
                    + "] invoke failed(Throwable)", e);
            notifyError(logPrefix, new ApiError(4006), callback);
        }
        return 0;
    }

    /**
     * 利用ipc机制向远程服务发起请求
     * @param logPrefix:String 日志前缀
     * @param connMillis:long 连接时间
     * @param invoker:SSOInvoker
     * @param method:String
     * @param input:Bundle
     * @param callback:ApiCallback
     * @throws RemoteException
     */
    private void dispatchInvoke(final String logPrefix, final long connMillis, SSOInvoker invoker,
                                final String method, final Bundle input, final ApiCallback<Bundle> callback) throws RemoteException {
        // Timing starts at dispatch, so each listener method can log how long the remote side took
        // to answer.
        final long startMillis = System.currentTimeMillis();
        // The listener is a Binder stub that the remote service calls back into. Each notify
        // method reposts to the TaskExecutor, so the caller's callback does not run on the thread
        // that delivered the IPC call.
        invoker.invoke(method, input, new OnInvokeListener.Stub() {
            @Override
            public void onResult(Bundle result) {
                long invokeMillis = System.currentTimeMillis() - startMillis;
                final String prefix = logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]";
                UacLog.info("SSOClient", prefix + " invoke callback(" + ExtraUtils.bundleToString(result) + ")");
                notifyResult(logPrefix, result, callback);
            }

            @Override
            public void onError(int code, String descp) {
                long invokeMillis = System.currentTimeMillis() - startMillis;
                final String prefix = logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]";
                UacLog.warn("SSOClient", prefix + " invoke callback(" + code + "," + descp + ")");
                notifyError(logPrefix, new ApiError(code, descp), callback);
            }

            @Override
            public void onComplete() {
                long invokeMillis = System.currentTimeMillis() - startMillis;
                final String prefix = logPrefix + "[connMillis:" + connMillis + "]" + "[invokeMillis:" + invokeMillis + "]";
                UacLog.warn("SSOClient", prefix + " invoke callback(cancel)");
                notifyCancel(logPrefix, callback);
            }
        });
    }

    /**
     * Every notifier checks for a null callback and logs any throw from it. A faulty callback
     * therefore cannot break the executor task or the IPC listener.
     */
    private void notifyResult(final String logPrefix, final Bundle data, final ApiCallback<Bundle> callback) {
        TaskExecutor.execute(new TaskExecutor.NamedRunnable() {
            @Override
            public void execute() {
                try {
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                } catch (Throwable e) {
                    UacLog.error("SSOClient", logPrefix + "[data:" + data + "] callback result failed(Throwable)", e);
                }
            }
        });
    }

    private void notifyError(final String logPrefix, final ApiError error, final ApiCallback<Bundle> callback) {
        TaskExecutor.execute(new TaskExecutor.NamedRunnable() {
            @Override
            public void execute() {
                try {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } catch (Throwable e) {
                    UacLog.error("SSOClient", logPrefix + "[error:" + error + "] callback error failed(Throwable)", e);
                }
            }
        });
    }

    private void notifyCancel(final String logPrefix, final ApiCallback<Bundle> callback) {
        TaskExecutor.execute(new TaskExecutor.NamedRunnable() {
            @Override
            public void execute() {
                try {
                    if (callback != null) {
                        callback.onCancel();
                    }
                } catch (Throwable e) {
                    UacLog.error("SSOClient", logPrefix + " callback cancel failed(Throwable)", e);
                }
            }
        });
    }
}
