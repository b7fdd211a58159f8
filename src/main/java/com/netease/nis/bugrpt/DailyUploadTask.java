/*
 * Collects app and device details into a JSON object, optionally encrypts it, wraps it with a
 * CrashUploader header into a form body and posts it to the start-up endpoint when run.
 * Construction only stores the Context; run chains buildRequestBody, which calls buildDeviceInfo,
 * and then CrashUploader.upload. A daily gate based on a date saved in the "InitTag" preferences
 * applies only when checkDaily is true; it starts false and nothing in this class changes it, so
 * each run uploads. Every step swallows its exceptions, so a failure produces an empty field or a
 * skipped upload rather than an error.
 */
package com.netease.nis.bugrpt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class DailyUploadTask implements Runnable {
    private Context mContext = null;
    /**
     * Controls both whether the device JSON is encrypted and the isencoded flag in the header,
     * which keeps the two in step.
     */
    private static boolean useEncryption = true;
    private boolean checkDaily = false;

    public DailyUploadTask(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when the stored "date" equals today's yyyy-MM-dd string; a missing key
     * reads as an empty string and never matches, and any exception yields false, which lets the
     * upload proceed.
     */
    private boolean isUploadedToday() {
        boolean ret = false;
        try {
            SharedPreferences pref = mContext.getSharedPreferences("InitTag", Context.MODE_PRIVATE);
            String lastUploadDate = pref.getString("date", "");
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String curDate = sdf.format(cal.getTime());

            if (lastUploadDate.equals(curDate)) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private void saveUploadDate() {
        try {
            SharedPreferences pref = mContext.getSharedPreferences("InitTag", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String curDate = sdf.format(cal.getTime());

            editor.putString("date", curDate);
            // commit writes synchronously, so the date is stored before run returns.
            editor.commit();
        } catch (Exception e) {
        }
    }

    private String buildDeviceInfo() {
        String postData = "";
        final JSONObject device = new JSONObject();
        try {
            AppInfo appInfo = new AppInfo();
            String appVersion = AppInfo.getAppVersion(mContext);
            String appName = AppInfo.getAppName(mContext);
            String packageName = mContext.getPackageName();

            DeviceInfo deviceInfo = new DeviceInfo();
            String imei = deviceInfo.getImei(mContext);
            String osVersion = deviceInfo.getOsVersion();
            // Counts as a tablet when the screen size class is large or larger.
            boolean isTablet = (mContext.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

            String fieldModel = "phone";
            if (isTablet) {
                fieldModel = "Tablet";
            }

            String daid = "";
            String androidId = "";
            String model = deviceInfo.getModel();
            String company = DeviceInfo.getCompany();
            String mac = deviceInfo.getMacAddress(mContext);
            String network = DeviceInfo.getNetworkType(mContext);
            String carrier = DeviceInfo.getCarrier(mContext);

            daid = deviceInfo.getDaid(mContext);
            androidId = deviceInfo.getAndroidId(mContext);
            
            // Builds an identifier from the first source that is accepted: IMEI, then the Android
            // ID unless it is null, empty or equal to the constant below ignoring case, then the
            // serial, then the MAC address, and finally getFallbackId. Each later source is tried
            // only when the earlier one is rejected.
            String openudid = deviceInfo.getImei(mContext);
            if (openudid == null || openudid.equals("")) {
                openudid = deviceInfo.getAndroidId(mContext);
                if (openudid == null || openudid.toLowerCase().equals("9774d56d682e549c") || openudid.equals("")) {
                    openudid = DeviceInfo.getSerial();
                    if (openudid.equals("")) {
                        openudid = deviceInfo.getMacAddress(mContext);
                        if (openudid == null || openudid.equals("")) {
                            openudid = DeviceInfo.getFallbackId(mContext);
                        }
                    }
                }
            }

            device.put("appname", appName);
            device.put("appver", appVersion);
            device.put("packagename", packageName);
            device.put("imei", imei);
            device.put("mac", mac);
            device.put("daid", daid);
            device.put("android_id", androidId);
            device.put("open_uuid", openudid);
            
            device.put("os", "Android");
            device.put("osversion", osVersion);
            device.put("device", fieldModel);
            device.put("model", model);
            device.put("company", company);
            device.put("carrier", carrier);
            device.put("network", network);

            if (useEncryption) {
                postData = BugReportUtils.encryptString(device.toString());
            } else {
                postData = device.toString();
            }

            return postData;
        } catch (Exception e) {
            postData = "";
            return postData;
        }
    }

    private String buildRequestBody() {
        String params = "";
        try {
            Map<String, String> postData = new HashMap<String, String>();
            // The header needs the app id from the CrashHandler singleton; the body carries two
            // form fields, head and data, with values URL-encoded as UTF-8.
            String head = CrashUploader.buildHeader(CrashHandler.getInstance().getAppID(), useEncryption);
            String reqData = buildDeviceInfo();
            postData.put("head", head);
            postData.put("data", reqData);
            params = CrashUploader.buildFormBody(postData, "UTF-8");
        } catch (Exception e) {

        }
        return params;
    }

    @Override
    public void run() {
        try {
            if (checkDaily && isUploadedToday()) {
                return;
            }
            // TYPE_STARTUP selects the start-up endpoint and the slow-network flag triples the
            // timeout. The date is saved only after a successful upload with the daily check on,
            // so a failed upload can be retried on a later run.
            boolean ret = CrashUploader.upload(buildRequestBody(), UploadType.TYPE_STARTUP, true);
            if (ret && checkDaily){
                saveUploadDate();
            }
        } catch (Exception e) {

        }
    }
}
