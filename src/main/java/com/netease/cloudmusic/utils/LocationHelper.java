/*
 * Gets one latitude/longitude fix from the AMap location client and passes it to registered
 * callbacks. Both values are Double.MIN_VALUE on failure or when 30 seconds pass without a result.
 * requestLocation rebuilds the client, registers the callback, starts a one-shot fix and posts the
 * timeout on a main-looper Handler. Whichever of the listener and the timeout runs first calls
 * stopLocating, which removes the pending timeout and destroys the client, so the other path does
 * not follow. Callbacks sit weakly in one set shared by all requests and are dropped after each
 * delivery, while saveLocation and loadLocation separately keep a fix in SessionManager.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * 定位工具, 只用于获取经纬度.
 */

@MainThread
public class LocationHelper {

    /**
     * 定位结果回调
     */
    public interface LocationCallback {
        /**
         * 定位失败时, 以Double.MIN_VALUE返回
         *
         * @param latitude 纬度
         * @param longitude 经度
         */
        void onLocation(double latitude, double longitude);
    }

    private AMapLocationClientOption locationOption;
    private AMapLocationClient locationClient;
    private AMapLocationListener locationListener;
    /**
     * Null until the first addCallback, and null again after each notification or clearCallbacks.
     */
    private Set<WeakReference<LocationCallback>> callbacks;
    private Handler handler;

    /**
     * 添加回调
     *
     * @param callback 回调, 用WeakReference包起来, 不移除回调也不会造成内存泄漏
     */
    public void addCallback(LocationCallback callback) {
        if (callback == null)
            return;
        if (callbacks == null)
            callbacks = new HashSet<>();

        // WeakReference does not override equals, so the HashSet cannot detect a duplicate; this
        // loop compares referents by identity instead.
        boolean contain = false;
        for (WeakReference<LocationCallback> weakReference : callbacks) {
            if (weakReference != null && weakReference.get() == callback) {
                contain = true;
                break;
            }
        }

        if (!contain) {
            WeakReference<LocationCallback> weakCallback = new WeakReference<>(
                    callback);
            callbacks.add(weakCallback);
        }
    }

    /**
     * 移除回调
     *
     * @param callback 回调
     */
    public void removeCallback(LocationCallback callback) {
        if (callback == null || callbacks == null || callbacks.size() == 0)
            return;

        // break follows the remove at once, so the iterator is not advanced after the change and
        // no ConcurrentModificationException is thrown.
        for (WeakReference<LocationCallback> weakReference : callbacks) {
            if (weakReference != null && weakReference.get() == callback) {
                callbacks.remove(weakReference);
                break;
            }
        }
    }

    /**
     * 清空内部保存的回调
     */
    public void clearCallbacks() {
        if (callbacks == null)
            return;
        callbacks.clear();
        callbacks = null;
    }

    private static LocationHelper instance;

    /**
     * Lazy and unsynchronized, so it depends on being used only from the main thread.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    private LocationHelper() {
        this.locationOption = createDefaultOption();
        this.locationListener = new LocationListenerImpl();
        this.handler = new Handler(Looper.getMainLooper());
    }

    private class LocationListenerImpl implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Removes the pending timeout first, so callbacks are not notified a second time with
            // Double.MIN_VALUE.
            stopLocating();
            if (location == null) {
                notifyCallbacks(Double.MIN_VALUE, Double.MIN_VALUE);
                NeteaseMusicUtils.log("CloudMusicLocationManager", (Object) "onLocationChanged location is null");
            } else if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                notifyCallbacks(Double.MIN_VALUE, Double.MIN_VALUE);
                NeteaseMusicUtils.log("CloudMusicLocationManager", (Object) ("onLocationChanged error: " + location
                        .getErrorCode()));
            } else {
                NeteaseMusicUtils.log("CloudMusicLocationManager", (Object) ("onLocationChanged: " + location.toString()));
                notifyCallbacks(location.getLatitude(), location.getLongitude());
            }
        }
    }

    private void setupClient() {
        // The client receives the application context, not a shorter-lived one.
        locationClient = new AMapLocationClient(NeteaseMusicApplication.getInstance().getApplicationContext());
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(locationListener);
    }

    /**
     * Releases the client from setupClient, if there is one; leaves locationClient null.
     */
    private void destroyClient() {
        if (locationClient == null)
            return;
        locationClient.stopLocation();
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.onDestroy();
        locationClient = null;
    }

    /**
     * One fix only, at high accuracy and with no address lookup; the interval is 0 because nothing
     * repeats.
     */
    private AMapLocationClientOption createDefaultOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setInterval(0);
        option.setNeedAddress(false);
        option.setOnceLocation(true);
        return option;
    }

    /**
     * 检查GPS是否开启
     *
     * @return 是否开启
     */
    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) NeteaseMusicApplication.getInstance().getSystemService
                (Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 开始定位, 30秒内没有结果时以Double.MIN_VALUE回调.
     *
     * @param callback 定位结果回调
     */
    public void requestLocation(LocationCallback callback) {
        // When location is disabled for the app, nothing happens: the callback is neither
        // registered nor called.
        if (!NeteaseMusicUtils.isLocationDisabled()) {
            // Releases any client left from an earlier request before a new one is built.
            destroyClient();
            setupClient();

            addCallback(callback);
            // Drops an earlier request's timeout. Callbacks from that request stay registered and
            // receive this request's result.
            handler.removeCallbacksAndMessages(null);
            NeteaseMusicUtils.log("CloudMusicLocationManager", (Object) ("mLocationClient.startLocation, mLocationClient.isStarted  " + locationClient.isStarted()));
            locationClient.startLocation();
            // Runs only if no result arrived first, because the listener path removes it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLocating();
                    notifyCallbacks(Double.MIN_VALUE, Double.MIN_VALUE);
                }
            }, 30 * 1000);
        }
    }

    /**
     * 保存定位到SessionManager.
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    public void saveLocation(double latitude, double longitude) {
        SessionManager.getInstance().put("latitude", latitude);
        SessionManager.getInstance().put("longitude", longitude);
    }

    /**
     * 从SessionManager加载经纬度.
     *
     * @return 纬度, 经度; 失败时返回Double.MIN_VALUE
     */
    public double[] loadLocation() {
        // Both values default to Double.MIN_VALUE and are replaced only when both keys are
        // present. A non-Double value under either key throws ClassCastException.
        double[] result = {
                Double.MIN_VALUE, Double.MIN_VALUE
        };
        Double latitude = (Double) SessionManager.getInstance().get("latitude");
        Double longitude = (Double) SessionManager.getInstance().get("longitude");
        if (latitude != null && longitude != null) {
            result[0] = latitude;
            result[1] = longitude;
        }
        return result;
    }

    /**
     * With no request running, both steps have no effect.
     */
    public void stopLocating() {
        handler.removeCallbacksAndMessages(null);
        destroyClient();
    }

    private void notifyCallbacks(double latitude, double longitude) {
        // Callbacks fire once per result and are then dropped, so each request must register
        // again; one registered from within onLocation waits for the next result.
        Set<WeakReference<LocationCallback>> notified = callbacks;
        callbacks = null;
        if (notified != null) {
            for (WeakReference<LocationCallback> weakReference : notified) {
                if (weakReference != null) {
                    // References already cleared by the garbage collector are skipped.
                    LocationCallback callback = weakReference.get();
                    if (callback != null) {
                        callback.onLocation(latitude, longitude);
                    }
                }
            }
        }
    }

    public double[] getLastLocation() {
        return loadLocation();
    }
}
