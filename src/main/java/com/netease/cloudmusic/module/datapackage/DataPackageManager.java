/*
 * Tracks the device's carrier data-package state, keeps it in a shared preferences file, and sets
 * up carrier proxies from encrypted stored configuration. The static currentStatus object is the
 * shared state, and every access to it synchronizes on that object. init restores the stored
 * proxies, auth and status, then builds a main-looper handler that opens prompt screens and
 * notifies listeners. New states arrive through updateStatus or fetchStatus; each saves the state,
 * compares old and new in showStatusPrompt to rewrite wifi-only preferences and queue prompts, and
 * broadcasts the result. init must run before any path that posts to promptHandler.
 */
package com.netease.cloudmusic.module.datapackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.DataPackagePromptActivity;
import com.netease.cloudmusic.activity.IntroduceActivity;
import com.netease.cloudmusic.activity.LoadingActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.JsonFileUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPackageManager {
    private static final String PREFS_FREE2_FILE = "operator_free2";
    /**
     * Holds the JSON written by DataPackageStatus.toJson; hasSavedStatus tests only whether this
     * key exists.
     */
    private static final String KEY_CURRENT_SERVICE_STATUS = "1";
    private static final String KEY_DOMAIN_WHITE_LIST = "domain_white_list";
    private static final String KEY_SHOW_STATUS_CHANGE_PROMPT = "show_status_change_prompt";
    private static final String KEY_UNICOM_PROXY = "unicom_proxy";
    private static final String KEY_TELECOM_PROXY = "telecom_proxy";
    private static final String KEY_UNICOM_AUTH = "unicom_auth";
    /**
     * Keeps the user's connectOnlyInWiFI value from the moment the status turned active, so it can
     * be restored when the status drops back to 0 or 1.
     */
    private static final String KEY_PRE_DATA_RESTRICT = "pre_data_restrict";
    /**
     * Only receivers holding this permission get the status broadcast sent by sendStatusBroadcast.
     */
    public static final String PERMISSION_DATA_PACKAGE = "com.netease.cloudmusic.permission.DATA_PACKAGE";

    public static final int TYPE_TELECOM = 0;
    public static final int TYPE_UNICOM = 1;

    /**
     * isThirdPartyUrl matches these by host suffix.
     */
    private static final String[] thirdPartyHosts = {
            "api.weibo.com",
            "api.douban.com",
            "www.douban.com",
            "api.weixin.qq.com"
    };
    /**
     * Volatile because onApnChanged writes it and getNetworkType may read it from another thread;
     * the value is 1 for the APNs that getNetworkTypeFromApn recognizes and 2 otherwise.
     */
    private static volatile int networkType = 2;
    /**
     * Starts at spType -1 and status 0, which isActive treats as inactive, so getCarrierType
     * returns -1 until a real status is loaded.
     */
    private static final DataPackageStatus currentStatus = new DataPackageStatus(-1, 0);
    /**
     * Guarded by its own monitor, separate from currentStatus.
     */
    private static final ArrayList<StatusListener> listeners = new ArrayList<>();
    /**
     * Created only in init; showStatusPrompt and sendStatusPrompt post to it without a null check.
     */
    private static Handler promptHandler;

    public interface StatusListener {
        void onChanged();
    }

    /**
     * Parses stored proxy config and auth before calling ProxyUtils.applyProxy, so the proxy is
     * applied with the restored settings; the saved status is then loaded into currentStatus.
     */
    public static void init() {
        int[] carrierTypes = {TYPE_UNICOM, TYPE_TELECOM};
        // An empty stored config, which getCarrierProxy returns when nothing is saved, is skipped.
        for (int carrierType : carrierTypes) {
            String proxyConfig = getCarrierProxy(carrierType);
            if (!TextUtils.isEmpty(proxyConfig)) {
                parseProxyConfig(carrierType, proxyConfig);
            }
        }
        String auth = getUnicomAuth();
        if (!TextUtils.isEmpty(auth)) {
            applyUnicomAuth(auth);
        }
        ProxyUtils.applyProxy(networkType);
        loadStatus();
        // Bound to the main looper because it launches activities and runs listener callbacks.
        promptHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 6 only refreshes listeners; every other code is a prompt request that
                // first checks which activities are running.
                if(msg.what!=6) {
                    ActivityManager activityManager = (ActivityManager) NeteaseMusicApplication
                            .getInstance().getSystemService(Activity.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(
                            Integer.MAX_VALUE);
                    boolean showBecauseTopActivity = false;
                    boolean postBecauseCurrentActivity = false;
                    // Walks from the end of the task list toward the start and stops at the first
                    // task whose base activity is one of the three named classes.
                    for (int i = taskInfo.size() - 1; i >= 0; i--) {
                        ActivityManager.RunningTaskInfo info = taskInfo.get(i);
                        String className = info.baseActivity.getClassName();
                        if (className.equals(MainActivity.class.getName())) {
                            showBecauseTopActivity = true;
                            break;
                        } else if (className.equals(LoadingActivity.class.getName())
                                || className.equals(IntroduceActivity.class.getName())) {
                            postBecauseCurrentActivity = true;
                            break;
                        }
                    }
                    // A Message is recycled once handleMessage returns, so its fields and data are
                    // copied into a new message that is posted again after 2000 ms, retrying until
                    // the loading or intro screen is gone.
                    if (postBecauseCurrentActivity) {
                        Message message = promptHandler.obtainMessage(msg.what, msg.arg1, msg.arg2,
                                msg.obj);
                        message.setData(msg.getData());
                        promptHandler.sendMessageDelayed(message, 2000);
                        return;
                    }
                    // When no task is based on the main activity, the prompt is dropped rather
                    // than retried.
                    if (!showBecauseTopActivity) {
                        return;
                    }
                    // obj holds the package name given when the message was posted.
                    String pNumber = (String) msg.obj;
                    // Maps message codes to the first launch argument: 1→1, 2→0, 3→2, 4→3, 5→4;
                    // only codes 1 and 2 pass arg1, the spType, and only code 2 passes a message
                    // text and arg2.
                    if (msg.what == 1) {
                        DataPackagePromptActivity.launch(NeteaseMusicApplication.getInstance(),
                                1, msg.arg1, pNumber, "", 0);
                    } else if (msg.what == 2) {
                        DataPackagePromptActivity.launch(NeteaseMusicApplication.getInstance(),
                                0, msg.arg1, pNumber,
                                msg.getData().getString("message"), msg.arg2);
                    } else if (msg.what == 3) {
                        DataPackagePromptActivity.launch(NeteaseMusicApplication.getInstance(),
                                2, -1, pNumber, "", 0);
                    } else if (msg.what == 4) {
                        DataPackagePromptActivity.launch(NeteaseMusicApplication.getInstance(),
                                3, -1, pNumber, "", 0);
                    } else if (msg.what == 5) {
                        DataPackagePromptActivity.launch(NeteaseMusicApplication.getInstance(),
                                4, 0, pNumber, "", 0);
                    }
                }else{
                    notifyListeners();
                }
            }
        };
    }

    /**
     * Every key in this class is read and written through this one preferences file.
     */
    private static SharedPreferences getPrefs() {
        return org.xjy.android.treasure.TreasurePreferences.getPreferences(NeteaseMusicApplication.getInstance(),PREFS_FREE2_FILE);
    }

    /**
     * A missing spType defaults to TYPE_UNICOM and missing strings become null; status and
     * expireTime are required, and a JSON error is only printed.
     */
    private static void loadStatus() {
        String statusString = getPrefs().getString(KEY_CURRENT_SERVICE_STATUS, "");
        if (!TextUtils.isEmpty(statusString)) {
            try {
                JSONObject jsonObject = new JSONObject(statusString);
                synchronized (currentStatus) {
                    currentStatus.spType = jsonObject.isNull("spType") ? TYPE_UNICOM :
                            jsonObject.getInt("spType");
                    currentStatus.status = jsonObject.getInt("status");
                    currentStatus.expireTime = jsonObject.getLong("expireTime");
                    currentStatus.cellphone = jsonObject.isNull("cellphone") ? null :
                            jsonObject.getString("cellphone");
                    currentStatus.packageName = jsonObject.isNull("packageName") ? null :
                            jsonObject.getString("packageName");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Iterating backwards lets a listener remove itself without skipping the others; isActive is
     * checked before each call, so callbacks stop as soon as the status is no longer active.
     */
    private static void notifyListeners() {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (isActive()) {
                    listeners.get(i).onChanged();
                }
            }
        }
    }

    /**
     * Duplicates are allowed; removeListener removes only the first equal entry.
     */
    public static void addListener(StatusListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(StatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Makes a blocking API call, so callers run it off the main thread, as updateStatus does; a
     * null result leaves everything unchanged.
     */
    public static void fetchStatus() {
        String deviceId = NeteaseMusicUtils.getDeviceId() + "_android";
        DataPackageStatus latestStatus = ApiClient.getInstance().getDataPackageStatus(deviceId);
        LogWriter.logWithArgs("proxyAnalysis", new Object[]{"msg", "latestStatus:" + (latestStatus != null ?
                 latestStatus.toJson() : "")});
        if (latestStatus != null) {
            // These locals shadow the field name, which is why the field is qualified with the
            // class name below.
            int currentStatus, prevSpType;
            String prevPackageName;
            // The previous values are captured and all five fields replaced in one locked block,
            // so readers never see a mix of old and new.
            synchronized (DataPackageManager.currentStatus) {
                currentStatus = DataPackageManager.currentStatus.status;
                prevSpType = DataPackageManager.currentStatus.spType;
                prevPackageName = DataPackageManager.currentStatus.packageName;
                DataPackageManager.currentStatus.spType = latestStatus.spType;
                DataPackageManager.currentStatus.status = latestStatus.status;
                DataPackageManager.currentStatus.expireTime = latestStatus.expireTime;
                DataPackageManager.currentStatus.cellphone = latestStatus.cellphone;
                DataPackageManager.currentStatus.packageName = latestStatus.packageName;
            }
            saveStatus(latestStatus);
            // Previous spType and package name are passed so any prompt describes the package that
            // was in effect before the change.
            showStatusPrompt(currentStatus, latestStatus.status, prevSpType, prevPackageName);
            sendStatusBroadcast(latestStatus.status, latestStatus.spType, latestStatus.cellphone);
        }
    }

    /**
     * commit writes synchronously; updateStatus calls this while holding the currentStatus lock.
     */
    private static void saveStatus(DataPackageStatus latestStatus) {
        getPrefs().edit().putString(KEY_CURRENT_SERVICE_STATUS, latestStatus.toJson())
                .commit();
    }

    /**
     * Does nothing when the status is unchanged; otherwise it queues one listener refresh and
     * handles two transitions: from {0,1,21,22} into {2,11,12}, and from {2,11,12} back out. Any
     * other change, such as 2→11, only refreshes listeners. For example, 12→0 restores the wifi
     * setting and queues prompt 1, while 11→1 queues prompt 4.
     */
    private static void showStatusPrompt(int previousStatus, int currentStatus, int spType,
                                         String packageName) {
        if (previousStatus == currentStatus) {
            return;
        }
        // Checking for a pending message merges several quick changes into a single listener pass.
        if (!promptHandler.hasMessages(6)) {
            promptHandler.sendEmptyMessage(6);
        }
        if ((previousStatus == 0 || previousStatus == 1 || previousStatus == 21 || previousStatus == 22)
                && (currentStatus == 12 || currentStatus == 11 || currentStatus == 2)) {
            // became active: remember the wifi-only setting and lift the wifi-only restrictions
            SharedPreferences musicPrefs = AppPreferences.getPreferences();
            // The current wifi-only value is saved before it is overwritten so the opposite
            // transition can put it back.
            getPrefs().edit().putBoolean(KEY_PRE_DATA_RESTRICT, musicPrefs.getBoolean(
                    "connectOnlyInWiFI", false)).commit();
            SharedPreferences.Editor musicPrefsEditor = musicPrefs.edit();
            musicPrefsEditor.putBoolean("connectOnlyInWiFI", false);
            musicPrefsEditor.putBoolean("playPlayListOnlyInWiFI", false);
            musicPrefsEditor.putBoolean("donwloadPlayListOnlyInWiFI", false);
            musicPrefsEditor.apply();
        } else if ((previousStatus == 12 || previousStatus == 11 || previousStatus == 2)
                && (currentStatus == 0 || currentStatus == 1 || currentStatus == 21 || currentStatus == 22)) {
            // Statuses 0 and 1 restore the previous settings; 21 and 22 take the else branch
            // below.
            if (currentStatus == 0 || currentStatus==1) {
                SharedPreferences.Editor musicPrefsEditor = AppPreferences.getPreferences().edit();
                SharedPreferences dataPackagePrefs = getPrefs();
                // If nothing was saved, or clearPreDataRestrict removed it, connectOnlyInWiFI
                // keeps its present value.
                if (dataPackagePrefs.contains(KEY_PRE_DATA_RESTRICT)) {
                    musicPrefsEditor.putBoolean("connectOnlyInWiFI", dataPackagePrefs
                            .getBoolean(KEY_PRE_DATA_RESTRICT, false));
                }
                musicPrefsEditor.putBoolean("playPlayListOnlyInWiFI", true);
                musicPrefsEditor.putBoolean("donwloadPlayListOnlyInWiFI", true);
                musicPrefsEditor.apply();
                if (previousStatus == 11) {
                    // Each prompt code is queued at most once while one is pending, and each waits
                    // 2000 ms before the handler checks the running activities.
                    if (!promptHandler.hasMessages(4)) {
                        promptHandler.sendMessageDelayed(promptHandler.obtainMessage(4, spType, -1,
                                packageName), 2000);
                    }
                } else if (currentStatus == 0) {
                    if (!promptHandler.hasMessages(1)) {
                        promptHandler.sendMessageDelayed(promptHandler.obtainMessage(1, spType, -1,
                                packageName), 2000);
                    }
                } else {
                    if (!promptHandler.hasMessages(3)) {
                        promptHandler.sendMessageDelayed(promptHandler.obtainMessage(3, spType, -1,
                                packageName), 2000);
                    }
                }
            } else {
                // For 21 and 22, mobile data is restricted to wifi without regard to any saved
                // value.
                AppPreferences.getPreferences().edit().putBoolean("connectOnlyInWiFI", true).apply();
                if (!promptHandler.hasMessages(5)) {
                    promptHandler.sendMessageDelayed(promptHandler.obtainMessage(5, spType, -1,
                            packageName), 2000);
                }
            }
        }
    }

    private static void sendStatusBroadcast(int status, int spType, String cellphone) {
        NeteaseMusicApplication context = NeteaseMusicApplication.getInstance();
        Intent intent = new Intent("com.netease.cloudmusic.action.UPDATE_DATA_PACKAGE_STATUS");
        intent.putExtra("status", status);
        intent.putExtra("type", spType);
        intent.putExtra("cellphone", cellphone);
        // The process type lets receivers tell which app process sent the update.
        intent.putExtra("process", context.getProcessType());
        context.sendBroadcast(intent, PERMISSION_DATA_PACKAGE);
    }

    /**
     * After this, leaving the active state no longer restores connectOnlyInWiFI.
     */
    public static void clearPreDataRestrict() {
        getPrefs().edit().remove(KEY_PRE_DATA_RESTRICT).commit();
    }

    /**
     * Expects arguments[0] to be a DataPackageStatus, [1] an Integer passed as arg2, and [2] the
     * message text; it queues prompt 2 but never changes currentStatus.
     */
    public static void sendStatusPrompt(Object[] arguments) {
        if (arguments != null) {
            int currentStatus;
            synchronized (DataPackageManager.currentStatus) {
                currentStatus = DataPackageManager.currentStatus.status;
            }
            DataPackageStatus changedStatus = (DataPackageStatus) arguments[0];
            int newStatus = changedStatus.status;
            // The prompt preference defaults to true; for example, current 0 and new 21 queue a
            // prompt, while current 21 and new 12 do not.
            if (getPrefs().getBoolean(KEY_SHOW_STATUS_CHANGE_PROMPT, true)
                    && (newStatus == 12 || newStatus == 11 || newStatus == 2 || newStatus == 21)
                    && (currentStatus == 0 || currentStatus == 1 || currentStatus == 22)) {
                // Removing any pending code-2 message lets the latest text replace an older one.
                promptHandler.removeMessages(2);
                Message message = promptHandler.obtainMessage(2, changedStatus.spType,
                        (Integer) arguments[1], changedStatus.packageName);
                Bundle bundle = new Bundle();
                bundle.putString("message", (String) arguments[2]);
                message.setData(bundle);
                promptHandler.sendMessageDelayed(message, 2000);
            }
        }
    }

    public static void setShowStatusPrompt(boolean show) {
        getPrefs().edit().putBoolean(KEY_SHOW_STATUS_CHANGE_PROMPT, show).commit();
    }

    /**
     * A change is detected when status or spType differs, or when a non-null cellphone differs
     * from the stored one; a null cellphone keeps the stored number. expireTime and packageName
     * are left for fetchStatus to refresh.
     */
    public static void updateStatus(int status, int spType, String cellphone) {
        int prevStatus, prevSpType;
        String prevPackageName;
        boolean changed;
        synchronized (currentStatus) {
            prevStatus = currentStatus.status;
            prevSpType = currentStatus.spType;
            prevPackageName = currentStatus.packageName;
            changed = !(prevStatus == status && prevSpType == spType)
                    || (cellphone != null && !cellphone.equals(currentStatus.cellphone));
            if (changed) {
                currentStatus.status = status;
                currentStatus.spType = spType;
                if (cellphone != null) {
                    currentStatus.cellphone = cellphone;
                }
                saveStatus(currentStatus);
            }
        }
        // Runs even when nothing changed; showStatusPrompt returns early when the statuses are
        // equal, but the broadcast is still sent.
        showStatusPrompt(prevStatus, status, prevSpType, prevPackageName);
        sendStatusBroadcast(status, spType, cellphone);
        // fetchStatus does network I/O, so it runs on a background task, and any Throwable is
        // printed instead of escaping the worker.
        if (changed) {
            // fetch extra status info
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetchStatus();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Uses the same change test as updateStatus but sends no prompt or broadcast and starts no
     * fetch.
     */
    public static void updateStatusSilently(int status, int spType, String cellphone) {
        synchronized (currentStatus) {
            if (currentStatus.status != status || currentStatus.spType != spType
                    || (cellphone != null && !cellphone.equals(currentStatus.cellphone))) {
                currentStatus.status = status;
                currentStatus.spType = spType;
                if (cellphone != null) {
                    currentStatus.cellphone = cellphone;
                }
                saveStatus(currentStatus);
            }
        }
    }

    /**
     * Statuses 2, 11 and 12 are the active set used by showStatusPrompt as well.
     */
    public static boolean isActive() {
        synchronized (currentStatus) {
            return currentStatus.status == 2 || currentStatus.status == 11 || currentStatus.status == 12;
        }
    }

    /**
     * Adds 21 and 22 to the active set.
     */
    public static boolean isActiveOrPending() {
        synchronized (currentStatus) {
            return currentStatus.status == 2 || currentStatus.status == 11 || currentStatus.status == 12
                    || currentStatus.status == 21 || currentStatus.status == 22;
        }
    }

    public static boolean isTrialStatus() {
        synchronized (currentStatus) {
            return currentStatus.status == 1;
        }
    }

    public static int getStatus() {
        synchronized (currentStatus) {
            return currentStatus.status;
        }
    }

    public static String getCellphone() {
        synchronized (currentStatus) {
            // Returns an empty string instead of null so callers can use it directly.
            return currentStatus.cellphone == null ? "" : currentStatus.cellphone;
        }
    }

    /**
     * Returns -1 unless mobile data is connected and the status is active; isActive can take the
     * same monitor again because Java locks are reentrant.
     */
    public static int getCarrierType() {
        if (NetworkUtils.isMobileConnected()) {
            synchronized (currentStatus) {
                if (isActive()) {
                    return currentStatus.spType;
                }
            }
        }
        return -1;
    }

    public static String getCarrierName() {
        int carrier = getCarrierType();
        if (carrier == TYPE_TELECOM) {
            return "telecom";
        } else if (carrier == TYPE_UNICOM) {
            return "unicom";
        } else {
            // Returns null for -1 or any unknown type.
            return null;
        }
    }

    public static boolean isUnicomCarrier() {
        return getCarrierType() == TYPE_UNICOM;
    }

    public static boolean isTelecomCarrier() {
        return getCarrierType() == TYPE_TELECOM;
    }

    /** Check if the user have active service
     */
    public static boolean isCarrierSupported() {
        int carrier = getCarrierType();
        return carrier == TYPE_UNICOM || carrier == TYPE_TELECOM;
    }

    /** Check if a service status has been saved
     */
    public static boolean hasSavedStatus() {
        return getPrefs().contains(KEY_CURRENT_SERVICE_STATUS);
    }

    /**
     * Checks the SIM operator type against 0 and 1, the same numbers getFlowUrl maps to its two
     * fragments.
     */
    public static boolean isCarrierNetwork() {
        int operator = NetworkUtils.getSimOperatorType();
        return operator == 1 || operator == 0;
    }

    /**
     * With device id "abc" and operator 1 this gives httpBase +
     * "/m/liuliang?deviceId=abc_android&a=b#unicom"; other operators get no fragment.
     */
    public static String getFlowUrl() {
        String deviceId = getEncodedDeviceId();
        String flowUrl = ApiRequest.httpBase +  String.format("/m/liuliang?deviceId=%s", deviceId);
        flowUrl += "&a=b";
        int operator = NetworkUtils.getSimOperatorType();
        if (operator == 1) {
            flowUrl += "#unicom";
        } else if (operator == 0) {
            flowUrl += "#telecom";
        }
        return flowUrl;
    }

    /**
     * spType picks the fragment; any value other than the two TYPE_ constants yields "#sp/active".
     */
    public static String getActivationUrl(int spType) {
        String deviceId = getEncodedDeviceId();
        String activationUrl = ApiRequest.httpBase + String.format("/m/liuliang?deviceId=%s", deviceId);
        activationUrl += "&a=b";
        if (spType == TYPE_TELECOM) {
            activationUrl += "#active/telecom";
        } else if (spType == TYPE_UNICOM) {
            activationUrl += "#active/unicom";
        } else {
            activationUrl += "#sp/active";
        }
        return activationUrl;
    }

    /**
     * Appends "_android" and URL-encodes the result; if encoding fails, an empty id is returned.
     */
    private static String getEncodedDeviceId() {
        String deviceId = "";
        try {
            deviceId = URLEncoder.encode(NeteaseMusicUtils.getDeviceId() + "_android", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Other types return "", which init treats as no stored config.
     */
    public static String getCarrierProxy(int spType) {
        if (spType == TYPE_UNICOM) {
            return getPrefs().getString(KEY_UNICOM_PROXY, "");
        } else if (spType == TYPE_TELECOM) {
            return getPrefs().getString(KEY_TELECOM_PROXY, "");
        } else {
            return "";
        }
    }

    /**
     * Only TYPE_UNICOM reapplies the proxy right away; telecom defaults are only parsed here and
     * wait for the next applyProxy call.
     */
    public static void applyProxyConfig(int spType, String config) {
        parseProxyConfig(spType, config);
        if (spType == TYPE_UNICOM) {
            ProxyUtils.applyProxy(getNetworkType());
        }
    }

    /**
     * Decodes and decrypts the config; a null result is ignored. Any parse error is printed and
     * stops the remaining assignments, while fields set before it keep their new values.
     */
    public static void parseProxyConfig(int spType, String config) {
        byte[] cipherData = StringCodec.decode(config);
        byte[] data = StringCodec.decrypt(cipherData, "YOUR_DECRYPTION_KEY");
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(new String(data));
                if (spType == TYPE_UNICOM) {
                    JSONObject wapProxy = jsonObject.getJSONObject("wap");
                    String proxy = wapProxy.getString("http");
                    if (!TextUtils.isEmpty(proxy)) {
                        // Entries are "host:port"; for example "h:8080" gives host "h" and port
                        // 8080.
                        String[] items = proxy.split(":");
                        ProxyUtils.ProxySettings.BackupProxy.host = items[0];
                        ProxyUtils.ProxySettings.BackupProxy.port = Integer.parseInt(items[1]);
                    }

                    String ssl = wapProxy.getString("tcp");
                    if (!TextUtils.isEmpty(ssl)) {
                        String[] items = ssl.split(":");
                        ProxyUtils.ProxySettings.BackupProxy.sslHost = items[0];
                        ProxyUtils.ProxySettings.BackupProxy.sslPort = Integer.parseInt(items[1]);
                    }

                    // Each "net" entry holds an http "host:port" and a tcp pair whose two parts go
                    // into spids and signKeys.
                    JSONArray proxyArray = jsonObject.getJSONArray("net");
                    int length = proxyArray.length();
                    String[] hosts = new String[length];
                    int[] ports = new int[length];
                    String[] spids = new String[length];
                    int[] signKeys = new int[length];
                    for (int i = 0; i < length; ++i) {
                        JSONObject item = proxyArray.getJSONObject(i);
                        String httpProxy = item.getString("http");
                        String[] items = httpProxy.split(":");
                        hosts[i] = items[0];
                        ports[i] = Integer.parseInt(items[1]);

                        String tcpProxy = item.getString("tcp");
                        items = tcpProxy.split(":");
                        spids[i] = items[0];
                        signKeys[i] = Integer.parseInt(items[1]);
                    }

                    // The first list entry also becomes the primary proxy.
                    ProxyUtils.ProxySettings.PrimaryProxy.host = hosts[0];
                    ProxyUtils.ProxySettings.PrimaryProxy.port = ports[0];
                    ProxyUtils.ProxySettings.PrimaryProxy.sslHost = spids[0];
                    ProxyUtils.ProxySettings.PrimaryProxy.sslPort = signKeys[0];

                    ProxyUtils.ProxySettings.ProxyList.hosts = hosts;
                    ProxyUtils.ProxySettings.ProxyList.ports = ports;
                    ProxyUtils.ProxySettings.ProxyList.spids = spids;
                    ProxyUtils.ProxySettings.ProxyList.signKeys = signKeys;
                    // Fail counts are reset to zero on every parse, sized to match the new list.
                    ProxyUtils.ProxySettings.ProxyList.failCounts = new int[length];
                } else if (spType == TYPE_TELECOM) {
                    JSONObject proxy = jsonObject.getJSONObject("net");
                    String proxyHost = proxy.getString("http");
                    if (!TextUtils.isEmpty(proxyHost)) {
                        // Format is "host/spid:port"; for example "h/s:80" gives host "h", spid
                        // "s" and port 80.
                        String[] hosts = proxyHost.split(":");
                        String[] sp = hosts[0].split("/");
                        ProxyUtils.ProxyDefaults.host = sp[0];
                        ProxyUtils.ProxyDefaults.spid = sp[1];
                        ProxyUtils.ProxyDefaults.port = Integer.parseInt(hosts[1]);
                        LogWriter.logJson("proxyAnalysis", JsonFileUtils.buildJsonString(
                                "msg", "telecomProxy:" + ProxyUtils.ProxyDefaults.host + ":" + ProxyUtils.ProxyDefaults.port + "/" + ProxyUtils.ProxyDefaults.spid));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveProxyConfig(int spType, String config) {
        if (!TextUtils.isEmpty(config)) {
            // Any spType other than TYPE_UNICOM is stored under the telecom key; an empty config
            // is ignored.
            String key = (spType == TYPE_UNICOM ? KEY_UNICOM_PROXY : KEY_TELECOM_PROXY);
            getPrefs().edit().putString(key, config).commit();
        }
    }

    public static String getUnicomAuth() {
        return getPrefs().getString(KEY_UNICOM_AUTH, "");
    }

    /**
     * A successful decryption replaces the proxy secret; a null result keeps the old one.
     */
    public static void applyUnicomAuth(String auth) {
        byte[] cipherText = StringCodec.decode(auth);
        byte[] plainText = StringCodec.decrypt(cipherText, "YOUR_DECRYPTION_KEY");
        if (plainText != null) {
            ProxyUtils.ProxySettings.secret = new String(plainText);
        }
    }

    public static void saveUnicomAuth(String auth) {
        if (!TextUtils.isEmpty(auth)) {
            getPrefs().edit().putString(KEY_UNICOM_AUTH, auth).commit();
        }
    }

    /**
     * This and the short methods below, down to saveProxy, each forward unchanged to one method
     * above.
     */
    public static String getFreeFlowUrl() {
        return getFlowUrl();
    }

    public static boolean isAvailable() {
        return isCarrierSupported();
    }

    public static boolean isOpened() {
        return isActive();
    }

    public static boolean hasTrial() {
        return isTrialStatus();
    }

    public static boolean hasDataPackage() {
        return isActiveOrPending();
    }

    public static boolean needRefreshProxy() {
        return isCarrierNetwork();
    }

    public static void refreshProxyState() {
        // Performs network I/O through fetchStatus, so it must not run on the main thread.
        fetchStatus();
    }

    public static boolean isFlowFree() {
        return isActive();
    }

    public static String getAuth() {
        return getUnicomAuth();
    }

    public static void setAuth(String auth) {
        applyUnicomAuth(auth);
    }

    public static void saveAuth(String auth) {
        saveUnicomAuth(auth);
    }

    public static String getProxy(int spType) {
        return getCarrierProxy(spType);
    }

    public static void setProxy(int spType, String config) {
        applyProxyConfig(spType, config);
    }

    public static void saveProxy(int spType, String config) {
        saveProxyConfig(spType, config);
    }

    public static int getNetworkType() {
        return networkType;
    }

    /**
     * Every APN is logged, but the proxy is reapplied only when the derived network type changes.
     */
    public static void onApnChanged(String apn) {
        LogWriter.logWithArgs("proxyAnalysis", new Object[] { "apnInfo", apn });
        int newType = getNetworkTypeFromApn(apn);
        if (newType != networkType) {
            networkType = newType;
            ProxyUtils.applyProxy(networkType);
        }
    }

    /**
     * Matching ignores case, so "3GNET" gives 1, while null, empty or any other APN gives 2.
     */
    private static int getNetworkTypeFromApn(String apn) {
        if (TextUtils.isEmpty(apn)) {
            return 2;
        } else {
            if (apn.equalsIgnoreCase("3gnet") || apn.equalsIgnoreCase("uninet")) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * A URL containing the path fragment matches first; otherwise the lowercased host is compared
     * by suffix, so any host ending in the same characters matches too. A parse failure, including
     * a null host, is printed and yields false.
     */
    public static boolean isThirdPartyUrl(String url) {
        if (url.contains("sp/flow/addr/v2")) {
            return true;
        }
        try {
            String host = Uri.parse(url).getHost();
            String lowerCase = host.toLowerCase();
            for (String thirdPartyHost : thirdPartyHosts) {
                if (lowerCase.endsWith(thirdPartyHost)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null list is ignored; an empty list is saved as "[]".
     */
    public static void setDomainWhiteList(List<String> list) {
        if (list != null) {
            saveDomainWhiteList(new JSONArray(list).toString());
        }
    }

    public static void saveDomainWhiteList(String list) {
        if (!TextUtils.isEmpty(list)) {
            getPrefs().edit().putString(KEY_DOMAIN_WHITE_LIST, list).commit();
        }
    }

    public static String getDomainWhiteList() {
        return getPrefs().getString(KEY_DOMAIN_WHITE_LIST, "");
    }

    /**
     * A leading dot means suffix only, so ".b.com" matches "a.b.com" but not "b.com"; otherwise
     * "b.com" matches "b.com" and "a.b.com" but not "ab.com".
     */
    private static boolean matchesDomain(String host, String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * With no stored list every URL is allowed; a URL without a host is rejected, and the API host
     * always passes.
     */
    public static boolean isInDomainWhiteList(String url) {
        String whiteListJson = getPrefs().getString(KEY_DOMAIN_WHITE_LIST, "");
        if (!TextUtils.isEmpty(whiteListJson)) {
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host == null) {
                    return false;
                }
                if (matchesDomain(host, ApiRequest.host)) {
                    return true;
                }

                JSONArray array = new JSONArray(whiteListJson);
                for (int i = 0, count = array.length(); i < count; ++i) {
                    String white = array.getString(i).toLowerCase();
                    // Both sides are lowercased, so stored entries match regardless of case.
                    if (matchesDomain(host.toLowerCase(), white)) {
                        return true;
                    }
                }
                return false; // no white list entry matched
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true; // white list could not be parsed
        } else {
            return true;
        }
    }
}
