/*
 * Serves account calls inside the app's own process by dispatching on a method name through
 * reflection. invoke finds a public method that takes (Bundle, ApiCallback), runs it on the
 * calling thread, and reports every reflective failure to the callback as an ApiError.
 * getDefaultAccount and login4app both key WsStorage by the input's "appId". So the account that
 * login4app saves on first use is the one later calls to either method read back.
 */
package com.zalrelor.uac.android.api.channel;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.api.ApiCallback;
import com.zalrelor.uac.android.api.ApiError;
import com.zalrelor.uac.android.api.provider.DelegatingProvider;
import com.zalrelor.uac.android.common.store.CredentialStore;
import com.zalrelor.uac.android.common.store.TktEntity;
import com.zalrelor.uac.android.common.util.ExtraUtils;
import com.zalrelor.uac.android.common.util.UacLog;
import com.zalrelor.uac.android.common.wsapi.WsStorage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * <pre>
 * 本地通道
 * </pre>
 */
public class LocalClient {

    private Context context = null;
    private CredentialStore configStore = null;

    private WsStorage storage = null;

    /**
     * <pre>
     * 构造函数
     * </pre>
     */
    public LocalClient(Context ctx) {
        this.context = ctx;

        configStore = DelegatingProvider.getInstance(ctx);
        // WsStorage holds the saved account for each appId and is shared by both account methods.
        storage = WsStorage.getInstance(ctx, null, null);
    }

    /**
     * 本地通道调用
     * @param method:String     方法
     * @param input:Bundle      输入
     * @param callback:ApiCallback 异步回调接口
     * @return int              0
     */
    public int invoke(String method, Bundle input, ApiCallback<Bundle> callback) {
        long startMillis = System.currentTimeMillis();
        final String logPrefix = "[method:" + method + "][input:" + input + "]";
        try {
            Class<?>[] param = { Bundle.class, ApiCallback.class };
            // getMethod matches only public methods with exactly the parameter types (Bundle,
            // ApiCallback). So "getDefaultAccount" and "login4app" resolve, while an unknown name
            // raises NoSuchMethodException and error 4011.
            Method m = getClass().getMethod(method, param);
            // The target runs synchronously on this thread. An exception thrown inside it arrives
            // wrapped in InvocationTargetException and becomes ApiError 1.
            m.invoke(this, input, callback);

            long millis = System.currentTimeMillis() - startMillis;
            UacLog.info("LocalClient", logPrefix + "[millis:" + millis + "] do invoke done");

        } catch (NoSuchMethodException e) {
            UacLog.error("LocalClient", logPrefix + "[millis:" + (System.currentTimeMillis() - startMillis) + "][methods:" + listMethods() + "] invoke failed(NoSuchMethodException)", e);
            notifyError(logPrefix, new ApiError(4011), callback);

        } catch (IllegalAccessException e) {
            UacLog.error("LocalClient", logPrefix + "[millis:" + (System.currentTimeMillis() - startMillis) + "] invoke failed(IllegalAccessException)", e);
            notifyError(logPrefix, new ApiError(1), callback);

        } catch (IllegalArgumentException e) {
            UacLog.error("LocalClient", logPrefix + "[millis:" + (System.currentTimeMillis() - startMillis) + "] invoke failed(IllegalArgumentException)", e);
            notifyError(logPrefix, new ApiError(4017), callback);

        } catch (InvocationTargetException e) {
            UacLog.error("LocalClient", logPrefix + "[millis:" + (System.currentTimeMillis() - startMillis) + "] invoke failed(InvocationTargetException)", e);
            notifyError(logPrefix, new ApiError(1), callback);

        } catch (Exception e) {
            UacLog.error("LocalClient", logPrefix + "[millis:" + (System.currentTimeMillis() - startMillis) + "] invoke failed(Exception)", e);
            notifyError(logPrefix, new ApiError(2), callback);

        } catch (Throwable e) {
            UacLog.error("LocalClient", logPrefix + "[millis:" + (System.currentTimeMillis() - startMillis) + "] invoke failed(Throwable)", e);
            notifyError(logPrefix, new ApiError(2), callback);
        }
        // Always returns 0, whether the call worked or not; the real outcome goes only through the
        // callback.
        return 0;
    }

    /**
     * The account signed in on this device for the app, without its ticket; 4016 when there is
     * none.
     */
    public void getDefaultAccount(Bundle input, ApiCallback<Bundle> callback) {
        // Lookup uses the "appId" that the caller's layer put into the input Bundle.
        Bundle account = storage.getAccount(ExtraUtils.getString(input, "appId"));
        if (account == null) {
            callback.onError(new ApiError(4016));
            return;
        }
        // The ticket entry is removed from the storage Bundle before it is handed to the callback,
        // so this call never returns "tkt".
        account.remove("tkt");
        callback.onSuccess(account);
    }

    /**
     * Stand-in for the system account service, which this channel can't reach: signs in the
     * device's own account, made on the first sign-in (a random uid and ticket) and kept in
     * WsStorage, so that later sign-ins and getDefaultAccount return the same account.
     */
    public void login4app(Bundle input, ApiCallback<Bundle> callback) {
        String appId = ExtraUtils.getString(input, "appId");
        Bundle account = storage.getAccount(appId);
        if (account == null) {
            // nextInt(90000000) gives 0 to 89999999, so uid is always eight digits, from 10000000
            // to 99999999. For example, a draw of 2345 gives uid "10002345" and username
            // "user10002345".
            String uid = String.valueOf(10000000 + new SecureRandom().nextInt(90000000));
            String username = "user" + uid;
            // "system" is passed as the default loginType when the input has none. The account is
            // read back after saving, so the callback sees the same stored form that later calls
            // return.
            storage.saveAccount(appId, new TktEntity(uid, UUID.randomUUID().toString(), username,
                    ExtraUtils.getString(input, "loginType", "system"), username));
            account = storage.getAccount(appId);
        }
        // The appId goes into the outgoing Bundle on both paths, new account or existing one.
        ExtraUtils.putString(account, "appId", appId);
        callback.onSuccess(account);
    }

    /**
     * Joins the names of all methods declared on this class with ";", private ones included. It is
     * used only to list the available names in the NoSuchMethodException log.
     */
    private String listMethods() {
        StringBuffer sb = new StringBuffer(128);
        Method[] methods = getClass().getDeclaredMethods();
        boolean first = true;
        for (int i = 0; i < methods.length; i++) {
            if(first) {
                first = false;
            } else {
                sb.append(";");
            }
            sb.append(methods[i].getName());
        }
        return sb.toString();
    }

    /**
     * A null callback means the error is only logged by the caller. A throw from onError is logged
     * and swallowed, so invoke still returns 0.
     */
    private void notifyError(String logPrefix, ApiError error, ApiCallback<Bundle> callback) {
        if(callback != null) {
            try {
                callback.onError(error);

            } catch(Throwable e) {
                UacLog.error("LocalClient", logPrefix + "[error:" + error + "] callback error failed(Throwable)", e);
            }
        }
    }
}
