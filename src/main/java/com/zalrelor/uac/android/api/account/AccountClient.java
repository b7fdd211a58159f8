/*
 * Gives each appId one client object that looks up and signs in accounts away from the calling
 * thread and returns the result through a future. getInstance first checks that the host app's
 * manifest declares every Activity in activityNames. It then builds and caches a client, and the
 * constructor sets up the shared helpers before taking the TktResolver. getDefaultAccount and
 * login each run a TaskExecutor task that adds the appId to the input Bundle and passes it with
 * the future to the resolver. A throwable on that task ends the future with ApiError 2.
 */
package com.zalrelor.uac.android.api.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.zalrelor.uac.android.api.ApiCallback;
import com.zalrelor.uac.android.api.ApiError;
import com.zalrelor.uac.android.api.ApiFuture;
import com.zalrelor.uac.android.api.ApiFutureImpl;
import com.zalrelor.uac.android.api.channel.TktResolver;
import com.zalrelor.uac.android.common.AccountConfig;
import com.zalrelor.uac.android.common.net.DdnsManager;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.ExtraUtils;
import com.zalrelor.uac.android.common.util.FileLogger;
import com.zalrelor.uac.android.common.util.MessageHelper;
import com.zalrelor.uac.android.common.util.StringUtils;
import com.zalrelor.uac.android.common.util.TaskExecutor;
import com.zalrelor.uac.android.common.util.UacLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 普通应用使用
 */
public class AccountClient {

    private static final String TAG = "Zalrelor2";

    private Context context = null;
    private String appId = null;
    private TktResolver loginClient = null;

    /**
     * Clients keyed by the appId passed to getInstance, read and written only inside that
     * synchronized method. Nothing removes an entry, so a client stays cached for the life of the
     * process.
     */
    private static Map<String, AccountClient> instances = new HashMap<String, AccountClient>();

    /**
     * Activity classes the host manifest must declare. They are checked in this order, and the
     * first one missing ends the check with false.
     */
    private static String[] activityNames = {
            "com.zalrelor.uac.android.api.view.AssistActivity",
            "com.zalrelor.uac.android.api.view.FindpwdActivity",
            "com.zalrelor.uac.android.api.view.RegisterActivity",
            "com.zalrelor.uac.android.api.view.LoginActivity",
            "com.zalrelor.uac.android.api.view.OAuth2Activity"
        };

    /**
     * 普通应用获得实例
     * @param context:Context 上下文
     * @param appId:String AppID
     * @return AccountClient, 缺少Activity声明时为null
     */
    public synchronized static AccountClient getInstance(Context context, String appId){

        // Only the first call for an appId validates and builds a client; later calls get the
        // cached one, whatever Context they pass. A failed check caches nothing, so the next call
        // checks the manifest again.
        if(!instances.containsKey(appId)) {

            //检查所有Activity
            boolean success = checkActivities(context);
            if (!success) {
                return null;
            }

            // The application context is stored, so a cached client never keeps a reference to the
            // caller's Activity.
            Context appContext = context.getApplicationContext();
            AccountClient instance = new AccountClient(appContext, appId);
            instances.put(appId, instance);
        }
        return instances.get(appId);
    }

    /**
     * 普通应用检查相关Activity
     * @return boolean
     */
    private static boolean checkActivities(Context context){
        // Each name is looked up as a component of the host's own package; getActivityInfo throws
        // NameNotFoundException when the manifest doesn't declare it.
        for (String name : activityNames) {
            try {
                ComponentName componentName = new ComponentName(context.getPackageName(), name);
                PackageManager pm = context.getPackageManager();
                pm.getActivityInfo(componentName, 0);
                continue;
            } catch (PackageManager.NameNotFoundException e) {
                // Only a missing declaration shows the user this message. Any other throwable
                // falls through silently to the same false result.
                MessageHelper.getInstance().showMessage(context, "请按照文档在 AndroidManifest.xml 声明所有Activity");
            } catch(Throwable ex) {
                // 其他异常同样视为检查失败
            }
            // Reached only when a lookup threw, because a successful lookup continues the loop.
            return false;
        }
        return true;
    }

    /**
     * 构造函数
     * @param context:Context
     * @param appId:String
     */
    private AccountClient(Context context, String appId) {
        this.context = context;
        this.appId = appId;

        UacLog.info(TAG, "[pid:" + android.os.Process.myPid() + "][tid:" + android.os.Process.myTid() + "][appId:" + appId + "] initialize ...");

        // These initializers run once for each new client, that is, once per distinct appId.
        // AccountConfig is initialized before the fallback below reads getAppId from it.
        ContextUtils.setAppContext(context);
        DdnsManager.initialize();
        FileLogger.initialize(context);
        AccountConfig.initialize(context);
        // An empty appId is replaced by the configured one for requests, but the cache key stays
        // as given. For example, getInstance(ctx, "") stores the client under "" while this.appId
        // holds the configured value.
        if (StringUtils.isEmpty(appId)) {
            this.appId = AccountConfig.getAppId();
        }
        loginClient = TktResolver.getInstance(context); //获取实例
    }

    /**
     * 获得账户信息
     * @param context:Context
     * @param input:Bundle
     * @param handler:Handler
     * @param callback:ApiCallback<Bundle>
     * @return ApiFuture<Bundle>
     */
    public ApiFuture<Bundle> getDefaultAccount(final Context context, final Bundle input, Handler handler, ApiCallback<Bundle> callback) {
        // The prefix holds the appId and input; it appears in every log line and names both the
        // future and the task.
        final String logPrefix = "[3.0.0][getDefaultAccount][appId:" + appId + "][input:" + input + "]";
        final ApiFutureImpl<Bundle> future = new ApiFutureImpl<Bundle>(logPrefix, handler, callback);

        UacLog.debug(TAG, logPrefix + " get default account ...");
        // The work runs on the TaskExecutor, so this method returns the future at once. The result
        // reaches the caller later through the future, using the handler and callback it was built
        // with.
        TaskExecutor.execute(new TaskExecutor.NamedRunnable(logPrefix) {
            @Override
            public void execute() {
                try {
                    Bundle params = putParam(input, "appId", appId);
                    loginClient.getDefaultAccount(context, params, future);

                } catch(Throwable e) {
                    UacLog.error(TAG, logPrefix + " get default account failed(Throwable)", e);
                    // A throwable from putParam or the resolver call is not thrown to the caller;
                    // it completes the future with ApiError 2 instead.
                    future.notifyError(new ApiError(2));
                }
            }
        });
        return future;
    }

    /**
     * 登录
     * @param context:Context
     * @param input:Bundle
     * @param handler:Handler
     * @param callback:ApiCallback<Bundle> 返回的结果
     * @return ApiFuture<Bundle>
     */
    public ApiFuture<Bundle> login(final Context context, final Bundle input, final Handler handler, final ApiCallback<Bundle> callback) {
        final String logPrefix = "[3.0.0][login][appId:" + appId + "][input:" + input + "]";
        final ApiFutureImpl<Bundle> future = new ApiFutureImpl<Bundle>(logPrefix, handler, callback);

        UacLog.debug(TAG, logPrefix + " login ...");
        TaskExecutor.execute(new TaskExecutor.NamedRunnable(logPrefix) {
            @Override
            public void execute() {
                try {
                    Bundle params = putParam(input, "appId", appId);
                    // Same flow as getDefaultAccount, but the resolver's login4app does the work.
                    loginClient.login4app(context, params, future);

                } catch(Throwable e) {
                    UacLog.error(TAG, logPrefix + " login failed(Throwable)", e);
                    future.notifyError(new ApiError(2));
                }
            }
        });
        return future;
    }

    /**
     * 封装AppId
     * @param src:Bundle
     * @param key:String
     * @param value:String
     * @return Bundle
     */
    private Bundle putParam(Bundle src, String key, String value) {
        // A null input becomes a new Bundle, so the appId is always sent. Otherwise the caller's
        // own Bundle object is the one written to and returned.
        if(src == null) {
            src = new Bundle();
        }
        ExtraUtils.putString(src, key, value);

        return src;
    }
}
