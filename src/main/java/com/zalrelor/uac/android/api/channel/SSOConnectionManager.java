/*
 * Keeps one Binder connection per process to the SSO service and hands it to any number of waiting
 * callers. connect creates a ConnectFuture, and doConnect completes it at once when an invoker is
 * cached. Otherwise doConnect queues the future and calls bindService only if no bind is already
 * in flight. When Android calls onServiceConnected, the invoker is cached and every queued future
 * is completed with it on a single-thread executor. A failed bind dequeues and fails only the
 * future that started it. service, binding and pending are guarded by the instance lock.
 */
package com.zalrelor.uac.android.api.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zalrelor.uac.android.common.AccountConfig;
import com.zalrelor.uac.android.common.ipc.SSOInvoker;
import com.zalrelor.uac.android.common.util.TaskExecutor;
import com.zalrelor.uac.android.common.util.UacLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * sso远程服务连接管理器
 */
public class SSOConnectionManager {
    /**
     * Built lazily in the synchronized getInstance; the first Context passed decides the
     * application context used for binding.
     */
    private static SSOConnectionManager instance = null;

    private Context context = null;
    private SSOInvoker service = null;
    /**
     * Set when bindService is called and cleared on connect, on disconnect or when the bind fails.
     * While it is true, new connects only join the pending list.
     */
    private boolean binding = false;
    /**
     * Completing pending futures runs on this single thread rather than inside onServiceConnected,
     * which Android calls on the main thread.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Futures waiting on the current bind; takePending replaces the whole list rather than
     * clearing it.
     */
    private List<ConnectFuture> pending = new ArrayList<ConnectFuture>();

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            UacLog.info("SSOConnMgr", "on sso service disconnected ...");
            // 释放资源
            service = null;
            binding = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            UacLog.info("SSOConnMgr", "on sso service connected ...");
            binding = false;
            // onConnected caches the invoker and then completes the pending futures.
            onConnected(binder);
        }
    };

    /**
     * 单例
     */
    private SSOConnectionManager(Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    /**
     * 获取实例
     * @param ctx:Context 上下文
     * @return SSOConnectionManager
     */
    public synchronized static SSOConnectionManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SSOConnectionManager(ctx);
        }
        return instance;
    }

    /**
     * 重置服务
     */
    public void resetService() {
        synchronized (this) { // 加同步锁
            // Unbinds and clears the cached invoker so the next connect binds afresh. binding is
            // untouched, so if a bind is in flight the next connect waits for it.
            if (service != null) {
                context.unbindService(connection);
            }
            service = null;
        }
    }

    /**
     * 连接
     * @param callback:ConnectCallback
     * @return AwaitableResult
     */
    public AwaitableResult<SSOInvoker> connect(ConnectCallback callback) {
        // No Handler is given, so any callback runs on whichever thread completes the future.
        final ConnectFuture future = new ConnectFuture(null, callback);

        final long startMillis = System.currentTimeMillis();
        try {
            doConnect(future);

        } catch (Throwable e) {
            long millis = System.currentTimeMillis() - startMillis;
            UacLog.warn("SSOConnMgr", "[millis:" + millis + "] do connect sso failed(Throwable)");
            // Any throwable while connecting completes the future with code 1, so await returns
            // null at once instead of waiting for the timeout.
            future.completeWithError(1);
        }
        return future;
    }

    /**
     * 执行连接操作
     * @param future:ConnectFuture
     */
    private void doConnect(ConnectFuture future) {
        int result = 0;
        synchronized (this) { // 加同步锁
            // Fast path: a cached invoker completes the future under the lock without touching the
            // pending list.
            if (service != null) {
                future.complete(service);
            } else {
                // The future is queued before binding so that the later onConnected finds it in
                // the list.
                addPending(future);
                if (!binding) {
                    binding = true;
                    UacLog.info("SSOConnMgr", "connect sso service ...");
                    try {
                        String pn = AccountConfig.getSsoPackageName();
                        UacLog.info("SSOConnMgr", "sso pkgName : " + pn);
                        // The implicit action is limited to the configured SSO package.
                        // BIND_AUTO_CREATE starts the service if it is not already running.
                        Intent intent = new Intent("com.zalrelor.uac.ACCESS_SSO");
                        intent.setPackage(pn);
                        boolean success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                        // 连接结果
                        if (!success) {
                            result = 4003;
                        }
                        // -----------如果绑定的服务未运行,将建立并运行该远程服务-----------
                        UacLog.info("SSOConnMgr", "doConnectSSO bindservice end rcode = " + result);
                        if (!success) {// 连接失败
                            UacLog.error("SSOConnMgr", "connect sso service failed");
                        }
                    } catch (Throwable t) {
                        UacLog.error("SSOConnMgr", "connect sso service failed(Throwable)", t);
                        binding = false;
                        result = 2;
                    }
                    // result is 0 on success, 4003 when bindService returned false, and 2 when it
                    // threw. Any nonzero value fails only this caller's future.
                    if (result != 0) { // 连接出现异常
                        binding = false;
                        removePending(future);
                        future.completeWithError(result);
                    } else { // 远程服务绑定成功
                        // Stays true until the ServiceConnection reports back, so concurrent
                        // connects wait instead of binding again.
                        binding = true;
                    }
                } else
                    UacLog.info("SSOConnMgr", "sso service is connecting, will listener ...");
            }
        }
    }

    /**
     * 连接成功后进行操作
     * @param binder:IBinder 远程服务的Binder
     */
    private void onConnected(IBinder binder) {
        //获得ssoInvoker ----Android Interface Definition Language
        final SSOInvoker invoker = SSOInvoker.Stub.asInterface(binder);
        synchronized (this) {
            // ssoInvoker 赋值
            service = invoker;
        }
        runTask(new Runnable() {

            @Override
            public void run() { //调用ConnectFuture的complete方法(每一个请求都对应一个ConnectFuture)
                List<ConnectFuture> futures = takePending();
                for (ConnectFuture future : futures) {
                    future.complete(invoker);
                }
            }
        });
    }

    /**
     * 执行任务
     * @param task:Runnable
     */
    private void runTask(Runnable task) {
        // If the executor is shut down, the completion task is dropped with a warning, and queued
        // futures then wait until their await timeout.
        if (!(executor.isShutdown() || executor.isTerminated())) {
            executor.execute(task);
        } else
        {
            UacLog.warn("SSOConnMgr", "[executor:" + executor.hashCode() + "] executor is shutdown");
        }
    }

    /**
     * 添加等待连接
     * @param future:ConnectFuture
     */
    private void addPending(ConnectFuture future) {
        synchronized (this) {
            // The contains check keeps a future from being queued twice, so it is completed only
            // once per connection.
            if (!pending.contains(future)) {// 未在待连接列表中包含
                pending.add(future);
            }
        }

    }

    /**
     * 移除待连接
     * @param future:ConnectFuture
     */
    private void removePending(ConnectFuture future) {
        synchronized (this) {
            pending.remove(future);
        }
    }

    /**
     * 获取待连接列表
     * @return List<ConnectFuture>
     */
    private List<ConnectFuture> takePending() {
        List<ConnectFuture> futures;
        synchronized (this) {
            // The list is swapped under the lock and iterated outside it, so the completions and
            // their callbacks run without holding the manager lock.
            futures = pending;
            pending = new ArrayList<ConnectFuture>();
        }
        return futures;
    }

    /**
     * sso连接回调接口;
     * 连接成功后操作
     */
    public interface ConnectCallback {
        public void onConnected(SSOInvoker service);
    }

    /**
     * 等待结果接口
     * @param <V>:V
     */
    public interface AwaitableResult<V> {
        public V await(long timeout, TimeUnit unit);
    }

    /**
     * sso连接
     * @see java.util.concurrent.FutureTask
     */
    public class ConnectFuture extends FutureTask implements AwaitableResult {
        /**
         * FutureTask serves only as a one-shot, settable result holder; the task is never run
         * here, so completion comes only from complete or completeWithError.
         */
        private Handler handler = null;

        private ConnectCallback callback = null;

        /**
         * 0 after complete and the given code after completeWithError. A failed await sets -1 for
         * an interrupt, 1 for an execution failure and 4014 for a timeout.
         */
        private int resultCode = 1;

        @Override
        public Object await(long timeout, TimeUnit unit) {
            return awaitResult(timeout, unit);
        }

        @Override
        public void set(Object obj) {
            SSOInvoker invoker = (SSOInvoker) obj;
            complete(invoker);
        }

        public ConnectFuture(Handler handler, ConnectCallback callback) {
            // The Callable throws if it is ever run, because a result must come only from the
            // completion methods.
            super(new Callable() {
                public Object call() {
                    return neverCalled();
                }

                public SSOInvoker neverCalled() {
                    throw new IllegalStateException("this should never be called");
                }
            });

            this.handler = handler;
            this.callback = callback;
        }

        /**
         * 等待结果
         * @param timeout:long
         * @param unit:TimeUnit
         * @return SSOInvoker
         */
        public SSOInvoker awaitResult(long timeout, TimeUnit unit) {
            // The main-thread check applies only while the result is pending. A future that has
            // already completed returns even on the main thread, because get does not block then.
            if (!isDone()) {
                checkNotMainThread();
            }

            try { //有返回结果
                // A future completed with an error holds null, so get returns null here just as a
                // failure does.
                SSOInvoker invoker = (SSOInvoker) get(timeout, unit);
                return invoker;

            } catch (InterruptedException e) { //线程中断
                resultCode = -1;
                UacLog.error("SSOConnMgr", "wait future result failed(InterruptedException)", e);
            } catch (ExecutionException e) {
                resultCode = 1;
                UacLog.error("SSOConnMgr", "wait future result failed(ExecutionException)", e);
            } catch (TimeoutException e) {
                resultCode = 4014;
                UacLog.error("SSOConnMgr", "wait future result failed(TimeoutException)", e);
            }

            return null;
        }

        /**
         * 连接错误
         * @param ec:int 错误码
         */
        public void completeWithError(int ec) {
            // FutureTask.set keeps only the first value. A later call does not change what await
            // returns, although resultCode and the callback still follow this call.
            super.set(null);
            resultCode = ec;
            deliver(null, handler, callback);
        }

        /**
         * 正常完成
         * @param invoker:SSOInvoker
         */
        public void complete(SSOInvoker invoker) {
            super.set(invoker);
            resultCode = 0;
            deliver(invoker, handler, callback);
        }

        /**
         * 回调
         * @param invoker:SSOInvoker
         * @param handler:Handler
         * @param callback:ConnectCallback
         */
        private void deliver(final SSOInvoker invoker, Handler handler, final ConnectCallback callback) {

            // With a Handler, the callback is posted to that Handler's thread. Without one, it
            // runs inline, and any throw from it is logged.
            if (handler != null) {
                handler.post(new TaskExecutor.NamedRunnable("callback for connected") {

                    @Override
                    public void execute() {
                        if (callback != null) {
                            callback.onConnected(invoker);
                        }
                    }
                });

            } else if (callback != null) {
                try {
                    callback.onConnected(invoker);

                } catch (Throwable e) {
                    UacLog.error("SSOConnMgr", "callback for connected failed(Throwable)", e);
                }
            }
        }

        /**
         * 检查是否主线程
         */
        private void checkNotMainThread() {
            // Looper.myLooper is null on a plain worker thread, so only a thread running the main
            // looper is rejected.
            Looper looper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();
            if (looper != null && looper == mainLooper) {
                throw new IllegalStateException("calling on main thread may lead to deadlock and/or ANRs");
            }
        }

    }
}
