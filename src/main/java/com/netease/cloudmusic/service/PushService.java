/*
 * Runs a long-lived background service that polls the server for push counts, uploads the device
 * location when it has moved, and keeps the starred-music id set in step with the server. onCreate
 * starts three self-reposting timers on a main-thread Handler (location request, star-sync check,
 * AbTestManager refresh), plus a worker thread that polls until destroyed is set or push is
 * disabled. Location fixes come from the LocationHelper callback or a refresh_location intent and
 * go into updateLocation, which cancels any previous upload before starting a new one. Star syncs
 * come from the timer or a refresh_star_music_ids intent and go into startStarSync. onDestroy
 * clears the Handler and sets destroyed, so both the timers and the poll loop stop.
 */
package com.netease.cloudmusic.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.netease.analytics.Analytics;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException2;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.abtest.AbTestManager;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.module.push.PushMessageHelper;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.HttpDnsManager;
import com.netease.cloudmusic.utils.LocationHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class PushService extends Service {
    private static final String TAG = PushService.class.getName();
    private static final String ACTION_REFRESH_STAR_MUSIC_IDS = "refresh_star_music_ids";
    private static final String ACTION_REFRESH_LOCATION = "refresh_location";
    private static final String EXTRA_LATITUDE = "latitude";
    private static final String EXTRA_LONGITUDE = "longitude";
    private static final String EXTRA_REFRESH_STAR_MUSIC_IDS_CLEAR_OLD = "refreshStarMusicIdsClearOld";

    /**
     * Number of consecutive two-hourly location rounds skipped while the app was not in the
     * foreground; manageLocationListener uses it to thin out background requests.
     */
    private int retryCount;

    /**
     * Set by onDestroy; the poll thread checks it once per loop, so it can exit up to one full
     * sleep interval later.
     */
    private boolean destroyed = false;

    private StarMusicSyncTask starSyncTask;
    private LocationUpdateTask locationTask;
    private Handler handler = new Handler();

    /**
     * Position of the last successful upload, written by LocationUpdateTask only after the API
     * call returns; starting at 0,0 means the first real fix almost always passes the 0.5 km
     * check.
     */
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    /**
     * Wall-clock time the last star sync was started, not finished; 0 makes the first foreground
     * check start a sync at once.
     */
    private long lastStarSyncTime = 0;

    /**
     * Kept in a field so onDestroy can unregister the same instance from LocationHelper.
     */
    private LocationHelper.LocationCallback locationListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 两点间的球面距离（千米）
    private double distanceKm(double lat1, double lat2, double lon1, double lon2) {
        // Spherical law of cosines: the central angle between the points, multiplied by 6378.1 to
        // give kilometres. Example: two equator points one degree of longitude apart give acos(cos
        // 1°) ≈ 0.01745 rad, about 111.3 km.
        double radian1 = Math.toRadians(lat1);
        double radian2 = Math.toRadians(lon1);
        double radian3 = Math.toRadians(lat2);
        double radian4 = Math.toRadians(lon2);
        double tmp1 = Math.sin(radian1) * Math.sin(radian3);
        double tmp2 = Math.cos(radian1) * Math.cos(radian3) * Math.cos(Math.abs(radian2 - radian4));
        double distance = Math.acos(tmp1 + tmp2) * 6378.1;
        return distance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "PushService onCreate");

        locationListener = new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(double latitude, double longitude) {
                // no fix: nothing to keep or upload
                if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
                    return;
                }
                // Saved before the distance check, so LocationHelper keeps every valid fix even
                // when no upload follows.
                LocationHelper.getInstance().saveLocation(latitude, longitude);
                updateLocation(latitude, longitude);
            }
        };
        // manageLocationListener and scheduleStarSyncCheck act immediately and then repost
        // themselves; scheduleCacheClear does nothing until its first 3-hour delay has passed.
        manageLocationListener();
        scheduleStarSyncCheck();
        scheduleCacheClear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(PushService.class.getName());
                // Runs off the main thread, so the blocking network call in sendPushInfo and the
                // long sleep never hold up the Handler timers.
                while (!destroyed) {
                    boolean isAppInForeground = NeteaseMusicApplication.isAppInForeground();
                    Log.d(TAG, "begin to query server, isBackground:" + isAppInForeground);
                    // Disabling push ends the service from inside the loop; stopSelf leads to
                    // onDestroy, which also cancels the timers.
                    if (!NeteaseMusicUtils.isPushServiceEnabled()) {
                        stopSelf();
                        break;
                    }
                    if (Analytics.getInstance() != null) {
                        Analytics.getInstance().flush();
                    }

                    sendPushInfo();
                    HttpDnsManager.openLogFile();
                    // The default wait is 2 minutes. When isAppInForeground is true it becomes 10
                    // minutes, or 60 minutes (3,600,000 ms) between 00:00 and 06:00 local time.
                    long inteval = 120000;
                    if (isAppInForeground) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        long dawn = calendar.getTimeInMillis();
                        calendar.set(Calendar.HOUR_OF_DAY, 6);
                        long morning = calendar.getTimeInMillis();
                        // Both bounds are exclusive, so exactly 00:00:00.000 and 06:00:00.000 fall
                        // into the 10-minute branch.
                        if (System.currentTimeMillis() > dawn && System.currentTimeMillis() < morning) {
                            inteval = 600000 * 6;
                        } else {
                            inteval = 600000;
                        }
                    }
                    // SystemClock.sleep ignores interrupts, so the loop only notices destroyed
                    // after the full wait.
                    SystemClock.sleep(inteval);
                }
            }
        }).start();

        PushManager2.getInstance().register();
        PushManager2.getInstance().pausePush();
        PushManager2.pullPushMessages(false);
    }

    private void scheduleCacheClear() {
        // Refreshes AbTestManager every 3 hours (10,800,000 ms) and reposts itself; unlike the
        // other timers it has no immediate first run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AbTestManager.getInstance().refresh();
                scheduleCacheClear();
            }
        }, 3 * 60 * 60 * 1000);
    }

    private void sendPushInfo() {
        // Counts are fetched only when isAppInBackground() is false. A fetch or parse failure is
        // logged and tried again on the next poll.
        if (!NeteaseMusicApplication.isAppInBackground()) {
            try {
                PushMessageHelper.updateFromCounts(ApiClient.getInstance().fetchPushCounts());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ApiException2 e) {
                e.printStackTrace();
            }
        }
    }

    private void updateLocation(final double latitude, final double longitude) {
        // Argument order follows distanceKm(lat1, lat2, lon1, lon2), not point by point.
        double distance = distanceKm(lastLatitude, latitude, lastLongitude, longitude);
        // Moves under 0.5 km from the last uploaded point are ignored; about 0.0045° of latitude
        // (0.5 / 6378.1 rad) is the smallest north-south step that triggers an upload.
        if (distance < 0.5) {
            return;
        }
        // Only the newest position matters, so a still-running upload is cancelled before a new
        // one starts.
        if (locationTask != null) {
            locationTask.cancel(true);
        }
        locationTask = new LocationUpdateTask(this);
        locationTask.doExecute(new Double[]{latitude, longitude});
    }

    private void startStarSync(boolean clearOld) {
        // Stamped at start, so even a sync that fails holds off the next timed check for a full
        // window.
        lastStarSyncTime = System.currentTimeMillis();
        if (starSyncTask != null) {
            starSyncTask.cancel(true);
        }
        starSyncTask = new StarMusicSyncTask(this, clearOld);
        starSyncTask.doExecute(new Void[0]);
    }

    private void scheduleStarSyncCheck() {
        if (ConnectionUtils.canConnect() && NeteaseMusicApplication.isAppInForeground()) {
            // The window is 10 minutes when canConnectForDownload() is true, otherwise 60 minutes.
            // It is checked every 10 minutes, and only while the app is in the foreground with a
            // connection.
            if (System.currentTimeMillis() - lastStarSyncTime > (ConnectionUtils.canConnectForDownload() ? 10 * 60 * 1000 : 60 * 60 * 1000)) {
                startStarSync(false);
            }
        }
        // Reposted whether or not a sync started, keeping a steady 10-minute check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleStarSyncCheck();
            }
        }, 10 * 60 * 1000);
    }

    //每2个小时拉一次位置
    private void manageLocationListener() {
        // Outside the foreground the request is skipped while retryCount ≤ 3: counts 0, 1, 2 and 3
        // become 1 to 4, and the fifth call, at 4, requests and resets. Background fixes therefore
        // come about every 10 hours instead of every 2.
        if (!NeteaseMusicApplication.isAppInForeground() && retryCount <= 3) {
            retryCount++;
        } else {
            LocationHelper.getInstance().requestLocation(locationListener);
            retryCount = 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manageLocationListener();
            }
        }, 120 * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending timer Runnable so none reposts itself after the service is gone.
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
        LocationHelper.getInstance().removeCallback(locationListener);
        PushManager2.getInstance().unregister();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "PushService onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_REFRESH_STAR_MUSIC_IDS.equals(action)) {
                // A missing extra defaults to true, which clears the local set before syncing.
                boolean refreshStarMusicIdsClearOld = intent.getBooleanExtra(EXTRA_REFRESH_STAR_MUSIC_IDS_CLEAR_OLD, true);
                startStarSync(refreshStarMusicIdsClearOld);
            } else if (ACTION_REFRESH_LOCATION.equals(action)) {
                double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
                double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
                // A zero in either coordinate, including a missing extra, is treated as no
                // position.
                if (latitude != 0 && longitude != 0) {
                    updateLocation(latitude, longitude);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * restart and init only forward to startStarMusicRefresh and startPushService.
     */
    public static void restart(boolean clearOld) {
        startStarMusicRefresh(clearOld);
    }

    public static void init() {
        startPushService();
    }

    public static void startStarMusicRefresh(boolean clearOld) {
        // startService on an already running instance only delivers onStartCommand; onCreate and
        // its timers are not repeated.
        Intent intent = new Intent(NeteaseMusicApplication.getInstance(), PushService.class);
        intent.setAction(PushService.ACTION_REFRESH_STAR_MUSIC_IDS);
        intent.putExtra(PushService.EXTRA_REFRESH_STAR_MUSIC_IDS_CLEAR_OLD, clearOld);
        NeteaseMusicApplication.getInstance().startService(intent);
    }

    public static void startLocationRefresh(double latitude, double longitude) {
        Intent intent = new Intent(NeteaseMusicApplication.getInstance(), PushService.class);
        intent.setAction(PushService.ACTION_REFRESH_LOCATION);
        intent.putExtra(PushService.EXTRA_LATITUDE, latitude);
        intent.putExtra(PushService.EXTRA_LONGITUDE, longitude);
        NeteaseMusicApplication.getInstance().startService(intent);
    }

    public static void startPushService() {
        Intent intent = new Intent(NeteaseMusicApplication.getInstance(), PushService.class);
        NeteaseMusicApplication.getInstance().startService(intent);
    }

    class LocationUpdateTask extends NeteaseAsyncTask<Double, Void, Void> {
        public LocationUpdateTask(Context context) {
            super(context);
        }

        @Override
        protected Void runInBackground(Double... params) {
            try {
                // params[0] is latitude and params[1] is longitude, as packed by updateLocation;
                // the stored position moves only after a successful upload, so after a failure the
                // next fix is compared against the older point.
                ApiClient.getInstance().uploadLocation(params[0], params[1]);
                lastLatitude = params[0];
                lastLongitude = params[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onResult(Void result) {
        }
    }

    class StarMusicSyncTask extends NeteaseAsyncTask<Void, Void, Void> {
        private boolean clearOld;

        public StarMusicSyncTask(Context context, boolean clearOld) {
            super(context);
            this.clearOld = clearOld;
        }

        @Override
        protected Void runInBackground(Void... params) {
            // Clearing empties the local set and resets the checkpoint to -1, the same value read
            // when none is stored.
            if (clearOld) {
                Profile.clearStarMusicIds();
                AppPreferences.getPreferences().edit().putLong("starMusicIdCheckPoint", -1).commit();
            }
            ArrayList<Long> updates = new ArrayList<Long>();
            ArrayList<Long> deletes = new ArrayList<Long>();
            // Up to 3 attempts, stopping early if the task is cancelled; attempts are 30 s apart,
            // with no wait after the last.
            for (int i = 0; i < 3 && !isCancelled(); i++) {
                try {
                    // On true the whole id list is fetched and passed to refreshStarMusicIds; on
                    // false the updates and deletes lists filled in by the call are applied to the
                    // local set.
                    if (ApiClient.getInstance().syncStarMusicIds(AppPreferences.getPreferences().getLong("starMusicIdCheckPoint", -1),
                            updates, deletes)) {
                        Profile.refreshStarMusicIds(ApiClient.getInstance().fetchStarMusicIds());
                    } else {
                        Profile.addStarMusicIds(updates, false);
                        Profile.removeStarMusicIds(deletes);
                    }
                    // A successful attempt ends the loop; any Throwable falls through to the retry
                    // wait.
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (i < 2) {
                    SystemClock.sleep(30 * 1000);
                }
            }
            return null;
        }

        @Override
        protected void onResult(Void v) {
        }
    }
}
